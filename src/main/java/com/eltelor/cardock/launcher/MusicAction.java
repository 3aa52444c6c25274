/*
 * Implements the "music" launcher action. A click starts the music player the user picked, which
 * is stored as package and class names in the SettingBase preferences. A long click opens
 * MusicSetActivity so the user can pick one. When the stored component no longer resolves, or
 * anything in the launch throws, a click also ends in MusicSetActivity. With no stored choice, the
 * click sends the platform's generic music-player action instead.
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
import com.eltelor.settingbase.SettingBase;

// launches the configured music player, or the default one
public class MusicAction implements ActionManager.Action {
    private static final String TAG = "MusicAction";


    public static final String ACTION_TOKEN = "music";
    private CarHome mCarHome;

    public MusicAction(CarHome carHome){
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
   
    /**
     * Builds a launcher-style intent for the saved component. Both keys must be present; if only
     * one is stored, it is treated as no choice and the generic action is used.
     */
    private void startMediaPlayIntent() {
        SharedPreferences mPrefs = mCarHome.getSharedPreferences(
                SettingBase.class.getName(), Context.MODE_PRIVATE);
        String prefNavPackage = mPrefs.getString("settings.music.component.pkg", null);
        String prefNavClass = mPrefs.getString("settings.music.component.class", null);

        if (prefNavPackage != null && prefNavClass != null) {
            Intent navIntent = new Intent(Intent.ACTION_MAIN);
            navIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            navIntent.setComponent(new ComponentName(prefNavPackage, prefNavClass));
            // resolveActivity returns null when the explicit component is not installed. The user
            // is then sent to choose again, rather than letting startActivity throw.
            ResolveInfo resolve = mCarHome.getPackageManager().resolveActivity(navIntent, 0);
            if (resolve == null) {
                Log.i(TAG, "No existence nav " + " prefNavPackage " + prefNavPackage + " prefNavClass " + prefNavClass);
                Intent intent = new Intent(mCarHome, MusicSetActivity.class);
                mCarHome.startActivity(intent);
                return;
            }
            // NEW_TASK with RESET_TASK_IF_NEEDED starts the player in its own task rather than in
            // the launcher's task.
            navIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mCarHome.startActivity(navIntent);
        } else {
            // Only apps declaring this action receive it. If none does, startActivity throws and
            // the catch in onAction opens the chooser screen.
            Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
            mCarHome.startActivity(intent);
        }
    }
  
    @Override
    public void onAction(View v) {
        try {
            startMediaPlayIntent();
        }
        catch (Exception ee) {
            ee.printStackTrace();
            Intent intent = new Intent(mCarHome, MusicSetActivity.class);
            mCarHome.startActivity(intent);
        }
    }

    @Override
    public boolean onLongClickAction(View v) {
        try {
            Intent intent = new Intent(mCarHome, MusicSetActivity.class);
            mCarHome.startActivity(intent);
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
        // Returns true so the long click counts as consumed, even when starting the settings
        // screen failed.
        return true;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void unbind() {
    }
}
