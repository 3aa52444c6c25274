/*
 * Implements the "place" launcher action, which starts a fixed places activity inside a maps
 * package. available returns true only when that component resolves. onAction resolves it again
 * before starting it, and only logs when it does not resolve. The action builds no view and
 * ignores long clicks.
 */
package com.eltelor.cardock.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;

public class PlaceAction implements ActionManager.Action {

	public static final String ACTION_TOKEN = "place";
	public static final String PlacePackage  = "com.google.android.apps.maps";
	public static final String PlaceActivity = "com.google.android.maps.PlacesActivity";

	private CarHome mCarHome;

	public PlaceAction(CarHome carHome){
		mCarHome = carHome;
	}
	
	@Override
    public boolean available(){
		// Checks only whether the explicit component exists; the intent is never started.
		Intent maplower = new Intent(Intent.ACTION_VIEW);
        maplower.setComponent(new ComponentName(PlacePackage, PlaceActivity));

		ResolveInfo resolveInfolower = mCarHome.getPackageManager().resolveActivity(maplower, 0);

		if(resolveInfolower != null) {
			return true;
		} else {
			return false;
		}
    }
	
	@Override
	public View createView(ViewGroup parent, ActionInfo inf) {
		return null;
	}

	@Override
	public void onAction(View v) {
        Intent maplower = new Intent(Intent.ACTION_MAIN);
        maplower.addCategory(Intent.CATEGORY_LAUNCHER);
        maplower.setComponent(new ComponentName(PlacePackage, PlaceActivity));

        // Resolved again at click time, so a component removed after available was called is not
        // started.
        ResolveInfo resolveInfolower = mCarHome.getPackageManager().resolveActivity(maplower, 0);

        if(resolveInfolower != null) {
                // The flags start the activity in its own task rather than in the launcher's task.
                maplower.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mCarHome.startActivity(maplower);
        } else {
    		Log.i("PlaceAction", "unknown error");

        }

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
