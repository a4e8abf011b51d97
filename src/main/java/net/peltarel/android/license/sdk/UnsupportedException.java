package net.peltarel.android.license.sdk;

/**
 * The installed store client does not support a feature, such as
 * {@link ClientUtils#SUPPORT_SERVER_PORDUCT_PURCHASE}.
 */
public class UnsupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedException(final int feature) {
		super("Store client does not support feature " + feature);
	}
}
