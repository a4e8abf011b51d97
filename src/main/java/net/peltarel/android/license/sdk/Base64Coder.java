package net.peltarel.android.license.sdk;

import android.util.Base64;

final class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * Decodes standard Base64 text; invalid input throws IllegalArgumentException.
	 */
	static byte[] decode(final char[] in) {
		return Base64.decode(new String(in), Base64.DEFAULT);
	}
}
