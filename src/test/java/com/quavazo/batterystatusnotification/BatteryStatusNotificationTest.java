/*
 * Drives the settings activity, the battery service and the boot broadcast together under
 * Robolectric, with shared preferences as the state that links them. Each test seeds or reads
 * preferences under the activity's keys, clicks views on a fully set-up screen, and then checks
 * the service intents that the shadow application recorded as started or stopped. Service checks
 * create the service, send a battery-changed broadcast, idle the main looper so registered
 * receivers run, and then read the last foreground notification's title, small-icon name and
 * priority.
 */
package com.quavazo.batterystatusnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusNotificationTest {

	/**
	 * The activity, the service and these preferences share this one application, so values
	 * written here are the ones the screen and service read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(BatteryNotificationBar.PREFS_NAME,
			Context.MODE_PRIVATE);
	private final ComponentName serviceName = new ComponentName(app, BatteryNotificationService.class);

	/**
	 * setup() runs create, start, post-create, resume and visible, so any service start the screen
	 * makes on opening is already recorded when this returns.
	 */
	private BatteryNotificationBar openScreen() {
		return Robolectric.buildActivity(BatteryNotificationBar.class).setup().get();
	}

	/** Creates the service as Android does for a started one. */
	private ServiceController<BatteryNotificationService> createService() {
		// Only onCreate runs here and no start command is delivered, yet battery() expects a
		// notification after a broadcast.
		return Robolectric.buildService(BatteryNotificationService.class).create();
	}

	/** Sends a battery broadcast and returns the service's foreground notification. */
	private Notification battery(ServiceController<BatteryNotificationService> service, int level, int scale,
			int status) {
		// Only level, scale and status are put in the intent, and idling the main looper delivers
		// the broadcast to receivers registered on it before the notification is read.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status));
		shadowOf(Looper.getMainLooper()).idle();
		// This is the notification most recently passed to startForeground, so each call sees the
		// one posted for its own broadcast.
		return shadowOf(service.get()).getLastForegroundNotification();
	}

	private Notification discharging57(ServiceController<BatteryNotificationService> service) {
		return battery(service, 57, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	private String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private String iconName(Notification notification) {
		// Turns the small icon back into its drawable entry name, for example c0_57, so tests
		// compare the icon set by prefix and the level by suffix.
		return app.getResources().getResourceEntryName(notification.getSmallIcon().getResId());
	}

	/**
	 * Start is enabled exactly when the service is not running, and Stop and the start-on-boot box
	 * exactly when it is.
	 */
	private void assertControls(BatteryNotificationBar screen, boolean running) {
		assertEquals(!running, screen.findViewById(R.id.notifyStart).isEnabled());
		assertEquals(running, screen.findViewById(R.id.notifyStop).isEnabled());
		assertEquals(running, screen.findViewById(R.id.chkStartOnBoot).isEnabled());
	}

	private void assertServiceStarted() {
		// Each call consumes one recorded start intent. If no start was recorded, getComponent on
		// the null result throws.
		assertEquals(serviceName, shadowOf(app).getNextStartedService().getComponent());
	}

	private void assertServiceRestarted() {
		// A restart is checked as one stop followed by one start of the same component, in that
		// order.
		assertEquals(serviceName, shadowOf(app).getNextStoppedService().getComponent());
		assertServiceStarted();
	}

	private int interstitialsShown() {
		// The ad class's show() writes one log entry under this tag, so the count rises by one for
		// each interstitial shown.
		return ShadowLog.getLogsForTag("InterstitialAd").size();
	}

	@Test
	public void settingsScreenRestoresTheSavedChoicesAndRestartsARunningService() {
		// Seeds a running service with start-on-boot on, max priority off and the GOOGLE_BLACK
		// icon set, so the screen has to restore all of them when it opens.
		prefs.edit().putBoolean(BatteryNotificationBar.SERVICE_RUNNING, true)
				.putBoolean(BatteryNotificationBar.START_BOOT, true)
				.putBoolean(BatteryNotificationBar.MAX_PRIORITY, false)
				.putInt(BatteryNotificationBar.TEXT_COLOUR, BatteryNotificationBar.GOOGLE_BLACK).commit();
		BatteryNotificationBar screen = openScreen();

		Spinner icons = screen.findViewById(R.id.spSelectIcon);
		String[] names = new String[icons.getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = icons.getItemAtPosition(i).toString();
		}
		// These seven labels are in position order, and the stored TEXT_COLOUR value indexes into
		// this list.
		assertEquals(Arrays.asList("White", "Grey", "Black", "Large white", "White small", "Grey small",
				"Black small"), Arrays.asList(names));
		// TEXT_COLOUR holds a spinner position, so the saved constant is compared directly with
		// the selected index.
		assertEquals(BatteryNotificationBar.GOOGLE_BLACK, icons.getSelectedItemPosition());
		assertFalse(((CheckBox) screen.findViewById(R.id.chkPriority)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.chkStartOnBoot)).isChecked());
		assertTrue(screen.findViewById(R.id.adView1) instanceof com.google.android.gms.ads.AdView);
		assertControls(screen, true);
		// Because SERVICE_RUNNING was saved as true, opening the screen alone stops and then
		// starts the service.
		assertServiceRestarted();
	}

	@Test
	public void startButtonStartsTheServiceSavesAndShowsTheInterstitial() {
		BatteryNotificationBar screen = openScreen();
		assertControls(screen, false);
		// peek does not consume the queue, and with empty preferences opening the screen must
		// start nothing.
		assertNull(shadowOf(app).peekNextStartedService());

		screen.findViewById(R.id.notifyStart).performClick();
		assertServiceStarted();
		assertTrue(prefs.getBoolean(BatteryNotificationBar.SERVICE_RUNNING, false));
		assertTrue(prefs.getBoolean(BatteryNotificationBar.START_BOOT, false));
		assertControls(screen, true);
		assertTrue(((CheckBox) screen.findViewById(R.id.chkStartOnBoot)).isChecked());
		assertEquals(1, interstitialsShown());

		// not when Presage found an ad of its own
		screen.findViewById(R.id.notifyStop).performClick();
		// The field is set directly on the activity. Stop is tapped first so Start is enabled
		// again, and the count must then stay at 1.
		screen.isOguryAd = true;
		screen.findViewById(R.id.notifyStart).performClick();
		assertEquals(1, interstitialsShown());
	}

	@Test
	public void batteryBroadcastPostsTheForegroundNotification() {
		openScreen().findViewById(R.id.notifyStart).performClick();
		// Builds the service from the intent the click recorded, so it receives the same intent
		// the screen sent.
		ServiceController<BatteryNotificationService> service = Robolectric.buildService(
				BatteryNotificationService.class, shadowOf(app).getNextStartedService()).create();

		Notification notification = discharging57(service);
		assertEquals("Battery is discharging 57%", title(notification));
		assertEquals("c0_57", iconName(notification));
		// With no saved preferences the notification is max priority and secret. Tapping it opens
		// the settings screen through its content PendingIntent.
		assertEquals(Notification.PRIORITY_MAX, notification.priority);
		assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);
		assertEquals(new ComponentName(app, BatteryNotificationBar.class),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void stopButtonStopsTheServiceWhichRemovesTheNotification() {
		BatteryNotificationBar screen = openScreen();
		screen.findViewById(R.id.notifyStart).performClick();
		ServiceController<BatteryNotificationService> service = createService();
		// A notification is posted first so that destroying the service has a foreground state to
		// drop.
		discharging57(service);

		// Stop only records a stop intent, so destroy() is called by hand to run the service's
		// teardown.
		screen.findViewById(R.id.notifyStop).performClick();
		assertEquals(serviceName, shadowOf(app).getNextStoppedService().getComponent());
		assertFalse(prefs.getBoolean(BatteryNotificationBar.SERVICE_RUNNING, true));
		assertControls(screen, false);

		service.destroy();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
		// After destroy, no receiver of the battery class may remain registered with the
		// application.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(receiver.getBroadcastReceiver() instanceof BatteryStatusChanged);
		}
	}

	@Test
	public void choosingAnIconSetSavesItStartsTheServiceAndTakesItsIcons() {
		BatteryNotificationBar screen = openScreen();
		((Spinner) screen.findViewById(R.id.spSelectIcon)).setSelection(BatteryNotificationBar.GOOGLE_BLACK);
		// setSelection delivers the item-selected callback through the main looper, so idling is
		// needed before the preference and toast exist.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(BatteryNotificationBar.GOOGLE_BLACK, prefs.getInt(BatteryNotificationBar.TEXT_COLOUR, -1));
		assertEquals(app.getString(R.string.restart_colour), ShadowToast.getTextOfLatestToast());
		assertServiceStarted();
		assertControls(screen, true);
		// A newly created service reads the saved position and uses the c7_ icon set at 57%.
		assertEquals("c7_57", iconName(discharging57(createService())));
	}

	@Test
	public void maxPriorityBoxSavesAndRestartsTheServiceWithThatPriority() {
		BatteryNotificationBar screen = openScreen();
		screen.findViewById(R.id.notifyStart).performClick();
		assertServiceStarted();
		CheckBox maxPriority = screen.findViewById(R.id.chkPriority);
		// The same service instance serves both checks, so its priority has to follow the
		// preference at broadcast time.
		ServiceController<BatteryNotificationService> service = createService();

		// With no saved preferences max priority starts on, so the first click turns it off and
		// the second turns it back on.
		maxPriority.performClick();
		assertFalse(prefs.getBoolean(BatteryNotificationBar.MAX_PRIORITY, true));
		assertServiceRestarted();
		assertEquals(Notification.PRIORITY_DEFAULT, discharging57(service).priority);

		maxPriority.performClick();
		assertTrue(prefs.getBoolean(BatteryNotificationBar.MAX_PRIORITY, false));
		assertServiceRestarted();
		assertEquals(Notification.PRIORITY_MAX, discharging57(service).priority);
	}

	@Test
	public void startOnBootBoxSavesItsValue() {
		BatteryNotificationBar screen = openScreen();
		screen.findViewById(R.id.notifyStart).performClick();
		// The box is enabled only while running, so Start is tapped first. This click unchecks the
		// box that Start checked.
		screen.findViewById(R.id.chkStartOnBoot).performClick();
		assertFalse(prefs.getBoolean(BatteryNotificationBar.START_BOOT, true));
	}

	@Test
	public void bootStartsTheServiceOnlyWhenBothFlagsAreSavedAndItIsNotRunning() {
		// START_BOOT on its own must start nothing; SERVICE_RUNNING has to be true as well.
		prefs.edit().putBoolean(BatteryNotificationBar.START_BOOT, true).commit();
		boot();
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean(BatteryNotificationBar.SERVICE_RUNNING, true).commit();
		boot();
		assertServiceStarted();

		// Listing the service as running with the activity manager makes a boot with both flags
		// set start nothing.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = serviceName;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		boot();
		assertNull(shadowOf(app).getNextStartedService());
	}

	private void boot() {
		// Idling the main looper is what makes the boot receiver run before the test checks
		// started services.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void externalButtonsOpenTheProVersionAndOurApps() {
		BatteryNotificationBar screen = openScreen();
		screen.findViewById(R.id.btnProVersion).performClick();
		Intent pro = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pro.getAction());
		assertEquals(BatteryNotificationBar.PUBLISHER_SEARCH_GOOGLE_PRO, pro.getDataString());

		screen.findViewById(R.id.btnOurApps).performClick();
		Intent ourApps = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ourApps.getAction());
		assertEquals(BatteryNotificationBar.PUBLISHER_SEARCH_GOOGLE, ourApps.getDataString());
	}

	@Test
	public void titleShowsChargingWhenChargingOrFullAndElseThePercentOfLevelOverScale() {
		ServiceController<BatteryNotificationService> service = createService();
		// Both charging and full produce the charging title, with no percentage.
		assertEquals("Battery is charging", title(battery(service, 50, 100, BatteryManager.BATTERY_STATUS_CHARGING)));
		assertEquals("Battery is charging", title(battery(service, 100, 100, BatteryManager.BATTERY_STATUS_FULL)));
		// Level 150 of scale 200 gives 75%, which shows that the percentage is level over scale
		// and not the raw level.
		Notification notification = battery(service, 150, 200, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals("Battery is discharging 75%", title(notification));
		assertEquals("c0_75", iconName(notification));
	}

	@Test
	public void eachSpinnerPositionTakesItsIconSet() {
		ServiceController<BatteryNotificationService> service = createService();
		// Each array index is the spinner position stored under TEXT_COLOUR, and the level 57 is
		// appended to each prefix.
		String[] prefixes = { "c0_", "c1_", "c7_", "c5_", "per", "grey", "blk" };
		for (int position = 0; position < prefixes.length; position++) {
			// One service instance is used for every position, so each broadcast has to pick up
			// the position that was just saved.
			prefs.edit().putInt(BatteryNotificationBar.TEXT_COLOUR, position).commit();
			assertEquals(prefixes[position] + "57", iconName(discharging57(service)));
		}
	}

	@Test
	public void savedIconPastTheEndOfTheListFallsBackToTheFirst() {
		// 7 is one past the last of the seven positions, 0 to 6, so the screen has to fall back to
		// GOOGLE_WHITE.
		prefs.edit().putInt(BatteryNotificationBar.TEXT_COLOUR, 7).commit();
		Spinner icons = openScreen().findViewById(R.id.spSelectIcon);
		assertEquals(BatteryNotificationBar.GOOGLE_WHITE, icons.getSelectedItemPosition());
	}
}
