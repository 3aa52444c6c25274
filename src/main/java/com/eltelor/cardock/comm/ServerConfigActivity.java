package com.eltelor.cardock.comm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.eltelor.cardock.R;
import com.eltelor.settingbase.SettingBase;

/**
 * Live-message settings: how often messages are fetched, automatic speech and the region sent
 * to the server, kept in the shared SettingBase preferences that the service and APIInterface
 * read.
 */
public class ServerConfigActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource, so the screen reads and writes the
		// SettingBase file rather than the default preferences.
		getPreferenceManager().setSharedPreferencesName(SettingBase.class.getName());
		addPreferencesFromResource(R.xml.bd_settings);
	}
}
