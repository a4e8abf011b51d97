/*
 * Loads the license SDK's messages resource bundle for the JVM's default locale.
 */
package net.peltarel.android.license.sdk;

import java.util.ResourceBundle;

final class ResourceFactory {

	private ResourceFactory() {
	}

	static ResourceBundle getResourceBundle() {
		return ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages");
	}
}
