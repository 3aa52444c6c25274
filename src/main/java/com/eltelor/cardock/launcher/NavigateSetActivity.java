/*
 * Starts the system activity picker listing every launcher activity, and when the user picks one,
 * stores that component's package and class names in the SettingBase preferences under mKeyPkg and
 * mKeyClass, shows mSuccessText and finishes. Subclasses reuse this flow by setting those three
 * fields in their constructor.
 */
package com.eltelor.cardock.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.eltelor.cardock.R;
import com.eltelor.cardock.settings.Settings;
import com.eltelor.settingbase.SettingBase;

/**
 * Lets the user pick the navigation app that NavigateAction starts, stored under the keys it
 * reads (package and class of the chosen launcher activity).
 */
public class NavigateSetActivity extends Activity
{
    private static final String TAG = "NavigateSetActivity";

    public static final int REQUEST_PICK_APPLICATION = 12;

    /**
     * A subclass constructor runs after these initialisers, so values it assigns replace these
     * navigation defaults before onCreate reads them.
     */
    String mKeyPkg = Settings.KEY_NAVIGATION_COMPONENT_PKG;

    String mKeyClass = Settings.KEY_NAVIGATION_COMPONENT_CLASS;

    int mSuccessText = R.string.nav_set_success;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Wrapping a MAIN/LAUNCHER intent in EXTRA_INTENT makes the picker list only activities
        // that appear in the launcher.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        startActivityForResult(pickIntent, REQUEST_PICK_APPLICATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code check keeps results from any other request from being stored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK_APPLICATION)
        {
            ComponentName com = data.getComponent();
            if (com == null)
            {
                Log.i(TAG, "ERROR handle com " + data);
            }
            else
            {
                SharedPreferences preferences =
                    this.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(mKeyPkg, com.getPackageName());
                editor.putString(mKeyClass, com.getClassName());
                // commit writes at once, so the choice is saved before the toast shows and the
                // screen finishes.
                editor.commit();

                Toast.makeText(this, mSuccessText, Toast.LENGTH_LONG).show();
            }
        }
        // A cancelled pick, or one without a component, closes the screen too.
        finish();
    }
}
