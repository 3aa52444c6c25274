/*
 * Button action under token "lecarfriends". A click starts BlogActivity with the extra FreeDrive
 * set to "1", first turning on temporary track recording if no track is being recorded. A long
 * click opens TrackConfigActivity. createView returns null, so ActionManager builds the default
 * button.
 */
package com.eltelor.cardock.launcher;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.comm.BlogActivity;
import com.eltelor.cardock.comm.TrackConfigActivity;

/**
 * eltelor friends 操作
 *
 */
public class EltelorFriendsAction implements ActionManager.Action {

	public static final String ACTION_TOKEN = "lecarfriends";

	private CarHome mCarHome;

	@Override
	public boolean available(){
		return true;
	}
	
	public EltelorFriendsAction(CarHome carHome) {
		mCarHome = carHome;
	}

	@Override
	public void onAction(View view) {
		// Only when nothing is recording, so an existing recording is left as it is.
		if (!mCarHome.isRecordingTrack()) {
			mCarHome.setTemporaryRecordTrack(true);
		}	
		Intent myIntent = new Intent(mCarHome,BlogActivity.class);
		myIntent.putExtra("FreeDrive", "1"); //1 is true
		mCarHome.startActivity(myIntent);	
	}
	
	
	@Override
	public boolean onLongClickAction(View view){
		Intent myIntent = new Intent(mCarHome,TrackConfigActivity.class);
		mCarHome.startActivity(myIntent);
		return true;
	}


	@Override
	public void unbind() {
	}

	@Override
	public View createView(ViewGroup container, ActionInfo info) {
		return null;
	}

	@Override
	public void onResume() {
	}
}
