/*
 * Gives the pro-version and our-apps buttons of the given activity one shared click listener,
 * which opens the chosen link with an ACTION_VIEW intent.
 */
package com.quavazo.batterystatusnotification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The settings screen's buttons that open the pro version (BatteryNotificationBar.proLink) and the
 * publisher's other apps (BatteryNotificationBar.ourAppsLink).
 */
public class ExternalButtonManager {

	private Activity activity;

	ExternalButtonManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Call this only after the activity's layout is set, because findViewById returns null before
	 * that and setting the listener would then throw.
	 */
	public void setupAllButtons() {
		View.OnClickListener openLink = new View.OnClickListener() {
			public void onClick(View v) {
				// Any view other than btnProVersion gets ourAppsLink, so this single listener
				// tells the two buttons apart only by id.
				String link = v.getId() == R.id.btnProVersion ? BatteryNotificationBar.proLink
						: BatteryNotificationBar.ourAppsLink;
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		};
		activity.findViewById(R.id.btnProVersion).setOnClickListener(openLink);
		activity.findViewById(R.id.btnOurApps).setOnClickListener(openLink);
	}
}
