/*
 * Runs the settings screen for a battery-level notification: it loads saved choices from shared
 * preferences, binds them to two check boxes, an icon spinner and Start/Stop buttons, and writes
 * every change back through saveState. Starting and stopping go through the private
 * startService/stopService wrappers, whose isRestart flag decides whether the saved running and
 * boot flags change. A restart (stop then start, both with true) recreates
 * BatteryNotificationService so it rereads the preferences without touching those flags.
 * BatteryStatusChanged and StartOnBoot read the same preference keys. A banner and an interstitial
 * ad are loaded at creation, and the interstitial is shown on each service start unless a Presage
 * ad was found.
 */
package com.quavazo.batterystatusnotification;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.presage.Presage;
import io.presage.utils.IADHandler;

public class BatteryNotificationBar extends Activity {

	public static final boolean IS_AMAZON = false;

	public final static boolean IS_SAMSUNG = false;

	/**
	 * The preference file name and the four keys below are also read by BatteryStatusChanged and
	 * StartOnBoot, so renaming any of them cuts those readers off from the saved values.
	 */
	public static final String PREFS_NAME = "BatteryNotificationBarPrefs";
	public static final String START_BOOT = "startOnBoot";
	public static final String SERVICE_RUNNING = "serviceRunning";
	public static final String MAX_PRIORITY = "maxpriority";
	public static final String TEXT_COLOUR = "intTextColour";

	public static final int SAM_WHITE = 0;
	public static final int SAM_GREY = 1;
	public static final int SAM_LARGE_WHITE = 2;
	public static final int SAM_WHITE_SMALL = 3;
	public static final int SAM_GREY_SMALL = 4;

	/**
	 * TEXT_COLOUR holds the spinner position, and BatteryStatusChanged.getIconId matches it
	 * against these GOOGLE_ values, so position 2 selects the GOOGLE_BLACK icons there; SAM_WHITE
	 * (0) is used only as the default.
	 */
	public static final int GOOGLE_WHITE = 0;
	public static final int GOOGLE_GREY = 1;
	public static final int GOOGLE_BLACK = 2;
	public static final int GOOGLE_LARGE_WHITE = 3;
	public static final int GOOGLE_WHITE_SMALL = 4;
	public static final int GOOGLE_GREY_SMALL = 5;
	public static final int GOOGLE_BLACK_SMALL = 6;

	public static final String PUBLISHER_SEARCH_GOOGLE = "market://search?q=pub:Example Apps";

	public static final String PUBLISHER_SEARCH_GOOGLE_HTTP = "https://play.google.com/store/apps/developer?id=Example+Apps";

	public static final String PUBLISHER_SEARCH_GOOGLE_PRO = "market://details?id=com.example.batterystatusnotificationpro";

	public static final String PUBLISHER_SEARCH_GOOGLE_PRO_HTTP = "https://play.google.com/store/apps/details?id=com.example.batterystatusnotificationpro";

	public static final String PUBLISHER_SEARCH_AMAZON = "http://www.amazon.com/gp/mas/dl/android?p=com.example.batterystatusnotification&showAll=1";
	public static final String PUBLISHER_SEARCH_AMAZON_BATTERY_PRO = "http://www.amazon.com/gp/mas/dl/android?p=com.example.batterystatusnotificationpro";

	public static final String PUBLISHER_SEARCH_SAMSUNG_PRO = "samsungapps://ProductDetail/com.example.batterystatusnotificationpro";

	public static final String PUBLISHER_SEARCH_SAMSUNG_COUNTDOWN_APP = "samsungapps://ProductDetail/com.example.countdownstatusbar";

	private AdView mAdView1;

	SharedPreferences settings;

	/**
	 * Mirrors SERVICE_RUNNING, meaning the user last pressed Start; setControls uses it to choose
	 * which controls are enabled, and the change handlers use it to choose between starting and
	 * restarting the service.
	 */
	boolean isServiceSavedToRun = false;

	boolean isStartOnBoot = false;

	boolean isMaxPriority = true;

	public int intTextColour = SAM_WHITE;

	/**
	 * onCreate resets both links to these market values each time it runs.
	 */
	static String proLink = PUBLISHER_SEARCH_GOOGLE_PRO;
	static String ourAppsLink = PUBLISHER_SEARCH_GOOGLE;

	private InterstitialAd interstitial;

	/**
	 * Set by the Presage callback in onResume; while it is true, displayInterstitial skips the
	 * interstitial.
	 */
	boolean isOguryAd = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_status_notification);

		Presage.getInstance().setContext(getBaseContext());
		Presage.getInstance().start();

		mAdView1 = (AdView) findViewById(R.id.adView1);

		// ADD THE AD REQUEST
		AdRequest adRequest1 = new AdRequest.Builder().build();

		// REFRESH AD
		mAdView1.loadAd(adRequest1);

		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);

		// icon names shown in the spinner
		String[] ICONS = getResources().getStringArray(R.array.colour_icons_with_black);

		proLink = PUBLISHER_SEARCH_GOOGLE_PRO;
		ourAppsLink = PUBLISHER_SEARCH_GOOGLE;

		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// read the saved values
		isServiceSavedToRun = settings.getBoolean(SERVICE_RUNNING, false);
		// Boot start defaults to true here but to false in StartOnBoot; when the service is not
		// saved as running, setControls clears it anyway through the check box listener.
		isStartOnBoot = settings.getBoolean(START_BOOT, true);
		isMaxPriority = settings.getBoolean(MAX_PRIORITY, true);
		intTextColour = settings.getInt(TEXT_COLOUR, SAM_WHITE);

		// fall back to the first icon if the saved one is not in the list
		if (intTextColour > ICONS.length - 1) {
			intTextColour = SAM_WHITE;
		}

		// Run priority check box
		CheckBox chkMaxPriority = (CheckBox) findViewById(R.id.chkPriority);
		chkMaxPriority.setChecked(isMaxPriority);
		chkMaxPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isMaxPriority = isChecked;
				maxPriorityChanged();
			}
		});

		// hide max priority check box if version is lower than jelly - 4.1
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			chkMaxPriority.setVisibility(View.GONE);
		}

		// start on boot Checkbox
		CheckBox chkStartOnBoot = (CheckBox) findViewById(R.id.chkStartOnBoot);
		chkStartOnBoot.setChecked(isStartOnBoot);
		// This listener is attached after the initial setChecked, so restoring the saved value
		// does not fire it, but later setChecked calls from setControls do.
		chkStartOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isStartOnBoot = isChecked;
				saveState();
			}
		});

		// Spinner select icon
		Spinner spSelectIcon = (Spinner) findViewById(R.id.spSelectIcon);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, ICONS);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSelectIcon.setAdapter(adapter);
		spSelectIcon.setSelection(intTextColour);
		spSelectIcon.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				// The spinner also reports the item that is already chosen, such as the one set by
				// setSelection above; skipping an unchanged index avoids a needless save, toast
				// and service start.
				if (intTextColour != position) {
					iconChanged(position);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// START BUTTON
		Button buttonStart = (Button) findViewById(R.id.notifyStart);
		buttonStart.setOnClickListener(mStartListener);

		// STOP BUTTON
		Button buttonStop = (Button) findViewById(R.id.notifyStop);
		buttonStop.setOnClickListener(mStopListener);

		/*
		 * Initialize the external controls
		 */
		ExternalButtonManager externalButtons = new ExternalButtonManager(this);
		externalButtons.setupAllButtons();

		// update the service to restore the state
		if (isServiceSavedToRun) {
			stopService(true);
			startService(true);
		}

		// Runs after all listeners are attached; if the service is not saved to run, its
		// setChecked(false) on a checked boot box fires that box's listener, which stores
		// isStartOnBoot as false.
		setControls();
	}

	/**
	 * Shows the interstitial only when it has finished loading and no Presage ad was reported;
	 * otherwise the call does nothing.
	 */
	public void displayInterstitial() {
		// If Ads are loaded, show Interstitial else show nothing.
		if (interstitial.isLoaded() && (!isOguryAd)) {
			interstitial.show();
		}
	}

	@Override
	protected void onPause() {
		mAdView1.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView1.resume();
		// Each resume asks Presage for an interstitial; of the three callbacks, only onAdFound
		// changes state, by setting isOguryAd.
		Presage.getInstance().adToServe("interstitial", new IADHandler() {
			@Override
			public void onAdNotFound() {
				Log.i("PRESAGE", "ad not found");
			}

			@Override
			public void onAdFound() {
				isOguryAd = true;
				Log.i("PRESAGE", "ad found");
			}

			@Override
			public void onAdClosed() {
				Log.i("PRESAGE", "ad closed");
			}
		});
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		mAdView1.destroy();
		super.onDestroy();
	}

	/**
	 * position is the chosen spinner item. If the service is not saved as running, this behaves like
	 * pressing Start. Otherwise the service is restarted without changing the saved flags.
	 */
	public void iconChanged(int position) {
		intTextColour = position;
		saveState();
		Toast toast = Toast.makeText(this, R.string.restart_colour, Toast.LENGTH_SHORT);
		toast.show();

		if (!isServiceSavedToRun) {
			startService(false);
		} else {
			stopService(true);
			startService(true);
		}
	}

	/**
	 * Follows the same start-or-restart rule as iconChanged: if the service is not saved as
	 * running, a toggle acts like Start; otherwise the service is recreated so the notification
	 * uses the new priority.
	 */
	public void maxPriorityChanged() {
		saveState();
		if (!isServiceSavedToRun) {
			startService(false);
		} else {
			stopService(true);
			startService(true);
		}
	}

	private View.OnClickListener mStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			startService(false);
		}
	};

	private View.OnClickListener mStopListener = new View.OnClickListener() {
		public void onClick(View v) {
			stopService(false);
		}
	};

	/**
	 * Every call tries the interstitial and sends a start intent. Only a user start (isRestart
	 * false) marks the service as saved to run, turns boot start on, refreshes the controls and
	 * saves. E.g. if Start is pressed while the boot box is clear, isStartOnBoot becomes true and
	 * setControls ticks the box again.
	 */
	private void startService(boolean isRestart) {

		// display add when service is started
		displayInterstitial();

		startService(new Intent(BatteryNotificationBar.this, BatteryNotificationService.class));

		if (!isRestart) {
			// only set and save the state of the start button if the service is
			// not restarting
			isServiceSavedToRun = true;
			isStartOnBoot = true;

			setControls();
			saveState();
		}
	}

	/**
	 * A user stop changes only isServiceSavedToRun directly; setControls then clears the boot box,
	 * and that box's listener saves isStartOnBoot as false.
	 */
	private void stopService(boolean isRestart) {
		stopService(new Intent(BatteryNotificationBar.this, BatteryNotificationService.class));

		if (!isRestart) {
			// only set and save the state of the start button if the service is
			// not restarting
			isServiceSavedToRun = false;
			setControls();
			saveState();
		}
	}

	/**
	 * Ties the controls to isServiceSavedToRun, so boot start can only be ticked while the service
	 * is saved as running: Start and Stop are never enabled together, and the boot box is cleared
	 * and disabled whenever Start is enabled.
	 */
	private void setControls() {
		// boot start checkbox
		CheckBox chkStartOnBoot = (CheckBox) findViewById(R.id.chkStartOnBoot);

		// notification start button
		Button buttonStart = (Button) findViewById(R.id.notifyStart);

		// notification stop button
		Button buttonStop = (Button) findViewById(R.id.notifyStop);

		// notification starts automatically on boot only when it is running
		if (isServiceSavedToRun) {
			chkStartOnBoot.setChecked(isStartOnBoot);
			chkStartOnBoot.setEnabled(true);
			buttonStart.setEnabled(false);
			buttonStop.setEnabled(true);
		} else {
			chkStartOnBoot.setChecked(false);
			chkStartOnBoot.setEnabled(false);
			buttonStart.setEnabled(true);
			buttonStop.setEnabled(false);
		}

	}

	/**
	 * Writes all four settings together and commits them synchronously, so a service restarted
	 * right after this call sees the new values when its receiver reads the preferences.
	 */
	private void saveState() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SERVICE_RUNNING, isServiceSavedToRun);
		editor.putBoolean(START_BOOT, isStartOnBoot);
		editor.putInt(TEXT_COLOUR, intTextColour);
		editor.putBoolean(MAX_PRIORITY, isMaxPriority);
		editor.commit();
	}
}
