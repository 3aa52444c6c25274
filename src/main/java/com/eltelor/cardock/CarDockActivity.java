/*
 * Entry activity that shows a splash and then a helper only on the first launch. It reads a
 * "showed" flag from the SettingBase preferences. If the flag is set, it turns on car mode, asks
 * the system to go to car home, and finishes. Otherwise it stores the flag, shows a full-screen
 * splash, and starts a background thread that waits about three seconds, opens
 * StarterHelperActivity and finishes.
 */
package com.eltelor.cardock;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.eltelor.settingbase.SettingBase;

public class CarDockActivity extends Activity {

	private final static String Pref_showedHelper = "showedHelper";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences mPrefs = getSharedPreferences(SettingBase.class
				.getName(), Context.MODE_PRIVATE);

		boolean showed = mPrefs.getBoolean(Pref_showedHelper, false);

		if (showed) {
			UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
			uiModeManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);

			// Finishing right away means this activity shows no screen of its own once car mode is
			// requested.
			finish();
		} else {
			Editor edit = mPrefs.edit();
			// The flag is committed before the splash appears, so the helper path runs only once
			// even if the splash is left early.
			edit.putBoolean(Pref_showedHelper, true);
			edit.commit();

			// Android requires window features to be requested before setContentView, so this call
			// must come first.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.splash);

			overridePendingTransition(com.weibo.android.R.anim.utils_enteralpha,
					com.weibo.android.R.anim.utils_exitalpha);

			Thread welcomeThread = new Thread() {

				// Counts the milliseconds slept: 30 steps of 100 ms reach the 3000 ms limit.
				int wait = 0;

				@Override
				public void run() {
					try {
						super.run();
						/**
						 * Sleep in small steps for about three seconds
						 */
						while (wait < 3000) {
							sleep(100);
							wait += 100;
						}
					} catch (Exception e) {
						System.out.println("EXc=" + e);
					} finally {
						/**
						 * Called after the splash delay finished
						 */
						// The finally block makes the helper open even if the sleep is
						// interrupted, unless the user has left the splash with back.
						if (!isFinishing()) {
							Intent i = new Intent(CarDockActivity.this,
									StarterHelperActivity.class);
							startActivity(i);
							overridePendingTransition(com.weibo.android.R.anim.utils_enteralpha,
									com.weibo.android.R.anim.utils_exitalpha);
							finish();
						}
					}
				}
			};
			welcomeThread.start();
		}
	}
}
