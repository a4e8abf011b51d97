package com.sylerex.livewallpaper.moonfestival;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.peltarel.android.license.sdk.LicenseToolkit;

/**
 * Lets the user pick the theme; the wallpaper takes the choice when it is next shown.
 */
public class LiveWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LicenseToolkit.acquireClientAndLicense(this, LicenseToolkit.BLOCK_MODE);
		addPreferencesFromResource(R.xml.settings);
	}
}
