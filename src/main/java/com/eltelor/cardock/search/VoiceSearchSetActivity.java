/*
 * Lets the user choose which installed app voice search should launch. It opens the system
 * activity picker over all launcher activities. When a pick comes back, it stores the chosen
 * package and class under two keys in the SettingBase-named preferences, where VoiceSearchActivity
 * reads them. Whatever the result, the activity then finishes.
 */
package com.eltelor.cardock.search;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.eltelor.cardock.R;
import com.eltelor.settingbase.SettingBase;

public class VoiceSearchSetActivity extends Activity
{
    private static final String TAG = "VoiceSearchSetActivity";
    
    /**
     * Request code sent with the picker intent and checked again in onActivityResult.
     */
    public static final int REQUEST_PICK_SEARCH_APPLICATION = 11;
    
    public static final int Dialog_InstallVoiceSearch = 1;
    
    /**
     * Both keys are read by VoiceSearchActivity, which uses the saved component only when both are
     * present.
     */
    public static final String KEY_VOICESEARCH_COMPONENT_PKG = "settings.voicesearch.component.pkg";
    
    public static final String KEY_VOICESEARCH_COMPONENT_CLASS = "settings.voicesearch.component.cls";
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Query intent that the picker resolves, so the list holds apps with a launcher entry.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        // No layout is set; the activity exists only to host the picker and handle its result.
        startActivityForResult(pickIntent, REQUEST_PICK_SEARCH_APPLICATION);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On cancel or any other result nothing is saved; the activity closes in every case.
        if (resultCode == RESULT_OK)
        {
            // If data is null despite RESULT_OK, getComponent throws and the catch below swallows
            // it, so nothing is saved.
            try
            {
                switch (requestCode)
                {
                    case REQUEST_PICK_SEARCH_APPLICATION:
                    {
                        ComponentName com = data.getComponent();
                        if (com == null)
                        {
                            Log.i(TAG, "ERROR handle search com ");
                        }
                        else
                        {
                            String pkg = com.getPackageName();
                            String cls = com.getClassName();
                            
                            if (pkg == null || cls == null)
                            {
                                Log.i(TAG, "ERROR handle nav com " + com);
                            }
                            else
                            {
                                // save
                                SharedPreferences preferences =
                                    this.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefsPrivateEditor = preferences.edit();
                                prefsPrivateEditor.putString(KEY_VOICESEARCH_COMPONENT_PKG, pkg);
                                prefsPrivateEditor.putString(KEY_VOICESEARCH_COMPONENT_CLASS, cls);
                                // commit writes synchronously, so the pair is on disk before the
                                // toast shows and before VoiceSearchActivity next reads it.
                                prefsPrivateEditor.commit();
                                
                                
                                Toast.makeText(this, R.string.voicesearch_set_success, Toast.LENGTH_LONG).show();
                            }
                            
                        }
                    }
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        finish();
    }
    
}
