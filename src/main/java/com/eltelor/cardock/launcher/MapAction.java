/*
 * Implements the "map" launcher action, which opens a geo: URI centred on the car's position so
 * that any app handling ACTION_VIEW for that URI can show it. The position comes from the
 * application's current location when it has one. Otherwise it comes from latitude and longitude
 * floats saved in the SettingBase preferences file, with fixed defaults when nothing is stored.
 * The action builds no view of its own and ignores long clicks.
 */
package com.eltelor.cardock.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.eltelor.cardock.ActionInfo;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.settingbase.SettingBase;

public class MapAction implements ActionManager.Action {

    public static final String ACTION_TOKEN = "map";
    private static final String TAG = "MapAction";

    private CarHome mCarHome;

    public MapAction(CarHome carHome) {
        mCarHome = carHome;
    }

    @Override
    public View createView(ViewGroup parent, ActionInfo inf) {
        return null;
    }

    @Override
    public boolean available(){
    	return true;
    }
    @Override
    public void onAction(View v) {
        try {
            // getCurrentLocation can return null, and that case selects the preference branch
            // below.
            Location currentLoc = ((CarHomeApplication) mCarHome.getApplication()).getCurrentLocation();
            if (currentLoc != null) {
                // The URI has the form geo:lat,lng?z=14. A location of 12.5, 45.25 gives
                // geo:12.5,45.25?z=14, with zoom level 14.
                Uri uri = Uri.parse( "geo:" + currentLoc.getLatitude() + "," + currentLoc.getLongitude() + "?z=14" );
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                mCarHome.startActivity(it);
            }
            else {
                // fall back to the last stored location
                SharedPreferences mPrefs = mCarHome.getSharedPreferences(
                        SettingBase.class.getName(), Context.MODE_PRIVATE);

                // getFloat returns the stored value when the key exists and the literal default
                // otherwise, so this branch always produces a pair of coordinates.
                Uri uri = Uri.parse( "geo:" + mPrefs.getFloat("settings.location.last.latitude", 39.909603F)
                        + "," + mPrefs.getFloat("settings.location.last.longitude", 116.39723F) + "?z=14" );
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                mCarHome.startActivity(it);
            }
        }
        catch (Exception ee) {
            // Any failure, such as startActivity finding no handler for the geo URI, is only
            // printed, and the click then has no visible effect.
            ee.printStackTrace();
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
