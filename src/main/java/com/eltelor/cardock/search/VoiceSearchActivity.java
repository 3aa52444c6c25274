/*
 * Launches the voice search app chosen by the user, or a fixed voice search activity when none is
 * chosen, and then closes. The chosen package and class are read from the preferences file named
 * after SettingBase, where VoiceSearchSetActivity writes them. When Utils.isCallable rejects the
 * built intent, a dialog offers three choices: install the fixed app from the market, pick another
 * app through VoiceSearchSetActivity, or cancel. Each path ends by finishing this activity.
 */
package com.eltelor.cardock.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.eltelor.cardock.R;
import com.eltelor.common.Utils;
import com.eltelor.settingbase.SettingBase;

public class VoiceSearchActivity extends Activity
{
    
    /**
     * Package of the fallback recognizer, also passed to Utils.installAppFromMarket by the install
     * button.
     */
    public static final String GoogleVoiceSearchPackage = "com.google.android.voicesearch";
    
    public static final String GoogleVoiceSearchActivity = "com.google.android.voicesearch.RecognitionActivity";
    
    
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    public static final int Dialog_InstallVoiceSearch = 1;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Same file and keys that VoiceSearchSetActivity writes, so a choice saved there is picked
        // up on the next launch.
        SharedPreferences pre = this.getSharedPreferences(SettingBase.class.getName(), MODE_PRIVATE);
        String pkg = pre.getString(VoiceSearchSetActivity.KEY_VOICESEARCH_COMPONENT_PKG, null);
        String cls = pre.getString(VoiceSearchSetActivity.KEY_VOICESEARCH_COMPONENT_CLASS, null);
        
        
        Intent it = new Intent(Intent.ACTION_VIEW);
        // Both values must be present; if either key is missing, the fixed Google component is
        // used.
        if (pkg != null && cls != null)
        {
            ComponentName componentName = new ComponentName(pkg, cls);
            it.setComponent(componentName);
        }
        else
        {
            ComponentName componentName = new ComponentName(GoogleVoiceSearchPackage, GoogleVoiceSearchActivity);
            it.setComponent(componentName);
        }
        
        // The activity finishes here only when the intent can be started; otherwise it stays open
        // behind the dialog until a button finishes it.
        if (Utils.isCallable(getPackageManager(), it))
        {
            startActivity(it);
            this.finish();
        }
        else
        {
            showDialog(Dialog_InstallVoiceSearch);
        }
        
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle)
    {
        // Any id other than Dialog_InstallVoiceSearch returns null.
        Dialog dialog = null;
        
        switch (id)
        {
            case Dialog_InstallVoiceSearch:
            {
                // Each button closes the dialog and finishes this activity. The neutral button
                // opens the chooser first, and the next voice search uses the app picked there.
                dialog =
                    new AlertDialog.Builder(VoiceSearchActivity.this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.utils_dialog_title_install_voice_search)
                        .setMessage(R.string.utils_dialog_msg_install_voice_search)
                        .setPositiveButton(R.string.utils_btn_install, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Always installs the fixed Google package, even when a different
                                // component was saved and could not be started.
                                Utils.installAppFromMarket(VoiceSearchActivity.this, GoogleVoiceSearchPackage);
                                dialog.dismiss();
                                VoiceSearchActivity.this.finish();
                            }
                        })
                        .setNeutralButton(R.string.btn_set_app, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Intent it = new Intent(VoiceSearchActivity.this, VoiceSearchSetActivity.class);
                                VoiceSearchActivity.this.startActivity(it);
                                VoiceSearchActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.utils_btn_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                                VoiceSearchActivity.this.finish();
                            }
                        }).create();
                break;
            }
        }
        return dialog;
    }
    
}
