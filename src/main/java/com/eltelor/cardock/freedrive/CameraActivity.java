package com.eltelor.cardock.freedrive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.eltelor.cardock.launcher.RecordAction;

/**
 * Camera shortcut: opens the video recorder when it is installed, else the still camera, and
 * finishes.
 */
public class CameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		if (RecordAction.figureoutIfVideoRecordingAvailable(this)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName(RecordAction.VideoPkg, RecordAction.VideoClass));
		} else {
			intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		}
		startActivity(intent);
		// This finishes right after starting the camera, so the shortcut leaves no screen of its
		// own in the back stack.
		finish();
	}
}
