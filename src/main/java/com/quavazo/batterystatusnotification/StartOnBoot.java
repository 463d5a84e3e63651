/*
 * Restores the notification service when this receiver gets a broadcast: it reads the shared
 * preferences and starts BatteryNotificationService only if the service is saved as running, boot
 * start is on and no instance is already running.
 */
package com.quavazo.batterystatusnotification;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// get the saved preferences
		SharedPreferences settings = context.getSharedPreferences(BatteryNotificationBar.PREFS_NAME,
				Context.MODE_PRIVATE);

		boolean isServiceSavedToRun = settings.getBoolean(BatteryNotificationBar.SERVICE_RUNNING,
				false);

		// Defaults to false here, so nothing starts until the activity has saved this flag.
		boolean isStartOnBoot = settings.getBoolean(BatteryNotificationBar.START_BOOT, false);

		if (isStartOnBoot && isServiceSavedToRun && !isMyServiceRunning(context)) {

			// if the service was saved to run, start the service
			context.startService(new Intent(context, BatteryNotificationService.class));

		}
	}

	private boolean isMyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// The literal must equal the service's fully qualified class name; if the class moves,
			// no entry matches and the check always reports not running.
			if ("com.quavazo.batterystatusnotification.BatteryNotificationService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
