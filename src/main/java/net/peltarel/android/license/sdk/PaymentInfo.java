/*
 * Loads this app's payment record from the app store client's PackagePayment provider and decides
 * whether the user should be told to pay. createInstance reads the app's version code and a
 * first-time marker, queries the provider, and builds an instance only from a single 14-column
 * row. The marker lives in shared preferences and is paired with a static flag. Together they make
 * the value sent differ between the very first call, the first call of each later process, and the
 * calls after it.
 */
package net.peltarel.android.license.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

final class PaymentInfo {

	private static final String SP_PAYMENTINFO_FIRST_TIME = "payment_info_first_time";

	private static final Uri PKG_PAYMENT_CONTENT_URI = Uri
			.parse("content://net.peltarel.android.appstore.client.provider.PackagePayment/PackagePayment");

	/**
	 * Static, so it is set again in each new process; once cleared, the value "2" can no longer be
	 * sent in this process.
	 */
	private static Object memoryFlag = SP_PAYMENTINFO_FIRST_TIME;

	private String vlogId;
	private String pkgid;

	private String pkgtitle;
	private String iconurl;
	private String provider;
	private String rank;
	private String price;
	private String currency;
	private String pricetype;

	private String myPriceType;
	private String myPrice;

	private int myVersion;
	private int version;
	private int paystatus;
	private String monthlyEnddate;

	/**
	 * Columns are read by position, so the provider's column order must match these setters
	 * exactly; the cursor is closed here, not by the caller.
	 */
	private PaymentInfo(Cursor cur, int myVersion) {
		// cur是否为null，由调用者自行判断
		cur.moveToFirst();
		int i = 0;
		this.setPkgid(cur.getString(i++));
		this.setPkgtitle(cur.getString(i++));
		this.setIconurl(cur.getString(i++));
		this.setProvider(cur.getString(i++));
		this.setRank(cur.getString(i++));
		this.setPrice(cur.getString(i++));
		this.setCurrency(cur.getString(i++));
		this.setPricetype(cur.getString(i++));
		this.setVersion(cur.getInt(i++));
		this.setMyPriceType(cur.getString(i++));
		this.setPaystatus(cur.getInt(i++));
		this.setMonthlyEnddate(cur.getString(i++));
		this.setMyPrice(cur.getString(i++));
		this.setVlogId(cur.getString(i++));
		this.setMyVersion(myVersion);
		try {
			cur.close();
		} catch (Exception e) {
			// not care
		}
	}

	final static PaymentInfo createInstance(Context ctx) throws PackageManager.NameNotFoundException {
		String packageName = ctx.getPackageName();

		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(packageName,
				PackageManager.GET_ACTIVITIES);
		int myVer = pi.versionCode;

		SharedPreferences sp = ctx.getSharedPreferences("aquire_license",
				Context.MODE_PRIVATE);
		// Marker trace: a marker that was never stored gives "1"; after a successful first query,
		// "0" is stored; the first call in a later process then sends "2", and later calls send
		// "0".
		String ftime = sp.getString(SP_PAYMENTINFO_FIRST_TIME, "1");
		if (memoryFlag != null && "0".equals(ftime)) {
			ftime = "2";
			memoryFlag = null;
		}

		ContentResolver cr = ctx.getContentResolver();
		String dolog = "y";
		Cursor cur = cr
				.query(PKG_PAYMENT_CONTENT_URI,
						null,
						"packageName=? and version=? and log=?", new String[] {
								packageName, myVer + "", dolog, ftime,
								"2.3.0" }, null);
		// Any other shape, including a null cursor, yields null.
		if (cur != null && cur.getColumnCount() == 14 && cur.getCount() == 1) {
			// The marker becomes "0" only after a first-time query succeeds, so a failed first
			// attempt is retried with "1".
			if ("1".equals(ftime)) {
				memoryFlag = null;
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(SP_PAYMENTINFO_FIRST_TIME, "0");
				editor.commit();
			}
			PaymentInfo info = new PaymentInfo(cur, myVer);
			return info;
		}
		return null;
	}

	final boolean needNotifyPayment() {
		// myType stays 0, so a pricetype of 1 or 2 always gives true, and "0" or any other integer
		// gives false; a null or non-numeric pricetype makes parseInt throw NumberFormatException.
		if (!"0".equals(pricetype)) {
			int t = Integer.parseInt(pricetype);
			int myType = 0;
			if (t == 1 || t == 2) {
				if (myType != t) {
					return true;
				}
				if (paystatus != 1 && paystatus != 2) {
					return true;
				}
			}
		}
		return false;
	}

	String getVlogId() {
		return vlogId;
	}

	void setVlogId(String vlogId) {
		this.vlogId = vlogId;
	}

	String getPkgid() {
		return pkgid;
	}

	void setPkgid(String pkgid) {
		this.pkgid = pkgid;
	}

	String getPkgtitle() {
		return pkgtitle;
	}

	void setPkgtitle(String pkgtitle) {
		this.pkgtitle = pkgtitle;
	}

	String getIconurl() {
		return iconurl;
	}

	void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	String getProvider() {
		return provider;
	}

	void setProvider(String provider) {
		this.provider = provider;
	}

	String getRank() {
		return rank;
	}

	void setRank(String rank) {
		this.rank = rank;
	}

	String getPrice() {
		return price;
	}

	void setPrice(String price) {
		this.price = price;
	}

	String getCurrency() {
		return currency;
	}

	void setCurrency(String currency) {
		this.currency = currency;
	}

	String getPricetype() {
		return pricetype;
	}

	void setPricetype(String pricetype) {
		this.pricetype = pricetype;
	}

	String getMyPriceType() {
		return myPriceType;
	}

	void setMyPriceType(String myPriceType) {
		this.myPriceType = myPriceType;
	}

	String getMyPrice() {
		return myPrice;
	}

	void setMyPrice(String myPrice) {
		this.myPrice = myPrice;
	}

	void setMyVersion(int myVersion) {
		this.myVersion = myVersion;
	}

	int getMyVersion() {
		return myVersion;
	}

	void setVersion(int version) {
		this.version = version;
	}

	int getVersion() {
		return version;
	}

	void setPaystatus(int paystatus) {
		this.paystatus = paystatus;
	}

	int getPaystatus() {
		return paystatus;
	}

	void setMonthlyEnddate(String monthlyEnddate) {
		this.monthlyEnddate = monthlyEnddate;
	}

	String getMonthlyEnddate() {
		return monthlyEnddate;
	}

}
