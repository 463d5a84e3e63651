/*
 * Runs the whole start path once and prints what a user would see instead of asserting, so it
 * fails only if a step throws. The launcher intent opens the activity, and the Start tap records a
 * service intent. That intent builds the service, and one drained battery broadcast produces the
 * foreground notification. The output is the screen's widgets in tree order, followed by one line
 * giving the notification's title, small-icon entry name and priority.
 */
package com.quavazo.batterystatusnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, run as `mvn -q test -Dtest=Launch`: it does the phone's part under Robolectric. It opens
 * the settings screen as the launcher does, taps Start, creates the service that the screen started,
 * delivers one battery broadcast (57 of 100, discharging) and prints the screen and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Uses the manifest's launcher entry, so the activity gets the intent it would receive
		// from the home screen.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		BatteryNotificationBar screen = Robolectric.buildActivity(BatteryNotificationBar.class, launcher)
				.setup().get();
		screen.findViewById(R.id.notifyStart).performClick();

		// Consumes the start intent that the Start click recorded.
		Intent started = shadowOf(app).getNextStartedService();
		BatteryNotificationService service = Robolectric.buildService(BatteryNotificationService.class,
				started).create().startCommand(0, 1).get();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// The broadcast reaches the service's receiver only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen:");
		// android.R.id.content is the frame that holds the inflated layout, so only the app's own
		// views are printed.
		print(screen.findViewById(android.R.id.content));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		System.out.println("Notification: \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ "\", icon " + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId())
				+ ", priority " + notification.priority);
	}

	private static void print(View view) {
		// Spinner is tested before ViewGroup because it is a ViewGroup itself, and it should print
		// its adapter items rather than its children. CompoundButton is a TextView, so it takes
		// the TextView branch and adds its checked state. Any other leaf view prints only its
		// class name.
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < spinner.getCount(); i++) {
				// Brackets mark the selected item. With items A, B, C and position 1 selected, the
				// result is " A [B] C".
				items.append(i == spinner.getSelectedItemPosition() ? " [" : " ").append(spinner.getItemAtPosition(i))
						.append(i == spinner.getSelectedItemPosition() ? "]" : "");
			}
			System.out.println("  spinner:" + items);
		} else if (view instanceof TextView) {
			System.out.println("  " + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\""
					+ (view.isEnabled() ? "" : " disabled")
					+ (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " checked" : " unchecked") : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else {
			System.out.println("  " + view.getClass().getSimpleName());
		}
	}
}
