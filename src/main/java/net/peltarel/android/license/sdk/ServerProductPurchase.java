/*
 * Public entry point that validates a payment request and starts the app store client's server
 * purchase activity, passing the store name, payment id and dMd5 as extras. Both public methods
 * delegate to one private routine and differ only in showClient.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.content.Intent;

public final class ServerProductPurchase
{
  public static final int RETURN_FORWARD_TO_PURCHASE = 1;
  public static final int RETURN_NO_CLIENT = 2;
  public static final int RETURN_UNSUPPORTED = 3;

  public static final int requestPayment(Activity act, String storeName, String paymentId, String dMd5)
  {
    return _requestClientAndPayment(act, storeName, paymentId, dMd5, false);
  }

  public static final int requestClientAndPayment(Activity act, String storeName, String paymentId, String dMd5)
  {
    return _requestClientAndPayment(act, storeName, paymentId, dMd5, true);
  }

  private static final int _requestClientAndPayment(Activity act, String storeName, String paymentId, String dMd5, boolean showClient)
  {
    int result = 1;
    if (act == null) {
      throw new IllegalArgumentException("Activity is null.");
    }
    if (Utils.isBlankString(storeName)) {
      throw new IllegalArgumentException("StoreName is blank.");
    }
    if (Utils.isBlankString(paymentId)) {
      throw new IllegalArgumentException("PaymentId is blank.");
    }
    if (Utils.isBlankString(dMd5)) {
      throw new IllegalArgumentException("Activity is blank.");
    }
    // PaymentId must be 1 to 64 ASCII letters or digits; for example, "order_1" fails on the
    // underscore.
    if (!paymentId.matches("[0-9a-zA-Z]{1,64}")) {
      throw new IllegalArgumentException("PaymentId(" + paymentId + ") is illegal.");
    }

    // With showClient false, neither client check runs and the intent is always sent; with true,
    // downloadClient is called with false for a missing client or true for an unsupported one, and
    // 2 or 3 is returned.
    if ((!ClientUtils.isClientInstalled(act)) && (showClient)) {
      ClientUtils.downloadClient(act, false);
      return 2;
    }
    if ((!ClientUtils.isSupport(10, act)) && (showClient)) {
      ClientUtils.downloadClient(act, true);
      return 3;
    }
    Intent intent = new Intent("net.smart.appstore.client.action.SERVER_PROD_PURCHASE");
    intent.putExtra("sdkVer", "2.3.0");
    intent.putExtra("pkgId", act.getPackageName());
    intent.putExtra("paymentId", paymentId);
    intent.putExtra("storeName", storeName);
    intent.putExtra("dMd5", dMd5);

    act.startActivity(intent);
    
    return result;
  }
}
