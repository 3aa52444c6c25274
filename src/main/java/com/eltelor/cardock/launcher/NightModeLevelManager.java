/*
 * Translates between the three-step level of a ToggleLevelButton and the UiModeManager night mode.
 * getLevel maps the system mode to a level: night yes gives 2, night no gives 1, and anything
 * else, including auto, gives 0. onLevelChanged maps a level back to a mode, applies it with
 * setNightMode, and then passes the applied mode to each entry in mListeners.
 */
package com.eltelor.cardock.launcher;

import android.app.UiModeManager;
import android.content.Context;

import com.eltelor.cardock.widget.ToggleLevelButton;

import java.util.ArrayList;
import java.util.List;

/**
 * System 'Day/Night' Mode manager backed by <code>UiModeManager</code>.
 */
public class NightModeLevelManager implements ToggleLevelButton.OnLevelChangeListener {

	private static final String TAG = "NightModeLevelManager";
	private final Context mContext;
	private final UiModeManager mUiModeManager;
	private static final int LEVEL_MODE_NIGHT_AUTO = 0;
	private static final int LEVEL_MODE_NIGHT_NO = 1;
	private static final int LEVEL_MODE_NIGHT_YES = 2;

	private final List<OnNightModeChangeListener> mListeners = new ArrayList<OnNightModeChangeListener>();

	public interface OnNightModeChangeListener {
		void onNightModeChange(int mode);
	}

	public NightModeLevelManager(Context context) {
		mContext = context;
		// onLevelChanged checks this service reference for null before using it.
		mUiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
	}

	/**
	 * Currently does nothing.
	 */
	public void clear() {
	}

	public int getLevel() {
			switch (mUiModeManager.getNightMode()) {
			case UiModeManager.MODE_NIGHT_YES:
				return LEVEL_MODE_NIGHT_YES;
			case UiModeManager.MODE_NIGHT_NO:
				return LEVEL_MODE_NIGHT_NO;
			default:
				return LEVEL_MODE_NIGHT_AUTO;
			}
		}

	@Override
	public void onLevelChanged(ToggleLevelButton button, int level, boolean on) {
		// Only the "on" half of a change is acted on. A call with on false changes nothing and
		// notifies no one.
		if (mUiModeManager != null && on) {
			int mode = LEVEL_MODE_NIGHT_AUTO;
			switch (level) {
			case LEVEL_MODE_NIGHT_YES:
				mode = UiModeManager.MODE_NIGHT_YES;
				mUiModeManager.setNightMode(mode); // now, change it
				break;
			case LEVEL_MODE_NIGHT_NO:
				mode = UiModeManager.MODE_NIGHT_NO;
				mUiModeManager.setNightMode(mode);
				break;
			// Any level outside 0 to 2 is treated as auto; for example, level 5 sets
			// MODE_NIGHT_AUTO.
			case LEVEL_MODE_NIGHT_AUTO:
			default:
				mode = UiModeManager.MODE_NIGHT_AUTO;
				mUiModeManager.setNightMode(mode);
				break;
			}

			// Listeners receive the UiModeManager constant that was set, not the button level.
			for (OnNightModeChangeListener l : mListeners) {
				l.onNightModeChange(mode);
			}

		}
	}

	/**
	 * Listener registration is currently disabled; this is a no-op.
	 */
	public void setOnNightModeChangeListener(OnNightModeChangeListener listener) {
	}

	/**
	 * Listener registration is currently disabled; this is a no-op.
	 */
	public void removeOnNightModeChangeListener(OnNightModeChangeListener listener) {
	}
}
