/*
 * Package-private dialog click handler that requests external storage read and write permissions
 * for its activity, whichever button was pressed.
 */
package net.almelio.winterplay.utils;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class RequestPermissionListener implements DialogInterface.OnClickListener {
	final android.support.v7.app.AppCompatActivity activity;
	final int requestCode;
	
	RequestPermissionListener(android.support.v7.app.AppCompatActivity activity) {
		this.activity = activity;
		// The system delivers the outcome to the activity's onRequestPermissionsResult along with
		// this same request code.
		this.requestCode = 101;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{
        		Manifest.permission.READ_EXTERNAL_STORAGE,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);			
	}
}
