/*
 * Static helpers that query the app store client: whether the SDK run was cancelled for this
 * package, whether a user is logged in, and how current the installed client is, plus one that
 * resets a stored counter and finishes the activity. They share no state and can be called in any
 * order.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

final class MiscUtilities {

	private static final Uri SDK_PROCESS_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.SdkProcess/Processes");
	static final Uri LOGIN_CHECK_PROVIDER_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.LoginCheckProvider/LoginCheckProvider");

	// 判断是否被取消
	static boolean isSdkCancel(Context ctx) {
		String packageName = ctx.getPackageName();
		ContentResolver cr = ctx.getContentResolver();
		// Only the first row's first column is read; a value of 1 means cancelled, and a null
		// cursor or an empty result leaves the answer false.
		Cursor cur = cr.query(SDK_PROCESS_CONTENT_URI, new String[] { "sdk_cancel" },
				"packageName=?", new String[] { packageName }, null);
		boolean result = false;
		if (cur != null) {
			try {
				if (cur.moveToNext()) {
					int tmp = cur.getInt(0);
					result = (tmp == 1);
				}
			} finally {
				try {
					cur.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	// 判断是否登录
	static boolean isLogin(Context context) {
		boolean login = false;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(LOGIN_CHECK_PROVIDER_CONTENT_URI, null, null,
				new String[] { "2.3.0" }, null);
		// A null cursor or an empty result throws inside this block; the RuntimeException is
		// logged and login stays false, and the close below swallows its own failure.
		try {
			c.moveToFirst();
			String str = c.getString(0);
			login = Boolean.parseBoolean(str);
		} catch (RuntimeException e) {
			Logger.loge("ContentProvider[LoginCheck] Cursor: " + c, e);
		} finally {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
		return login;
	}

	static void closeApplication(Activity act) {
		SharedPreferences sp = act.getSharedPreferences("getLicenseAgain",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt("getLicenseAgain", 0);
		// commit writes synchronously, so the counter is already 0 before the activity finishes.
		spEditor.commit();
		act.finish();
	}

	// 判断appstore版本
	static int getStoreClientStatus(Context cxt) {
		int result = 0;
		try {
			PackageInfo pi = cxt.getPackageManager().getPackageInfo(
					"net.smart.appstore.client", 0);
			// Returns 0 for version 160 or later, 2 for anything older (for example 159), and 1
			// when the package is absent.
			if (pi.versionCode < 160) {
				// "client version is not newest!"
				result = 2;
			} else {
				// "client version is newest !"
				result = 0;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// "client not exist !";
			result = 1;
		}
		return result;
	}

}
