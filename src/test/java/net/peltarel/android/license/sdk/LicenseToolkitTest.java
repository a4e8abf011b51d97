/*
 * Runs LicenseToolkit's entry points for activities, services and widgets against three client
 * states: none installed, an old one, and a current one set up through SdkProvider.install.
 * Activity checks compare the AlertDialog message with the messages bundle. Service and widget
 * checks read return codes, posted notifications and started intents. A test DeviceInfo provider
 * feeds name and value rows to getDeviceInfo.
 */
package net.peltarel.android.license.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import net.smart.appstore.client.provider.SdkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ResourceBundle;

@RunWith(RobolectricTestRunner.class)
public class LicenseToolkitTest {

	private static final String ACTION_LICENSE_MANAGER = "net.smart.appstore.client.LICENSE";

	/**
	 * A bare service, enough to serve as the Context of acquireClientAndLicenseForService.
	 */
	public static class PlainService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/** The store client's DeviceInfo provider, with a row for each name. */
	public static class DeviceInfoProvider extends SdkProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Uses the requested projection for the column names and puts the name in column 0 and
			// the value in column 1, the order DeviceInfo.getInstance reads.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "UserId", "u1" });
			cursor.addRow(new Object[] { "IMEI", "imei1" });
			cursor.addRow(new Object[] { "ICCID", "iccid1" });
			return cursor;
		}
	}

	/**
	 * Captures the PendingIntent that bindAction attaches, so the test can read its saved intent.
	 */
	private static class RecordingViews extends RemoteViews {
		PendingIntent clickIntent;

		RecordingViews(String packageName) {
			super(packageName, android.R.layout.simple_list_item_1);
		}

		@Override
		public void setOnClickPendingIntent(int viewId, PendingIntent pendingIntent) {
			clickIntent = pendingIntent;
		}
	}

	private final Application application = RuntimeEnvironment.getApplication();
	private final ResourceBundle messages = ResourceFactory.getResourceBundle();

	private String shownMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private String nextStartedAction() {
		return shadowOf(application).getNextStartedActivity().getAction();
	}

	@Test
	public void activityWithoutClientShowsNotFoundDialogWhoseExitCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// In BLOCK_MODE without a client, the call returns false and shows the block-mode
		// not-found dialog; its negative button finishes the activity once the looper runs.
		assertFalse(LicenseToolkit.acquireClientAndLicense(activity, LicenseToolkit.BLOCK_MODE));
		assertEquals(messages.getString("FET_ERR_STORE_CLIENT_NOT_FOUND_BLOCKMODE"), shownMessage());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void activityWithOldClientAsksForUpdate() {
		// Version 159 gives the update-required dialog, while 160 in the next test gets past the
		// version check.
		SdkProvider.install(159);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		assertFalse(LicenseToolkit.acquireClientAndLicense(activity, LicenseToolkit.BLOCK_MODE));
		assertEquals(messages.getString("FET_ERR_STORE_CLIENT_UPDATE_REQUIRED_BLOCKMODE"), shownMessage());
	}

	@Test
	public void activityWithClientStartsLicenceManagerThenAsksForAuthorisation() {
		SdkProvider.install(160);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The first call with a current client starts the licence manager with this package as its
		// extra and shows no dialog; the second call, still without a licence, asks for
		// authorisation instead.
		assertFalse(LicenseToolkit.acquireClientAndLicense(activity, LicenseToolkit.BLOCK_MODE));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ACTION_LICENSE_MANAGER, started.getAction());
		assertEquals(application.getPackageName(), started.getStringExtra("package"));
		assertNull(ShadowDialog.getLatestDialog());

		assertFalse(LicenseToolkit.acquireClientAndLicense(activity, LicenseToolkit.BLOCK_MODE));
		assertEquals(messages.getString("FET_AQUIRE_AUTHORIZATION_CONTENT"), shownMessage());
	}

	@Test
	public void serviceStatusFollowsTheClient() {
		Service service = Robolectric.buildService(PlainService.class).create().get();
		// The service path returns a status code instead of showing a dialog. doAction then posts
		// a notification when no client is installed, and starts the licence manager when the
		// licence is invalid.
		assertEquals(LicenseToolkit.CLIENT_NOT_INSTALL, LicenseToolkit.acquireClientAndLicenseForService(service));
		LicenseToolkit.doAction(service);
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(2147482647));

		SdkProvider.install(150);
		// Version 150 is below what the toolkit accepts, so the status is CLIENT_MUST_UPDATE.
		assertEquals(LicenseToolkit.CLIENT_MUST_UPDATE, LicenseToolkit.acquireClientAndLicenseForService(service));

		SdkProvider.install(160);
		assertEquals(LicenseToolkit.LICENSE_INVALID, LicenseToolkit.acquireClientAndLicenseForService(service));
		LicenseToolkit.doAction(service);
		assertEquals(ACTION_LICENSE_MANAGER, nextStartedAction());
	}

	@Test
	public void widgetEntriesRefuseAnActivityAndBindTheClientDownload() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			// The widget entry throws UnsupportedOperationException for an Activity context, and
			// returns CLIENT_NOT_INSTALL for the application context.
			LicenseToolkit.acquireClientAndLicenseForWidget(activity);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		assertEquals(LicenseToolkit.CLIENT_NOT_INSTALL, LicenseToolkit.acquireClientAndLicenseForWidget(application));

		RecordingViews views = new RecordingViews(application.getPackageName());
		// bindAction gives the view a click intent with ACTION_VIEW, which carries the callback
		// string as WidgetActionCallback.
		LicenseToolkit.bindAction(application, views, android.R.id.text1, "callback");
		Intent bound = shadowOf(views.clickIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, bound.getAction());
		assertEquals("callback", bound.getStringExtra("WidgetActionCallback"));
	}

	@Test
	public void clientTitleAndDeviceInfo() {
		assertEquals(messages.getString("Client.label"), LicenseToolkit.getClientAppTitle(application));

		// Registers the test provider under the DeviceInfo authority that getDeviceInfo queries,
		// so each row maps to its getter.
		Robolectric.setupContentProvider(DeviceInfoProvider.class,
				"net.peltarel.android.appstore.client.provider.DeviceInfo");
		DeviceInfo info = LicenseToolkit.getDeviceInfo(application);
		assertEquals("u1", info.getUserId());
		assertEquals("imei1", info.getImei());
		assertEquals("iccid1", info.getIccid());
	}
}
