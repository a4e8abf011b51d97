/*
 * Static helpers that talk to the store client package. They detect the client through the package
 * manager, ask its content provider whether a feature is supported, read the user id and device
 * identifiers it exposes, and send the user to download its APK. A capability check requires a
 * client versionCode of at least 160 before any provider query is made. Each provider query here
 * passes the same fixed string as its selection arguments and closes its cursor in a finally
 * block. Failed lookups return false, "0" or an empty string rather than throwing.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.ResourceBundle;

public final class ClientUtils {
	
	/**
	 * Package looked up for detection, capability checks and the label.
	 */
	static final String CLIENT_PKG_NAME = "net.smart.appstore.client";

	/**
	 * Feature ids that isSupport maps to provider path segments; any other value is reported as
	 * unsupported.
	 */
	public static final int SUPPORT_APP_SELF_PURCHASE = 10;
	public static final int SUPPORT_SERVER_PORDUCT_PURCHASE = 11;
	
	/**
	 * Only whether NameNotFoundException is thrown matters; the returned PackageInfo is discarded.
	 */
	public static boolean isClientInstalled(final Context ctx) {
		boolean installed = true;
		
		final PackageManager packageManager = ctx.getPackageManager();
		try {
			packageManager.getPackageInfo(ClientUtils.CLIENT_PKG_NAME, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	/**
	 * A client below versionCode 160, or an unknown supportId, gives false without a query. For
	 * example, with versionCode 160 and SUPPORT_APP_SELF_PURCHASE, it queries the
	 * Support/AppSelfPurchase path and returns true only if column 0 of the first row equals 1.
	 */
	public static final boolean isSupport(final int supportId, final Context ctx) {
		final PackageManager packageManager = ctx.getPackageManager();
		
		String support = null;
		
		try {
			PackageInfo pi = packageManager.getPackageInfo(CLIENT_PKG_NAME, PackageManager.GET_ACTIVITIES);
			if (pi.versionCode < 160) {
				return false;
			}
			
			switch (supportId) {
			case SUPPORT_APP_SELF_PURCHASE:
				support = "AppSelfPurchase";
				break;
			case SUPPORT_SERVER_PORDUCT_PURCHASE:
				support = "ServerProductPurchase";
				break;
			default:
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		
		final Uri uri = Uri.parse("content://net.smart.appstore.client.provider.SdkProvider/Support/" + support);
		final Cursor cur = ctx.getContentResolver().query(uri, null, null, new String[]{"2.3.0"}, null);
		
		// A null cursor, for example when no provider answers the URI, counts as unsupported.
		if(cur == null){
			return false;
		}
		
		try {
			if(cur.moveToNext()){
				try {
					// An exception while reading column 0 is logged and falls through to false.
					final int support_flag = cur.getInt(0);
					return (support_flag == 1);
				} catch (final Exception e) {
					Logger.loge("ClientUtils.isSupport(" + supportId + ")", e);
				}
			}
		} finally {
			cur.close();
		}
		
		return false;
	}
	
	/**
	 * Shows a two-button dialog whose message depends on upgrade; only the positive button goes on
	 * to open the download, while the negative button and back-cancel just dismiss.
	 */
	static void downloadClient(final Activity activity, final boolean upgrade) {
		final ResourceBundle res = ResourceFactory.getResourceBundle();

		final String BTN_NO = res.getString("Btn.cancel");
		final String BTN_OK = res.getString("Btn.continue");
		final String TITLE = res.getString("Msg.downloadClient");
		String MSG;
		
		if (upgrade) {
			MSG = res.getString("AppSelfPurchase.clientNeedUpgrade");
		} else {
			MSG = res.getString("AppSelfPurchase.clientNeedInstall");
		}
		
		new AlertDialog.Builder(activity)
		.setTitle(TITLE)
		.setMessage(MSG)
        .setPositiveButton(BTN_OK, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
              dialog.dismiss();            	  
              // Calls the Context overload; the captured Activity serves as that Context.
              ClientUtils.downloadClient(activity);
            }
        })
        .setNegativeButton(BTN_NO, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
              dialog.dismiss();           	  
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
        		dialog.dismiss();        		
        	}
		})
        .show();
	}
	
	/**
	 * Hands the APK link to whatever app handles ACTION_VIEW; NEW_TASK lets this work from any
	 * Context, and startActivity throws if nothing can handle it.
	 */
	public static final void downloadClient(final Context ctx) {
		final Uri uri = Uri.parse("https://www.appstore-client.example/appserver/storeclient.apk");
        final Intent it = new Intent(Intent.ACTION_VIEW, uri);

        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        ctx.startActivity(it);
	}
	
	/**
	 * GET_UNINSTALLED_PACKAGES also finds packages removed with their data kept; if no entry is
	 * found, a bundled resource string is used instead.
	 */
	public static final String getClientAppLabel(final Context ctx) {
		final PackageManager pm = ctx.getPackageManager();

		String clientAppLabel = null;
		
		try {
			final ApplicationInfo info = pm.getApplicationInfo(CLIENT_PKG_NAME, PackageManager.GET_UNINSTALLED_PACKAGES);
			CharSequence seq = info.loadLabel(pm);
			clientAppLabel = seq.toString();
		} catch (final PackageManager.NameNotFoundException e) {			
			final ResourceBundle res = ResourceFactory.getResourceBundle();
			clientAppLabel = res.getString("Client.label");
		}
		
		return clientAppLabel;
	}
	
	/**
	 * Returns the first row's column 0, or "0" when there is no cursor or no row, the same value
	 * License substitutes for a null IMEI.
	 */
	static String getIMEI(final Context ctx) {		
		final Uri uri = Uri.parse("content://net.smart.appstore.client.provider.SdkProvider/IMEI");
		final Cursor cur = ctx.getContentResolver().query(uri, null, null, new String[]{"2.3.0"}, null);
		
		if(cur == null){
			return "0";
		}
		
		try {
			if(cur.moveToNext()){
				final String IMEI = cur.getString(0);
				return IMEI;
			}
		} finally {
			cur.close();
		}
		
		return "0";
	}
	
	/**
	 * Same pattern as getIMEI, using the ICCID path and the same "0" fallback.
	 */
	static String getICCID(final Context ctx) {		
		final Uri uri = Uri.parse("content://net.smart.appstore.client.provider.SdkProvider/ICCID");
		final Cursor cur = ctx.getContentResolver().query(uri, null, null, new String[]{"2.3.0"}, null);
		
		if(cur == null){
			return "0";
		}
		
		try {
			if(cur.moveToNext()){
				final String ICCID = cur.getString(0);
				return ICCID;
			}
		} finally {
			cur.close();
		}
		
		return "0";
	}
	
	/**
	 * Unlike the device identifiers, the fallback here is an empty string.
	 */
	static String getUserId(final Context ctx) {		
		final Uri uri = Uri.parse("content://net.smart.appstore.client.provider.SdkProvider/UserId");
		final Cursor cur = ctx.getContentResolver().query(uri, null, null, new String[]{"2.3.0"}, null);
		
		if(cur == null){
			return "";
		}
		
		try {
			if(cur.moveToNext()){
				final String UserId = cur.getString(0);
				return UserId;
			}
		} finally {
			cur.close();
		}
		
		return "";
	}
	
}
