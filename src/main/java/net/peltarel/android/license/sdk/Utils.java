package net.peltarel.android.license.sdk;

final class Utils {

	private Utils() {
	}

	/**
	 * True for null, empty or white space only.
	 */
	static boolean isBlankString(final String s) {
		return s == null || s.trim().length() == 0;
	}
}
