/*
 * Covers the three purchase paths, AppSelfPurchase, ServerProductPurchase and Payment, on one
 * activity. Without a client they return RETURN_NO_CLIENT, show the install dialog or throw. With
 * a current client set up through SdkProvider.install, they start the client's purchase activity.
 * The tests check the started intent's action and extras as the contract between the SDK and the
 * client.
 */
package net.peltarel.android.license.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import net.smart.appstore.client.provider.SdkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ResourceBundle;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ResourceBundle messages = ResourceFactory.getResourceBundle();

	private String shownMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void appSelfPurchaseWithoutClient() {
		AppSelfPurchase purchase = AppSelfPurchase.getInstance(activity);

		// Both calls report the missing client, and the dialog checked after them carries the
		// install message.
		assertEquals(AppSelfPurchase.RETURN_NO_CLIENT, purchase.requestPurchaseLicense(activity, "1"));
		assertEquals(AppSelfPurchase.RETURN_NO_CLIENT, purchase.requestClientAndPurchaseLicense(activity, "1"));
		assertEquals(messages.getString("AppSelfPurchase.clientNeedInstall"), shownMessage());
	}

	@Test
	public void appSelfPurchaseWithClientForwardsUnpaidPurchase() {
		SdkProvider.install(160);
		AppSelfPurchase purchase = AppSelfPurchase.getInstance(activity);

		// No licence for purchase 1 exists yet, so the request forwards to the client's purchase
		// screen with the SDK version, package and purchase id as extras.
		assertFalse(purchase.hasPurchaseLicense("1"));
		assertEquals(AppSelfPurchase.RETURN_FORWARD_TO_PURCHASE, purchase.requestPurchaseLicense(activity, "1"));
		Intent started = nextStarted();
		assertEquals("net.smart.appstore.client.action.APP_SELF_PURCHASE", started.getAction());
		assertEquals("2.3.0", started.getStringExtra("SdkVer"));
		assertEquals(activity.getPackageName(), started.getStringExtra("PkgId"));
		assertEquals("1", started.getStringExtra("PurchaseId"));
	}

	@Test
	public void serverProductPurchase() {
		try {
			// pay-01 is refused with IllegalArgumentException, while Pay01 below is accepted.
			ServerProductPurchase.requestPayment(activity, "store", "pay-01", "md5");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		assertEquals(ServerProductPurchase.RETURN_NO_CLIENT,
				ServerProductPurchase.requestClientAndPayment(activity, "store", "Pay01", "md5"));
		assertEquals(messages.getString("AppSelfPurchase.clientNeedInstall"), shownMessage());

		// requestPayment forwards here with no client installed; of these calls, only
		// requestClientAndPayment reported the missing client.
		assertEquals(ServerProductPurchase.RETURN_FORWARD_TO_PURCHASE,
				ServerProductPurchase.requestPayment(activity, "store", "Pay01", "md5"));
		Intent started = nextStarted();
		assertEquals("net.smart.appstore.client.action.SERVER_PROD_PURCHASE", started.getAction());
		assertEquals("Pay01", started.getStringExtra("paymentId"));
		assertEquals("store", started.getStringExtra("storeName"));
		assertEquals("md5", started.getStringExtra("dMd5"));
	}

	@Test
	public void paymentNeedsSupportThenSendsItsProducts() throws Exception {
		try {
			// getInstance throws UnsupportedException until a client that supports server product
			// purchase is present.
			Payment.getInstance(activity, "store", "Pay01", "md5");
			fail();
		} catch (UnsupportedException expected) {
		}

		SdkProvider.install(160);
		Payment payment = Payment.getInstance(activity, "store", "Pay01", "md5");
		// requestPurchase returns -1 while no products have been added.
		assertEquals(-1, payment.requestPurchase());

		// addProducts returns 2 for three products because the second product with id a is
		// dropped, and the first one's name and quantity are kept.
		assertEquals(2, payment.addProducts(new Product[] { new Product("a", "Apple", "2"),
				new Product("b", "Bean", "bag", "1"), new Product("a", "Again", "3") }));
		assertEquals(Payment.RETURN_FORWARD_TO_PURCHASE, payment.requestPurchase());
		Intent started = nextStarted();
		assertArrayEquals(new String[] { "a", "b" }, started.getStringArrayExtra("pid"));
		assertArrayEquals(new String[] { "Apple", "Bean" }, started.getStringArrayExtra("pname"));
		assertArrayEquals(new String[] { "2", "1" }, started.getStringArrayExtra("pqty"));
		// The intent carries parallel arrays with one slot per product, in order; a product made
		// without a description gives null.
		assertArrayEquals(new String[] { null, "bag" }, started.getStringArrayExtra("pdesc"));
	}
}
