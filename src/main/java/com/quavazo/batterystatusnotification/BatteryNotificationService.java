package com.quavazo.batterystatusnotification;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * The foreground service that owns the notification. The receiver calls startForegroundService on
 * each battery broadcast with the same id, so the notification is updated in place.
 */
public class BatteryNotificationService extends Service {

	private BatteryStatusChanged batteryStatusChanged;

	@Override
	public void onCreate() {

		batteryStatusChanged = new BatteryStatusChanged(this);

		// Register for the battery status changed event
		registerReceiver(batteryStatusChanged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public void startForegroundService(int id, Notification notification) {
		// show the notification in the foreground
		startForeground(id, notification);
	}

	public void stopForegroundService(boolean remove) {
		// remove the service from the foreground
		this.stopForeground(remove);
	}

	@Override
	public void onDestroy() {
		// cancel the notification
		batteryStatusChanged.stopNotification();

		// unregister battery status changed event
		unregisterReceiver(batteryStatusChanged);

		// stop the service and remove foreground notification
		stopForegroundService(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
