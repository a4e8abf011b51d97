package net.peltarel.android.license.sdk;

/**
 * The store client app is not installed.
 */
public class StoreClientNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
}
