package com.eltelor.cardock;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The helper screen shown once after the splash; a tap on it enters car mode, as every later
 * launch of CarDockActivity does at once.
 */
public class StarterHelperActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helper);

		// The listener sits on the content frame, so a tap anywhere on the helper layout counts.
		findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
				uiModeManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
				// Finishing means Back does not return to the helper.
				finish();
			}
		});
	}
}
