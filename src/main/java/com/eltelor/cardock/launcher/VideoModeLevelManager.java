/*
 * Keeps a two-value recording state, 0 for paused and 1 for recording, in step with the recorder's
 * start and stop broadcasts. The constructor registers a receiver for both actions on the given
 * context. Each broadcast goes through handleVideoIntent, which updates level and notifies the
 * listeners only when the value changes. Button presses forwarded via onLevelChanged are passed to
 * the listeners as they are, without changing the stored level.
 */
package com.eltelor.cardock.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.eltelor.cardock.widget.ToggleLevelButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the video recording state from the media service broadcasts and
 * notifies registered listeners.
 */
public class VideoModeLevelManager implements ToggleLevelButton.OnLevelChangeListener {

	private static final String TAG = "VideoModeLevelManager";
	public static final String IntentBroadcastRecordingStart = "com.eltelor.media.videoservicestartcommand";
	public static final String IntentBroadcastRecordingStop = "com.eltelor.media.videoservicestopcommand";

	public static final int LEVEL_MODE_VIDEO_PAUSE = 0;
	public static final int LEVEL_MODE_VIDEO_RECORDING = 1;
	
	private final Context mContext;

	private int level = LEVEL_MODE_VIDEO_PAUSE;
	private final List<OnVideoModeChangeListener> mListeners = new ArrayList<OnVideoModeChangeListener>();

	public interface OnVideoModeChangeListener {
		void onVideoModeChange(int mode);
	}

	public VideoModeLevelManager(Context context) {
		mContext = context;
		
		IntentFilter filter = new IntentFilter();
        filter.addAction(IntentBroadcastRecordingStart);
        filter.addAction(IntentBroadcastRecordingStop);

        // Registration happens in the constructor, so a manager receives broadcasts as soon as it
        // is built. getVideoStatusReceiver returns this same receiver object.
        context.registerReceiver(myVideoStatusReceiver, filter);
	}

	/**
	 * A null intent or an unknown action leaves level unchanged. For example, two start broadcasts
	 * in a row notify listeners only once, on the first.
	 */
	public void handleVideoIntent(Intent intent){
		if(intent != null){
			// Saved so the change check below can compare the old and new values.
			int oldLevel = level;
			
			if(intent.getAction() != null && intent.getAction().equals(IntentBroadcastRecordingStart)){
				level = LEVEL_MODE_VIDEO_RECORDING;
				
			}else if(intent.getAction() != null && intent.getAction().equals(IntentBroadcastRecordingStop)){
				level = LEVEL_MODE_VIDEO_PAUSE;
			}
			
			 if(oldLevel != level){// only notify when the state actually changed
			    for (OnVideoModeChangeListener l : mListeners) {
			    	l.onVideoModeChange(level);
			    }
			 }
		}
		
	}
	
	public BroadcastReceiver getVideoStatusReceiver(){
		return myVideoStatusReceiver;
	}
	
	/**
	 * Field initializers run before the constructor body, so this receiver already exists when the
	 * constructor passes it to registerReceiver.
	 */
	private BroadcastReceiver myVideoStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	handleVideoIntent(intent);
        }
    };

	    
	/**
	 * Currently does nothing.
	 */
	public void clear() {
	}

	public int getLevel() {
		return level;
	}

	@Override
	public void onLevelChanged(ToggleLevelButton button, int level, boolean on) {
		// Unlike handleVideoIntent, this notifies even when the level equals the stored one, and
		// it never stores the level, so getLevel reflects only broadcasts. The on flag is ignored.
		for (OnVideoModeChangeListener l : mListeners) {
	    	l.onVideoModeChange(level);
	    }
	}

	public void setOnVideoModeChangeListener(OnVideoModeChangeListener listener) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		mListeners.add(listener);
	}

	/**
	 * Removes all OnVideoModeChangeListeners registered with this manager.
	 */
	public void removeOnVideoModeChangeListener(OnVideoModeChangeListener listener) {
		mListeners.clear();
	}
}
