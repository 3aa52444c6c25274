/*
 * Implements the "navigate" launcher action, which tries up to three navigation targets in a fixed
 * order. It tries the component saved in the SettingBase preferences first, then a hard-coded
 * navigation package, then a hard-coded maps activity. Each target is checked with resolveActivity
 * before it is started. When none resolves, CarHome's handler is sent a message to show a
 * navigation setup hint. A long click opens NavigateSetActivity, where the user picks the app
 * whose names are read here.
 */
package com.eltelor.cardock.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.settings.Settings;
import com.eltelor.settingbase.SettingBase;

public class NavigateAction implements ActionManager.Action  {
	private static final String TAG = "NavigateAction";
	public static final String ACTION_TOKEN = "navigate";

	private CarHome mCarHome;
	private CarHomeApplication mApp;

	public NavigateAction(CarHome carHome){
		mCarHome = carHome;
	}


	@Override
	public boolean available(){
		return true;
	}


	@Override
	public View createView(ViewGroup parent, ActionInfo inf) {
		return null;
	}

	@Override
	public void onAction(View v) {
        // The package key comes from a Settings constant while the class key is a literal. Both
        // must be non-null for the saved choice to be tried.
        SharedPreferences mPrefs = mCarHome.getSharedPreferences(
                SettingBase.class.getName(), Context.MODE_PRIVATE);
        String prefNavPackage = mPrefs.getString(Settings.KEY_NAVIGATION_COMPONENT_PKG, null);
        String prefNavClass = mPrefs.getString("settings.nav.component.class", null);
        if (prefNavPackage != null && prefNavClass != null) {
            Intent navIntent = new Intent(Intent.ACTION_MAIN);
            navIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            navIntent.setComponent(new ComponentName(prefNavPackage, prefNavClass));

            ResolveInfo resolveInfolower = mCarHome.getPackageManager().resolveActivity(navIntent, 0);
            
            // Only a resolved component is started. Otherwise the method logs and falls through to
            // the built-in targets instead of returning.
            if (resolveInfolower != null) {
                navIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mCarHome.startActivity(navIntent);
                return;
            }
            else {
                Log.i(TAG, "No existence nav " + " prefNavPackage " + prefNavPackage + " prefNavClass " + prefNavClass);
            }
        }

        // no usable configured app: try AutoNavi first

        Intent maphigher = new Intent(Intent.ACTION_MAIN);
        maphigher.addCategory(Intent.CATEGORY_LAUNCHER);
        maphigher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // This intent gets its flags up front, so the final else branch can start it unchanged.
        maphigher.setComponent(new ComponentName("com.autonavi.xmgd.activity", "com.autonavi.xmgd.activity.Register"));
        
        ResolveInfo resolveInfo = mCarHome.getPackageManager().resolveActivity(maphigher, 0);
        
        // Null means the first built-in target is not installed, so the second one is checked.
        if (resolveInfo == null) {

            // try Google maps
            Intent maplower = new Intent(Intent.ACTION_MAIN);
            maplower.addCategory(Intent.CATEGORY_LAUNCHER);
            maplower.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.DestinationActivity"));
            
            ResolveInfo resolveInfolower = mCarHome.getPackageManager().resolveActivity(maplower, 0);
            
            if (resolveInfolower == null) {
            	try{
            		// The hint is requested by posting a message to CarHome's handler. Any
            		// exception from that call is only printed.
            		mCarHome.getHandler().sendEmptyMessage(CarHome.MSG_SHOW_NAVIGATION_SET_HINT);
            	}catch(Exception ee){
            		ee.printStackTrace();
            	}
            } else {
                maplower.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mCarHome.startActivity(maplower);
            }
        }
        
        else {
            // Started with the NEW_TASK and RESET_TASK_IF_NEEDED flags set when the intent was
            // built.
            mCarHome.startActivity(maphigher);
        }
	}

	@Override
	public boolean onLongClickAction(View v) {
        discoverNavApp();
		return true;
	}

	@Override
	public void onResume() {
	}

	 @Override
	    public void unbind() {
		 
	  }
	 /**
	  * Package-private, so other classes in this package can call it as well as the long-click
	  * handler. It opens the screen where the saved navigation component is chosen.
	  */
	 void discoverNavApp(){
			Intent intent = new Intent(mCarHome, NavigateSetActivity.class);
			mCarHome.startActivity(intent);
	    }
    

}
