package net.almelio.winterplay.utils;

import android.content.Intent;
import android.os.Bundle;

public final class BundleExtras {
	
	/**
	 * put a bundle into a given intent.
	 * 
	 * @param intent
	 *            the intent to receive the bundle
	 * @param bundle
	 *            the bundle
	 */

	public static void putBundleExtra(Intent intent, Bundle bundle) {
		// Readers must use this exact key string to get the bundle back out of the intent.
		intent.putExtra("net.almelio.winterplay.utils.BundleUtils.BUNDLE_KEY", bundle);
	}
}
