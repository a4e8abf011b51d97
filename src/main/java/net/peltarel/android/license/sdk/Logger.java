/*
 * Writes error logs with a stack trace under the LicenseSDK tag.
 */
package net.peltarel.android.license.sdk;

import android.util.Log;

final class Logger {

	private static final String TAG = "LicenseSDK";

	private Logger() {
	}

	static void loge(final String msg, final Throwable t) {
		Log.e(TAG, msg, t);
	}
}
