/*
 * Implements the "videorecord" launcher action for a separate recorder activity. The constructor
 * checks whether that activity resolves and stores the answer in a static flag. Only when the
 * recorder is present does the constructor subscribe to the application's VideoModeLevelManager,
 * and only then does createView build a ToggleLevelButton. The manager's mode changes are written
 * into the last button's level. A click starts the recorder activity when it is present, or the
 * platform video camera intent otherwise.
 */
package com.eltelor.cardock.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.R;
import com.eltelor.cardock.widget.ToggleLevelButton;

// toggle button for the in-car video recorder
public class RecordAction implements ActionManager.Action, VideoModeLevelManager.OnVideoModeChangeListener
{
	private static final String TAG = "RecordAction";
	public static final String ACTION_TOKEN = "videorecord";
	public final static String IntentStop =  "eltelor.media.action.STOP_VIDEO_RECORDING";
	public final static String IntentStartForeground =  "eltelor.media.action.START_VIDEO_FOREGROUND";
	public final static String IntentStartBackground =  "eltelor.media.action.START_VIDEO_BACKGROUND";

	private CarHome mCarHome;

	public final static String IntentBroadcastRecordingCommandStop =  "com.eltelor.media.stopbroadcast";
	public static final String VideoPkg   = "com.eltelor.media";
	public static final String VideoClass = "com.eltelor.media.VideoRecordingActivity";
	/**
	 * Static, so isVideoRecordingAvailable can read it without an instance. It holds the result of
	 * the most recent constructor and stays false until a RecordAction is built.
	 */
	private static boolean videoRecordingAvailable = false;
	private CarHomeApplication mApp;
	/**
	 * The last button created by createView; onVideoModeChange updates only this one.
	 */
	ToggleLevelButton button;
	private LayoutInflater mInflater;
	private VideoModeLevelManager mVideoModeLevelManager;

	public static boolean isVideoRecordingAvailable(){
		return videoRecordingAvailable;
	}


	@Override
	public boolean available() {
		return true;
	}

	/**
	 * Performs the same lookup as the constructor, but only returns the answer and leaves
	 * videoRecordingAvailable unchanged.
	 */
	public static boolean figureoutIfVideoRecordingAvailable(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setComponent(new ComponentName(VideoPkg, VideoClass));

		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);

		if (resolveInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	public RecordAction(CarHome carHome){
		mCarHome = carHome;
		mInflater = (LayoutInflater)carHome.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mApp = (CarHomeApplication)carHome.getApplication();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setComponent(new ComponentName(VideoPkg, VideoClass));

		ResolveInfo resolveInfo = mCarHome.getPackageManager().resolveActivity(intent, 0);

		if (resolveInfo == null) {
			videoRecordingAvailable = false;
		} else {
			//found
			videoRecordingAvailable = true;
		}
		
		// Without the recorder, mVideoModeLevelManager stays null, and createView returns before
		// reaching it in that case.
		if(videoRecordingAvailable){
			mVideoModeLevelManager = mApp.getVideoModeLevelManager();
			mVideoModeLevelManager.setOnVideoModeChangeListener(this);
		}
	}


	@Override
	public View createView(ViewGroup parent, ActionInfo actionInfo) {
		// Returns null when the recorder is missing, so no button is built for this action.
		if(!videoRecordingAvailable){
			return null;
		}
		
		button = (ToggleLevelButton) mInflater.inflate(CarHome.getThemeVideoButton(), parent, false);
		button.setPassiveToggle(true);
		button.setTag(actionInfo);

		// The initial level is the manager's stored state: 0 for paused, 1 for recording.
		button.setLevel(mVideoModeLevelManager.getLevel());

		button.setText(mCarHome.getResources().getString(R.string.app_label_carvideo));

		// Outside car mode the button keeps click handling but drops focus. Its text is drawn at
		// alpha 32 of 255.
		if (!mCarHome.isCarModeEnabled()) {
			// graphics can only be touch-clicked in car mode
			button.setClickable(true);
			button.setFocusable(false);
			button.setFocusableInTouchMode(false);

			button.setTextColor(button.getTextColors().withAlpha(32));// not totally unusable
		}

		// Clicks and long clicks are handed to CarHome, which implements both listener interfaces;
		// no level-change listener is set on this button.
		button.setOnClickListener(mCarHome);
		button.setOnLongClickListener(mCarHome);

		mCarHome.tintButton(button);
		return button;
	}

	@Override
	public void onAction(View v) {
		if(!videoRecordingAvailable){
			// With no recorder installed, the platform video camera action is sent instead of the
			// recorder intent.
			Intent videoCamera = new Intent();
			videoCamera.setAction(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
		    mCarHome.startActivity(videoCamera);
		}else{
			changeVideoStatus();
		}
	}

	/**
	 * Starts the recorder activity with ACTION_VIEW. The button level is not changed here; it
	 * changes only through onVideoModeChange.
	 */
	public void changeVideoStatus(){
		 Intent intent = new Intent(Intent.ACTION_VIEW);
	     intent.setComponent(new ComponentName(VideoPkg, VideoClass));
	     mCarHome.startActivity(intent);
	}

	@Override
	public boolean onLongClickAction(View v) {
		return false;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void unbind() {
	}


	@Override
	public void onVideoModeChange(int mode) {
		try{
			// Receives 0 for paused or 1 for recording from the manager and shows it as the button
			// level. Any exception is printed and otherwise ignored.
			button.setLevel(mode);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	

	
}
