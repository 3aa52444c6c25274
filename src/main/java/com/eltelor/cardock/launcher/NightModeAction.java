/*
 * Implements the "nightmode" launcher action as a ToggleLevelButton whose level reflects, and on
 * press changes, the system day/night mode through the application's NightModeLevelManager. The
 * button is inflated from the current theme and wired straight to the manager as its level-change
 * listener, so presses change the mode without going through onAction. The constructor calls the
 * manager's listener registration, and unbind calls its removal.
 */
package com.eltelor.cardock.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.widget.ToggleLevelButton;

import java.util.List;

// create a toggle button
public class NightModeAction implements ActionManager.Action, NightModeLevelManager.OnNightModeChangeListener {

	public static final String ACTION_TOKEN = "nightmode";
	private String mAction;
	private CarHome mCarHome;
	private CarHomeApplication mApp;
	private LayoutInflater mInflater;
	private NightModeLevelManager mDayNightModeManager;

	public NightModeAction(CarHome landScapeCarHome){
		mCarHome = landScapeCarHome;
		mInflater = (LayoutInflater)mCarHome.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mApp = (CarHomeApplication)mCarHome.getApplication();
		// The manager comes from the application object, so every button created here reads and
		// writes through the same instance.
		mDayNightModeManager = mApp.getDayNightModeManager();
		mDayNightModeManager.setOnNightModeChangeListener(this);
	}

	public boolean available(){
		return true;
	}

	@Override
	public View createView(ViewGroup parent, ActionInfo actionInfo) {
		// The layout id comes from CarHome.getThemeNightButton so the button follows the active
		// theme. attachToRoot is false, so adding the button to parent is left to the caller.
		ToggleLevelButton button = (ToggleLevelButton) mInflater.inflate(CarHome.getThemeNightButton(), parent, false);
        button.setTag(actionInfo);
        // Starts at the manager's current level: 0 for auto, 1 for day and 2 for night.
        button.setLevel(mDayNightModeManager.getLevel());
        button.setClickable(true);

        // Outside car mode the button stays clickable but cannot take focus. Its text is redrawn
        // at alpha 32 of 255, about one eighth opacity, so it looks dimmed.
        if (!mCarHome.isCarModeEnabled()) {
        	// Graphics can only be clicked in car mode
            button.setFocusable(false);
            button.setFocusableInTouchMode(false);

            button.setTextColor(button.getTextColors().withAlpha(32));// 不是彻底不能用嘛
        }

        // Level changes on the button go directly to the manager, which applies them to
        // UiModeManager.
        button.setOnLevelChangeListener(mDayNightModeManager);
        mCarHome.tintButton(button);
        return button;
	}

	@Override
	public void onAction(View v) {
	}

	@Override
	public boolean onLongClickAction(View v) {
		// nothing yet
		return false;
	}

	@Override
	public void onNightModeChange(int mode) {
		List<View> list = mCarHome.getActionManager().getViews(mAction);
        if (list != null && list.size() == 0) {
        }

	}

	@Override
	public void onResume() {
	}

	@Override
	public void unbind() {
		mDayNightModeManager.removeOnNightModeChangeListener(this);
	}

}
