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
		// Flag 1 is ENABLE_CAR_MODE_GO_CAR_HOME. The activity then finishes without showing
		// anything.
		mgr.enableCarMode(1);
		finish();
	}
}
