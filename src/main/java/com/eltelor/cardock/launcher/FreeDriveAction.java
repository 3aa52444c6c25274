/*
 * Action under token "freedrive". Its available returns false, so ActionManager.registerAction
 * never stores it. Its other methods do nothing, returning false or null, and the constructor
 * ignores the CarHome it is given.
 */
package com.eltelor.cardock.launcher;

import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;

/**
 * 尽情骑行按钮
 *
 */
public class FreeDriveAction implements ActionManager.Action {
	public static final String ACTION_TOKEN = "freedrive";

	public FreeDriveAction(CarHome carHome) {
		
	}

	@Override
	public boolean available(){
		return false;
	}
	
	public class FreeDriveRunnable implements Runnable {
		@Override
		public void run() {

		}
	}

	@Override
	public void onAction(View view) {
	}
	
	@Override
	public boolean onLongClickAction(View view){
		return false;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void unbind() {
	}

	@Override
	public View createView(ViewGroup container, ActionInfo info) {
		return null;
	}

}
