/*
 * Turns each battery-changed broadcast into the service's foreground notification. onReceive
 * rereads the colour and priority preferences, computes the rounded charge percentage, builds a
 * title, picks a drawable by name and passes the built notification to
 * BatteryNotificationService.startForegroundService. The receiver keeps the service given to its
 * constructor and calls back into it both to show the notification and, through stopNotification,
 * to remove it. Because the preferences are read on every broadcast, a setting saved by the
 * activity takes effect with the next broadcast.
 */
package com.quavazo.batterystatusnotification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class BatteryStatusChanged extends BroadcastReceiver {

	private BatteryNotificationService service;
	private SharedPreferences settings;
	/**
	 * Copies of the preferences, refreshed at the start of every onReceive before getIconId and
	 * showNotification read them.
	 */
	int textColour = BatteryNotificationBar.SAM_WHITE;
	boolean isMaxPriority = true;
	
	/**
	 * A layout resource id reused as the notification id; passing the same id on every call makes
	 * each broadcast replace the one foreground notification instead of adding another.
	 */
	private static int BATTERY_NOTIFICATIONS_ID = R.layout.battery_status_notification;

	BatteryStatusChanged(BatteryNotificationService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent battery) {
		
		// get preferences
		settings = context.getSharedPreferences(BatteryNotificationBar.PREFS_NAME, Context.MODE_PRIVATE);
		textColour = settings.getInt(BatteryNotificationBar.TEXT_COLOUR, BatteryNotificationBar.SAM_WHITE);
		isMaxPriority = settings.getBoolean(BatteryNotificationBar.MAX_PRIORITY, true);
		
		// Are we charging / charged?
		int statusInt = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery also counts as charging, so a full battery on the charger shows the
		// charging title without a percentage.
		boolean isCharging = statusInt == BatteryManager.BATTERY_STATUS_CHARGING
				|| statusInt == BatteryManager.BATTERY_STATUS_FULL;

		// How are we charging?
		int chargePlug = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		boolean accCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

		// get the battery status
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level is divided by scale in floating point before rounding; e.g. level 37 with scale 50
		// gives 0.74, times 100 gives 74, and the text is "74%".
		int batteryPcnt = Math.round(level / (float) scale * 100);
		String percentText = Integer.valueOf(batteryPcnt).toString() + "%";

		String statusTitle = statusTitleBuilder(context, isCharging, percentText, usbCharge,
				accCharge);

		int icon = getIconId(context, batteryPcnt);
		
		showNotification(context, icon, statusTitle, "");
	}

	/**
	 * While charging, the title is the charging string alone; otherwise it is the discharging
	 * string followed by a space and the percentage text, such as "74%".
	 */
	private String statusTitleBuilder(Context context, boolean isCharging, String percentText,
			boolean usbCharge, boolean accCharge) {
		StringBuilder status = new StringBuilder();
		if (isCharging) {
			status.append(context.getResources().getString(R.string.battery_is_charging));
		} else {
			status.append(context.getResources().getString(R.string.battery_is_discharging) + " "
					+ percentText);
		}
		return status.toString();
	}

	@SuppressLint("NewApi")
	private void showNotification(Context context, int icon, String statusTitle, String status) {

		// build the notification to set the properties like the icon and text
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		// reset the notification builder properties
		builder.setContentTitle("").setContentText("").setSmallIcon(icon).setLargeIcon(null);

		// Tapping the notification opens the settings activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context,
				BatteryNotificationBar.class), 0);

		builder.setContentIntent(contentIntent);

		// set the notification text
		builder.setContentTitle(statusTitle);
		builder.setContentText(status);

		// Priority is set only on Jelly Bean and later, the same cutoff the activity uses to hide
		// the priority check box.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (isMaxPriority) {
				// Set its priority to maximum (JellyBean and up only).
				builder.setPriority(Notification.PRIORITY_MAX);
			} else {
				builder.setPriority(Notification.PRIORITY_DEFAULT);
			}
		}

		Notification notification = builder.build();

		// Hide the notification on the secure lock screen (Lollipop and up only).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification.visibility = Notification.VISIBILITY_SECRET;
		}

		// when this flag is set, user cant clear the notification
		builder.setOngoing(true);

		// show the notification
		this.service.startForegroundService(BATTERY_NOTIFICATIONS_ID, notification);

	}

	/**
	 * Builds a drawable name from a prefix chosen by textColour plus the percentage and looks it
	 * up in this package; e.g. GOOGLE_GREY at 74 looks for "c1_74". getIdentifier returns 0 when
	 * no drawable has that name.
	 */
	private int getIconId(Context context, int percentage) {
		int resID  = 0;
		
		String PercentText = Integer.valueOf(percentage).toString();
		
		switch (textColour) 
		{
			case BatteryNotificationBar.GOOGLE_BLACK:
				resID = context.getResources().getIdentifier("c7_" + PercentText, "drawable", context.getPackageName());
				break; 
			case BatteryNotificationBar.GOOGLE_BLACK_SMALL:            
				resID = context.getResources().getIdentifier("blk" + PercentText, "drawable", context.getPackageName());
				break; 
			case BatteryNotificationBar.GOOGLE_GREY:            
				resID = context.getResources().getIdentifier("c1_" + PercentText, "drawable", context.getPackageName());
				break; 
			case BatteryNotificationBar.GOOGLE_GREY_SMALL:
				resID = context.getResources().getIdentifier("grey" + PercentText, "drawable", context.getPackageName());
				break; 
			case BatteryNotificationBar.GOOGLE_LARGE_WHITE:
				resID = context.getResources().getIdentifier("c5_" + PercentText, "drawable", context.getPackageName());
				break; 
			case BatteryNotificationBar.GOOGLE_WHITE_SMALL:
				resID = context.getResources().getIdentifier("per" + PercentText, "drawable", context.getPackageName());
				break; 
			// GOOGLE_WHITE, and any index without its own case, use the "c0_" set.
			default:            
				resID = context.getResources().getIdentifier("c0_" + PercentText, "drawable", context.getPackageName());
				break; 
		}
		return resID;
	}

	/**
	 * Called from the service's onDestroy; the null check covers a receiver that holds no service.
	 */
	public void stopNotification() {
		// stop the notification in the foreground
		if (this.service != null) {
			this.service.stopForegroundService(true);
		}
	}
}
