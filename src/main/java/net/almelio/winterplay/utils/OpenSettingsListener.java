/*
 * Dialog click handler that opens this app's details page in system Settings, where its
 * permissions can be changed, then finishes the held activity.
 */
package net.almelio.winterplay.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class OpenSettingsListener implements DialogInterface.OnClickListener {
	
	final android.support.v7.app.AppCompatActivity activity;
	
	public OpenSettingsListener(android.support.v7.app.AppCompatActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The package: URI selects this app's own details page.
		Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
		Intent settings = new Intent();
		settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		settings.setData(packageUri);
		// NEW_TASK starts Settings in a separate task.
		settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(settings);
		activity.finish();
	}

}
