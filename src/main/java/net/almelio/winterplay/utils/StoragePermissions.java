/*
 * Supports the storage permission flow: showPermissionRationale shows an explanation dialog whose
 * OK button fires RequestPermissionListener's request, and getStoragePermissionResult turns the
 * arrays from that request's result into a verdict.
 */
package net.almelio.winterplay.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import net.almelio.winterplay.R;

public final class StoragePermissions {

	public enum PermissionResult {
		GRANTED, RATIONALE, DENIED
	}
		
	public static final void showPermissionRationale(final android.support.v7.app.AppCompatActivity activity) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
		
		String message = activity.getResources().getString(R.string.permission_explanation_permissions);
		// The explanation goes in the title, and only a positive button is added.
		dialogBuilder.setTitle(message);
		
		String ok = activity.getResources().getString(R.string.ok);
		dialogBuilder.setPositiveButton(ok, new RequestPermissionListener(activity));
		
		dialogBuilder.create().show();
	}

	
	/**
	 * Reads the two arrays in parallel by index, so grantResults must be at least as long as
	 * permissions. Both read and write must be granted: {READ, WRITE} with {GRANTED, DENIED} gives
	 * DENIED, and so do empty arrays.
	 */
	public static final PermissionResult getStoragePermissionResult(String[] permissions, int[] grantResults) {
		boolean readGranted = false;
		boolean writeGranted = false;
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				readGranted = true;
			} else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				writeGranted = true;
			}
		}
        if (readGranted && writeGranted) {
        	return PermissionResult.GRANTED;
        } else {
        	return PermissionResult.DENIED;
        }
	}
}
