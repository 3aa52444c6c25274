package com.eltelor.cardock;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;

public class EnterCarModeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiModeManager mgr = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		// After enabling car mode the activity finishes without showing anything.
		mgr.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
		finish();
	}
}
