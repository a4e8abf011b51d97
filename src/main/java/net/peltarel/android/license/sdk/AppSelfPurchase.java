/*
 * Decides whether the running app may buy, or already owns, an in-app purchase handled by a
 * separately installed store client, and launches that client's purchase screen when needed. Each
 * request first checks that the client is installed and supports self purchase. It then reads the
 * license rows the client serves through a content provider. A row counts only if its signature
 * verifies and its parsed terms match this package, user, device identifiers, version code and
 * purchase id. With no matching row, an intent opens the client's purchase flow, and
 * requestClientAndPurchaseLicense also offers to install or upgrade the client.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

public final class AppSelfPurchase {

	/**
	 * Result codes shared by the request methods; FORWARD_TO_PURCHASE is returned only after the
	 * client's purchase screen has been started.
	 */
	public static final int RETURN_FORWARD_TO_PURCHASE = 1;
	public static final int RETURN_NO_CLIENT = 2;
	public static final int RETURN_UNSUPPORTED = 3;
	public static final int RETURN_HAS_LICENSE = 4;
	
	/**
	 * Default purchase id, compared against the text of each entry's identify element.
	 */
	public static final String PURCHASE_ID_DEFAULT = "1"; // identify 預設值
	/**
	 * Context used for every package-manager and provider query; startClient may instead receive
	 * the caller's Activity.
	 */
	private Context ctx;
	
	private AppSelfPurchase(final Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Each call builds a new instance; rejecting null here means later methods can use ctx without
	 * checking.
	 */
	public static final AppSelfPurchase getInstance(final Context ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context is null.");
		}
		
		return new AppSelfPurchase(ctx);
	}
	
	/**
	 * Launching from the given Activity means startClient needs no FLAG_ACTIVITY_NEW_TASK.
	 */
	public final int requestPurchaseLicense(final Activity parentActivity, final String purchaseId) {
		if (parentActivity == null) {
			throw new IllegalArgumentException("Activity is null.");
		}
		
		return _requestPurchaseLicense(parentActivity, purchaseId);
	}

	/**
	 * Uses the stored Context, so if that is not an Activity the launch intent gets
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public final int requestPurchaseLicense(final String purchaseId) {
		return _requestPurchaseLicense(ctx, purchaseId);
	}

	/**
	 * NO_CLIENT and UNSUPPORTED come back unchanged with no UI shown; FORWARD_TO_PURCHASE becomes
	 * HAS_LICENSE when a valid license exists, otherwise the client is started and
	 * FORWARD_TO_PURCHASE is returned.
	 */
	private final int _requestPurchaseLicense(final Context ctx, final String purchaseId) {
		int result = requestPurchaseLicenseResult(purchaseId);

		if (result == RETURN_FORWARD_TO_PURCHASE) {
			if (hasPurchaseLicense(purchaseId)) {
				result = RETURN_HAS_LICENSE;
			} else {
				startClient(ctx, purchaseId);
			}
		}
		
		return result;
	}
	
	/**
	 * Same decision as _requestPurchaseLicense, but a missing client brings up the install dialog
	 * and an unsupported client the upgrade dialog; the dialog needs an Activity, hence the null
	 * check.
	 */
	public final int requestClientAndPurchaseLicense(final Activity parentActivity, String purchaseId) {
		if (parentActivity == null) {
			throw new IllegalArgumentException("Activity is null.");
		}
		
		int result = requestPurchaseLicenseResult(purchaseId);
		
		if (RETURN_FORWARD_TO_PURCHASE == result) {
			if (hasPurchaseLicense(purchaseId)) {
				result = RETURN_HAS_LICENSE;
			} else {
				startClient(parentActivity, purchaseId);
			}
		} else if (RETURN_NO_CLIENT == result) {
			ClientUtils.downloadClient(parentActivity, false);
		} else if (RETURN_UNSUPPORTED == result) {
			ClientUtils.downloadClient(parentActivity, true);
		}
		
		return result;		
	}
	
	/**
	 * purchaseId does not affect the outcome; only client presence and capability do.
	 */
	private int requestPurchaseLicenseResult(final String purchaseId) {
		if (ClientUtils.isClientInstalled(ctx) == false) {
			return RETURN_NO_CLIENT;
		}
		
		if (ClientUtils.isSupport(ClientUtils.SUPPORT_APP_SELF_PURCHASE, ctx) == false) {
			return RETURN_UNSUPPORTED;
		}
		
		return RETURN_FORWARD_TO_PURCHASE;		
	}
		
	/**
	 * Repeats the client checks so it can be called on its own; returns true on the first row that
	 * validates, and the finally block closes the cursor even on that early return.
	 */
	public final boolean hasPurchaseLicense(final String purchaseId) {		
		if (ClientUtils.isClientInstalled(ctx) == false) {
			return false;
		}
		
		// 檢查Client的版本
		if (ClientUtils.isSupport(ClientUtils.SUPPORT_APP_SELF_PURCHASE, ctx) == false) {
			return false;
		}
		
		// 取出本地端買斷授權
		final Cursor cur = getLicense();
		// A null cursor, such as when the provider cannot be reached, means no license.
		if (cur != null) { // 有授權檔
			try {
				while(cur.moveToNext()){
					// Column indexes follow the projection order in getLicense: data at 0, sign at
					// 1.
					final byte[] data = cur.getBlob(0);
					final byte[] sign = cur.getBlob(1);
					
					if (isLicenseValid(data, sign, purchaseId)) {
						return true;
					}
				}
			} finally {
				cur.close();
			}
		}
		
		return false;
	}
	
	/**
	 * The signature is checked on the raw bytes before parsing, so unsigned XML never reaches the
	 * parser.
	 */
	private boolean isLicenseValid(final byte[] data, final byte[] sign, final String purchaseId) {
		// 驗證是否正確簽章
		if (LicenseTool.verifyLicenseSignature(sign, data)) {
			// 分析License
			final License lic = LicenseTool.parseLicense(data);
			if (lic != null) {
				
				final String pakId = ctx.getPackageName();
				
				PackageInfo pi;
				try {
					// Only versionCode is needed from this lookup; failing to find the app's own
					// package counts as invalid.
					pi = ctx.getPackageManager().getPackageInfo(pakId, PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
				
				// Each of these is a separate provider query made for every candidate row; when
				// the provider returns nothing they fall back to an empty string or "0".
				final String userId = ClientUtils.getUserId(ctx);
				final String IMEI = ClientUtils.getIMEI(ctx);
				final String ICCID = ClientUtils.getICCID(ctx);
				
				if (lic.isAppSelfPurchaseValid(pakId, userId, IMEI, ICCID, pi.versionCode, purchaseId)) {	
					return true;
				}
			}
			
		}
		
		return false;
	}

	private Cursor getLicense() {		
		final Uri uri = Uri.parse("content://net.smart.appstore.client.provider.SdkProvider/" + "AppSelfPurchaseLicense");		
		// The selection is null, so how the package name and fixed string in selectionArgs are
		// used is up to the provider.
		return ctx.getContentResolver().query(uri, new String[]{"data", "sign"}, null, new String[]{ctx.getPackageName(), "2.3.0"}, null);
	}
	
	private void startClient(final Context ctx, final String purchaseId) {
		final Intent intent = new Intent("net.smart.appstore.client.action.APP_SELF_PURCHASE");
		
		// Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// The client receives the same fixed string sent in provider queries, the caller's package
		// and the purchase id.
		intent.putExtra("SdkVer", "2.3.0");
		intent.putExtra("PkgId", ctx.getPackageName());
		intent.putExtra("PurchaseId", purchaseId);
		
		ctx.startActivity(intent);
	}
	
}
