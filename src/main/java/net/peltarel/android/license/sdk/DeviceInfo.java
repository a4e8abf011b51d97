package net.peltarel.android.license.sdk;

import android.database.Cursor;

/**
 * The device's user id, IMEI and ICCID as the store client reports them in name and value rows.
 */
public final class DeviceInfo {

	private String userId;
	private String imei;
	private String iccid;

	private DeviceInfo() {
	}

	/**
	 * Reads every row and closes the cursor. Returns null for a null cursor; names it does not know
	 * are skipped, and a missing name leaves its value null.
	 */
	static DeviceInfo getInstance(final Cursor cur) {
		if (cur == null) {
			return null;
		}

		final DeviceInfo info = new DeviceInfo();
		try {
			while (cur.moveToNext()) {
				final String name = cur.getString(0);
				final String value = cur.getString(1);
				if ("UserId".equals(name)) {
					info.userId = value;
				} else if ("IMEI".equals(name)) {
					info.imei = value;
				} else if ("ICCID".equals(name)) {
					info.iccid = value;
				}
			}
		} finally {
			cur.close();
		}
		return info;
	}

	public String getUserId() {
		return userId;
	}

	public String getImei() {
		return imei;
	}

	public String getIccid() {
		return iccid;
	}
}
