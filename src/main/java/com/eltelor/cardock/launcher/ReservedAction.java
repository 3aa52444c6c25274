/*
 * Implements the "reserved" launcher action: a click opens HUDActivity, and the action builds no
 * view, ignores long clicks, and has no resume or unbind work.
 */
package com.eltelor.cardock.launcher;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.info.HUDActivity;

public class ReservedAction implements ActionManager.Action {

	public static final String ACTION_TOKEN = "reserved";

	private CarHome mCarHome;

	public ReservedAction(CarHome carHome){
		mCarHome = carHome;
	}

	public boolean available() {
		return true;
	}
	
	@Override
	public View createView(ViewGroup parent, ActionInfo inf) {
		return null;
	}

	@Override
	public void onAction(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// setClass makes the intent explicit, so the ACTION_VIEW action does not decide which
		// activity opens.
		intent.setClass(mCarHome, HUDActivity.class);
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

}
