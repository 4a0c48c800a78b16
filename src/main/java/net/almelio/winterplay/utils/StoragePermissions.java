package net.almelio.winterplay.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import net.almelio.winterplay.R;

public final class StoragePermissions {

	public static final class PermissionResult {
		public static final int GRANTED = 1;
		public static final int RATIONALE = 2;
		public static final int DENIED = 3;
		
		private static final int[] ALL = {
			GRANTED, RATIONALE, DENIED
		};
		
		/**
		 * Returns a copy, so callers cannot change ALL.
		 */
		public static int[] values() {
			return ALL.clone();
		}
		
		protected PermissionResult() {
	    }
	}
		
	public static final void showPermissionRationale(final android.support.v7.a.d activity) {
		android.support.v7.a.c.a_2 dialogBuilder = new android.support.v7.a.c.a_2(activity);
		
		String message = activity.getResources().getString(R.string.permission_explanation_permissions);
		dialogBuilder.a(message);
		
		String ok = activity.getResources().getString(R.string.ok);
		// The OK button asks again for both storage permissions.
		dialogBuilder.a(ok, new RequestPermissionListener(activity));
		
		dialogBuilder.a().show();
	}

	
	/**
	 * Returns GRANTED only when both read and write appear as granted, and DENIED otherwise; it
	 * never returns RATIONALE. The arrays are read pairwise, so grantResults must be at least as
	 * long as permissions.
	 */
	public static final int getStoragePermissionResult(String[] permissions, int[] grantResults) {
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
