package net.peltarel.android.license.sdk;

/**
 * No license of this app is present, signed and valid on this device.
 */
public class InvalidLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(final String message) {
		super(message);
	}
}
