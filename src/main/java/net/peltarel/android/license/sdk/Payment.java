/*
 * Collects products for one purchase and hands them to the app store client through an intent.
 * getInstance checks client support and non-blank arguments. The add methods fill an
 * insertion-ordered set, locking on that set. requestPurchase copies a snapshot of the set into
 * parallel extras and starts the client activity.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.LinkedHashSet;

final class Payment implements Serializable {
	private static final long serialVersionUID = 2462911646689358208L;

	public static final int RETURN_FORWARD_TO_PURCHASE = 1;

	public static final int RETURN_NO_CLIENT = 2;

	public static final int RETURN_UNSUPPORTED = 3;

	private Activity act;

	private String paymentId;

	private String storeName;

	private String dMd5;

	/**
	 * Insertion-ordered set; Product equality is by id, so a second product with an existing id is
	 * not added.
	 */
	private LinkedHashSet<Product> products;

	private Payment(Activity act, String storeName, String paymentId, String dMd5) {
		this.act = act;
		this.paymentId = paymentId;
		this.storeName = storeName;
		this.dMd5 = dMd5;
		this.products = new LinkedHashSet<Product>();
	}

	public static Payment getInstance(Activity act, String storeName,
			String paymentId, String dMd5) throws UnsupportedException {
		if (!ClientUtils.isSupport(11, act)) {
			throw new UnsupportedException(11);
		}

		if (act == null) {
			throw new IllegalArgumentException("Activity is null.");
		} else if (Utils.isBlankString(storeName)) {
			throw new IllegalArgumentException("StoreName is blank.");
		} else if (Utils.isBlankString(paymentId)) {
			throw new IllegalArgumentException("PaymentId is blank.");
		} else if (Utils.isBlankString(dMd5)) {
			throw new IllegalArgumentException("dMd5 is blank.");
		}

		return new Payment(act, storeName, paymentId, dMd5);
	}

	/**
	 * Returns 1 when the product was new, 0 when it is null or its id is already present.
	 */
	public int addProduct(Product p) {
		int result = 0;
		if (p != null)

			synchronized (this.products) {
				if (this.products.add(p))
					result++;
			}
		return result;
	}

	/**
	 * Returns how many of the array's products were newly added; repeats within the array, or of
	 * ids added earlier, count 0.
	 */
	public int addProducts(Product[] ps) {
		if ((ps == null) || (ps.length == 0))
			return 0;

		int size = ps.length;
		int result = 0;
		synchronized (this.products) {
			for (int i = 0; i < size; i++)
				if (this.products.add(ps[i]))
					result++;
		}
		return result;
	}

	/**
	 * Returns RETURN_NO_CLIENT or RETURN_UNSUPPORTED before touching the set, -1 when no product
	 * was added, and RETURN_FORWARD_TO_PURCHASE after starting the client.
	 */
	public int requestPurchase() {
		if (!ClientUtils.isClientInstalled(this.act)) {
			return RETURN_NO_CLIENT;
		}

		if (!ClientUtils.isSupport(10, this.act)) {
			return RETURN_UNSUPPORTED;
		}

		int size;
		Product[] productA;
		synchronized (this.products) {
			if ((size = this.products.size()) == 0) {
				return -1;
			}

			// The set is copied under its lock, so the arrays below come from a stable snapshot
			// while other threads may keep adding.
			productA = this.products
					.toArray(new Product[size]);
		}
		// Four parallel arrays: index i of each holds the same product, in insertion order, so the
		// client can pair them up.
		String[] pid = new String[size];
		String[] pname = new String[size];
		String[] pqty = new String[size];
		String[] pdesc = new String[size];
		for (int i = 0; i < size; i++) {
			Product p = productA[i];
			pid[i] = p.getId();
			pname[i] = p.getName();
			pqty[i] = p.getQuantity();
			pdesc[i] = p.getDescription();
		}

		Intent intent = new Intent(
				"net.smart.appstore.client.action.SERVER_PROD_PURCHASE");
		intent.putExtra("sdkVer", "2.3.0");
		intent.putExtra("pkgId", this.act.getPackageName());
		intent.putExtra("paymentId", this.paymentId);
		intent.putExtra("storeName", this.storeName);
		intent.putExtra("dMd5", this.dMd5);
		intent.putExtra("pid", pid);
		intent.putExtra("pname", pname);
		intent.putExtra("pqty", pqty);
		intent.putExtra("pdesc", pdesc);

		this.act.startActivity(intent);
		return RETURN_FORWARD_TO_PURCHASE;
	}

	public Product[] getProducts() {
		return this.products.toArray(new Product[this.products
				.size()]);
	}

	public int getProductSize() {
		return this.products.size();
	}

	public String getStoreName() {
		return this.storeName;
	}

	public String getPaymentId() {
		return this.paymentId;
	}

	public String getdMd5() {
		return this.dMd5;
	}
}
