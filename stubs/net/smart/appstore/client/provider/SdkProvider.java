/*
 * Stand-in for the store client app (net.smart.appstore.client), which these machines do not have:
 * the provider that the licence SDK queries, written from the SDK's calls. It supports every
 * feature, holds no purchase licence and knows no IMEI, ICCID or user id. install() makes the client
 * look installed on the Robolectric device. It is built onto the test class path only, and nothing
 * in it makes a licence valid.
 */
package net.smart.appstore.client.provider;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SdkProvider extends ContentProvider {

	public static final String CLIENT_PACKAGE = "net.smart.appstore.client";
	public static final String AUTHORITY = "net.smart.appstore.client.provider.SdkProvider";

	/**
	 * Installs the client package with this versionCode and registers its provider.
	 */
	public static void install(int versionCode) {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = CLIENT_PACKAGE;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = CLIENT_PACKAGE;
		shadowOf(context.getPackageManager()).installPackage(info);
		Robolectric.setupContentProvider(SdkProvider.class, AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Support/<feature> answers 1 in column 0; AppSelfPurchaseLicense, IMEI, ICCID and UserId
	 * answer no rows.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if ("Support".equals(uri.getPathSegments().get(0))) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "support" });
			cursor.addRow(new Object[] { 1 });
			return cursor;
		}
		return new MatrixCursor(projection != null ? projection : new String[] { "value" });
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
