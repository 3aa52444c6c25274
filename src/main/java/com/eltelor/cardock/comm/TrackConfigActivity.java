/*
 * Shows and edits trip-recording and track-upload settings, but only when the device is in car
 * mode; otherwise it shows a toast and closes. The preference screen and the mPrefs field use the
 * same named shared-preferences file, so edits made through the screen reach
 * onSharedPreferenceChanged. That listener refreshes summaries, enables or disables related
 * entries and raises change flags that other code can read. On the first resume the activity binds
 * to the system service, which it uses for immediate upload and for starting a new track. Upload
 * and login entries first check the Weibo login state through AuthDialogListener.
 */
package com.eltelor.cardock.comm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.eltelor.cardock.R;
import com.eltelor.cardock.ServiceConnectedListener;
import com.eltelor.cardock.SystemServiceConnection;
import com.eltelor.cardock.weibo.AuthDialogListener;
import com.eltelor.settingbase.SettingBase;

import java.util.TreeMap;

/**
 * The activity registers itself as the listener in onCreate and removes itself in onDestroy, so
 * preference commits are seen only while it exists.
 */
public class TrackConfigActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "TrackConfigActivity";

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; Android creates each dialog once per
	 * id and then reuses it.
	 */
	private static final int DialogConfirmCreateTrack = 1;
	private static final int Dialog_WeiboLoginLogout = 11;
	
	/**
	 * Set only in the car-mode branch of onCreate. It points at the same file that the preference
	 * XML writes to.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * Stays null until the first onResume binds. A non-null value stops any rebinding and tells
	 * onDestroy to unbind.
	 */
	SystemServiceConnection systemServiceConn = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        UiModeManager umm = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Outside car mode the activity ends without loading preferences, so mPrefs is never
        // assigned.
        if(umm.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR)
        {
        	Toast.makeText(this, R.string.utils_toast_onlyforcarmode, Toast.LENGTH_LONG).show();
        	finish();
        }
        else
        {
	        // This must run before addPreferencesFromResource, so the XML preferences are stored
	        // in the SettingBase file and not in the default file.
	        getPreferenceManager().setSharedPreferencesName(SettingBase.class.getName());
	        setContentView(R.layout.pref_track_layout);
	        addPreferencesFromResource(R.xml.track_settings);
	        mPrefs = getSharedPreferences(SettingBase.class.getName(), MODE_PRIVATE);
	        mPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    };

    /**
     * Binds by explicit package and class name. With flags 0 (no BIND_AUTO_CREATE), the bind does
     * not create the service. Callers therefore check getService() before each use.
     */
    void bindToSystemService()
    {
    	try
    	{
	        final Intent i = new Intent();
	        i.setClassName("com.eltelor.cardock", "com.eltelor.cardock.SystemService");
        	ServiceConnectedListener sc = new ServiceConnectedListener()
        	{
				// Nothing happens on connect; the service is looked up later, at the time of each
				// call.
				@Override
				public void whenConnected() {
				}
        	};
        	
        	systemServiceConn = new SystemServiceConnection(sc);
        	bindService(i, systemServiceConn, 0);
    	}
        catch(Exception se)
        {
        	se.printStackTrace();
        }

    }
    
    @Override
    protected void onDestroy() {
    	
    	// On each exit the user gets a hint if they are still not logged in.
    	if(!AuthDialogListener.isLogined(this))
    	{
    		Toast.makeText(this, R.string.com_toast_howto, Toast.LENGTH_LONG).show();
    	}
    	
        try
        {
	        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	    	// Unbind only when a connection object was created by bindToSystemService.
	    	if(systemServiceConn !=null )
	    	{
	    		unbindService(systemServiceConn);
	    	}
        }
        catch(Exception ee)
        {
        	ee.printStackTrace();
        }

        super.onDestroy();
    }
    
    /**
     * Returns false in every case, so the default handling still runs. For example, the upload
     * list still opens its choices after a login prompt.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
    {    
        String key = preference.getKey();
    
        if (key != null) {
        	// Choosing an upload mode needs a login, so the login flow starts when there is none.
        	if(key.equals("settings.bs.upload"))	//selectupload
        	{
        		if(!AuthDialogListener.isLogined(this))
        		{
        			AuthDialogListener.weiboLogin(this);
        		}
        	}
        	else if(key.equals("settings.nowupload")) //immediateupload
        	{
        		if(!AuthDialogListener.isLogined(this))
        		{
        			AuthDialogListener.weiboLogin(this);
        		}
        		else
        		{
            		try {
						// The upload call runs only when logged in and reaches the service through
						// the binding made in onResume, once the service is connected.
						if (systemServiceConn.getService() != null)
							systemServiceConn.getService().uploadNow();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
        		}
        	}
        	else if(key.equals("settings.start_newtrack")) //start new track
        	{
        		// 显示对话框
        		showDialog(DialogConfirmCreateTrack);
        	}
        	else if(key.equals("settings.bd.KEY_WEIBOLOGIN"))
        	{
        		if(!AuthDialogListener.isLogined(this))
        		{
        			AuthDialogListener.weiboLogin(this);
        		}
        		else
        		{
        			showDialog(Dialog_WeiboLoginLogout);
        		}
        	}
        }
        return false;
      
    }

    /**
     * Handles keys in two stages: first it refreshes the UI for the key that changed, then it sets
     * flags. Writing the flag keys calls this method again, but those keys match no branch, so the
     * calls do not loop.
     */
    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences, String key) {
        if (key.equals("settings.recordingacceptserver")) {
        	boolean recordingaccept = sharedPreferences.getBoolean("settings.recordingacceptserver", false);

        	// Turning on server-accepted recording locks the local recording options; turning it
        	// off unlocks them.
        	setupAcceptServerStatus(recordingaccept);
        	
        	if(recordingaccept)
        	{
        		if(!AuthDialogListener.isLogined(this))
        		{
        			AuthDialogListener.weiboLogin(this);
        		}
        	}
        }
        else if(key.equals("settings.recordinglocation"))
        {
        	updateUploadSummary();
			// Redraw the list so the new summary text shows at once.
			getListView().invalidateViews();

        }
        else if(key.equals("settings.bs.upload"))
        {
        	updateUploadSummary();
			getListView().invalidateViews();
        }
        else if(key.equals("settings.autobootgps"))
        {
           	boolean autobootgps = sharedPreferences.getBoolean("settings.autobootgps", false);
           	if(autobootgps)
           	{
           		Toast.makeText(this, R.string.utils_toast_autobootgps,Toast.LENGTH_SHORT).show();
           	}
        }
        else if(key.equals("settings.tracktype"))
        {
        	updateTrackTypeSummary();
        	updateDefineTrackSummary();
			getListView().invalidateViews();
        }
        else if(key.equals("settings.trackname"))
        {
        	updateTrackNameSummary();
        	updateDefineTrackSummary();
			getListView().invalidateViews();
        }
        else if(key.equals("settings.trackdesc"))
        {
        	updateTrackDescSummary();
			getListView().invalidateViews();
        }
        else if(key.equals("settings.bs.KEY_USERName"))
        {
        	// Keeps the login entry's summary in step with the stored user name.
        	resetScreenName();
        }
        // Any change to a recording or boot option marks the friends setting as changed.
        if( key != null &&
        		(  key.equals("settings.recordingacceptserver")
        		|| key.equals("settings.recordinglocation")
        		|| key.equals("settings.bs.upload")
        		|| key.equals("settings.autoboot")
        		|| key.equals("settings.autobootgps")))
        {
        	SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("settings.KEY_FriendsSetChanged", true);
			editor.commit();
        }
        
        // Changes to a track's type, name or description mark the track definition as changed.
        if(key != null &&
        		(key.equals("settings.tracktype") || key.equals("settings.trackname") || key.equals("settings.trackdesc")))
        {
        	SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("settings.trackdefineChange", true);
			editor.commit();
        }
    }

    /**
     * The four entries are enabled exactly when recordingaccept is false.
     */
    private void setupAcceptServerStatus(boolean recordingaccept)
    {
    	if(recordingaccept )
    	{
    		findPreference("settings.recordinglocation").setEnabled(false);
    		findPreference("settings.bs.upload").setEnabled(false);
    		findPreference("settings.autoboot").setEnabled(false);
        	findPreference("settings.autobootgps").setEnabled(false);
    	}
    	else
    	{
    		findPreference("settings.recordinglocation").setEnabled(true);
        	findPreference("settings.bs.upload").setEnabled(true);
        	findPreference("settings.autoboot").setEnabled(true);
    		findPreference("settings.autobootgps").setEnabled(true);
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle b)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DialogConfirmCreateTrack:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.com_title_startnewtrack)
            .setMessage(R.string.com_msg_startnewtrack)
            .setPositiveButton(R.string.utils_btn_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	
                	// Only a bound service can start the new track; otherwise this branch just logs.
                	if (systemServiceConn.getService() != null)
                	{
                		try {
							systemServiceConn.getService().startNewTrack();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
        				// After a new track starts, the name and description are cleared;
        				// putString with null removes the key. These commits also fire the
        				// listener, which sets trackdefineChange.
        				SharedPreferences.Editor editor = mPrefs.edit();
        				editor.putString("settings.trackname", null);
        				editor.putString("settings.trackdesc", null);
        				editor.commit();

    					// With the keys gone, each summary falls back to its placeholder text.
    					updateTrackNameSummary();
    					updateTrackDescSummary();
    					updateDefineTrackSummary();
        				getListView().invalidateViews();
        				
                	}else {
                		Log.i(TAG, "Error, no service");
                	}

                }
            })
            .setNegativeButton(R.string.utils_btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
           .create();
            break;
        case Dialog_WeiboLoginLogout:
            // Item index 0 is logout and index 1 is relogin, which matches the which test below.
            final CharSequence[] items = {getText(R.string.utils_Dialog_item_logout), getText(R.string.utils_Dialog_item_relogin)};
            
            dialog = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener()
            {
            	public void onClick(DialogInterface dialog,int which)
            	{
            		if(which ==0)//logout
            		{
            			AuthDialogListener.weiboLogout(TrackConfigActivity.this);
            		}
            		else
            		{
                    	// Relogin is a logout followed by a fresh login.
                    	AuthDialogListener.weiboLogout(TrackConfigActivity.this);
                    	AuthDialogListener.weiboLogin(TrackConfigActivity.this);
            		}
            		dialog.dismiss();
            	}
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
            }).create();
        	break;
        default:
            break;
        }

        return dialog;
    }

    /**
     * Summaries are rebuilt on every resume, because the stored values may have changed while the
     * screen was hidden.
     */
    public void onResume(){
    	super.onResume();

    	// When the key is absent, it reads false, so the recording entries stay enabled.
    	boolean recordingaccept = mPrefs.getBoolean("settings.recordingacceptserver", false);
    	setupAcceptServerStatus(recordingaccept);
    	
    	// This also sets whether the immediate-upload entry is enabled.
    	updateUploadSummary();

        updateTrackTypeSummary();
        updateTrackNameSummary();
        updateTrackDescSummary();
        updateDefineTrackSummary();
        
        
    	// The first resume binds; the binding stays until onDestroy unbinds it.
    	if (systemServiceConn == null)
    		bindToSystemService();
    	// After the summaries change, invalidateViews redraws them.
    	resetScreenName();
    	getListView().invalidateViews();
    }
    
    TreeMap<Long, CharSequence> jsonRet = null; 
    CharSequence[][] provincesForList = null; 
    TreeMap<Long, CharSequence> cityJsonRet = null;
    CharSequence[][] citiesForList = null;

    /**
     * The upload mode defaults to "2". When recording is off, the summary reads as "not uploading"
     * whatever the mode is. Modes "1" to "4" each pick their own summary; any other value leaves
     * the summary unchanged.
     */
    private void updateUploadSummary() {
       	boolean recording = mPrefs.getBoolean("settings.recordinglocation", false);
       	String bs_upload = mPrefs.getString("settings.bs.upload", "2");//2 普通
		ListPreference up = (ListPreference) findPreference("settings.bs.upload");
		if(!recording)
		{
			up.setSummary(R.string.com_upladtrack_1_not);
		}
		else
		{
		   	if(bs_upload.equals("1")) //no nothing
	    	{
	    		up.setSummary(R.string.com_upladtrack_1_not);
	    	}
	    	else if(bs_upload.equals("2"))//normal
	    	{
	    		up.setSummary(R.string.com_upladtrack_2_normal);
	    	}
	    	else if(bs_upload.equals("3")) //realtime
	    	{
	    		up.setSummary(R.string.com_upladtrack_3_realtime);
	    	}
	    	else if(bs_upload.equals("4"))//manually
	    	{
	    		up.setSummary(R.string.com_upladtrack_4_manually);
	    	}

		}
		
	   	// For example, with recording on and mode "3", the summary is realtime and immediate
	   	// upload is enabled.
	   	updateNowUpload(recording, bs_upload);
    	
    } 
    
    /**
     * Builds "prefix + name/type". A blank name uses the unnamed text. Type "2" gives continuous;
     * any other value, including the default "1", gives temporary.
     */
    private void updateDefineTrackSummary() {
    	PreferenceScreen trackType = (PreferenceScreen)findPreference("settings.defineTrack");

		String txt = getResources().getString(R.string.com_currenttrack_prefix); //当前行程：
        String trackName = mPrefs.getString("settings.trackname", null);
		if( trackName != null && trackName.trim().length() > 0)
		{
			txt +=trackName;
		}
		else
		{
			txt += getResources().getString(R.string.com_track_noname); //未命名
		}
		txt += "/";
		String value = mPrefs.getString("settings.tracktype", "1");
		if(value != null && value.equals("2"))
		{
			txt +=getResources().getString(R.string.com_tracktype_continue); //连续行程
		}
		else
		{
			txt +=getResources().getString(R.string.com_tracktype_temp); //临时行程
		}
		
		trackType.setSummary(txt);

    }
    
    /**
     * Immediate upload is enabled only while recording and in a mode other than "1". For example,
     * recording on with mode "4" enables it, and recording off disables it whatever the mode.
     */
    private void updateNowUpload(boolean recording, String bs_upload)
    {
    	PreferenceScreen ps = (PreferenceScreen)findPreference("settings.nowupload");
        if(!recording)
        {
        	ps.setEnabled(false);
        	return;
        }
        else if(bs_upload != null && !bs_upload.equals("1"))
        {
        	ps.setEnabled(true);
        }
        else
        {
        	ps.setEnabled(false);
        }
    }

    /**
     * The summary is chosen the same way as the type part in updateDefineTrackSummary.
     */
    private void updateTrackTypeSummary() {
        String value = mPrefs.getString("settings.tracktype", "1"); //临时行程
		ListPreference tt = (ListPreference) findPreference("settings.tracktype");
		if(value != null && value.equals("2"))
		{
			tt.setSummary(R.string.com_tracktype_continue); //连续行程
		}
		else
		{
			tt.setSummary(R.string.com_tracktype_temp); //临时行程
		}
    	
    }
    
    private void updateTrackNameSummary() {
        String trackName = mPrefs.getString("settings.trackname", null);
		EditTextPreference pn = (EditTextPreference) findPreference("settings.trackname");
		// A name that is empty or only whitespace counts as missing and shows the placeholder.
		if( trackName != null && trackName.trim().length() > 0)
		{
			pn.setSummary(trackName);
		}
		else
		{
			pn.setSummary(R.string.com_title_trackname_sum);
		}
    	
    }
    
    private void updateTrackDescSummary() {
        String trackDesc = mPrefs.getString("settings.trackdesc", null);
		EditTextPreference td = (EditTextPreference) findPreference("settings.trackdesc");
		// Uses the same blank test as the track name.
		if( trackDesc != null && trackDesc.trim().length() > 0)
		{
			td.setSummary(trackDesc);
		}
		else
		{
			td.setSummary(R.string.com_title_trackdesc_sum);
		}
    	
    }
    
    /**
     * Has the public, single-View signature that a layout's android:onClick handler needs.
     */
    public void managerTracks(View view)
    {

    	Intent i;
    	i = new Intent(this, ServerConfigActivity.class);
    	startActivity(i);
    	
    	
    }
 
    public void gotoFriends(View view)
    {

   		Intent i = new Intent(this, BlogActivity.class);
   		// BlogActivity receives this extra as the string "1".
   		i.putExtra("FreeDrive", "1");
    	
    	startActivity(i);
    	
    	
    }
 
    private void resetScreenName()
    {
        String userName = mPrefs.getString("settings.bs.KEY_USERName", null);
        PreferenceScreen ps = (PreferenceScreen) findPreference("settings.bd.KEY_WEIBOLOGIN");
		// When no user name is stored, the summary is emptied and not left with an earlier name.
		if(userName != null)
		{
			ps.setSummary(userName);
		}
		else
		{
			ps.setSummary("");
		}
    }
    
    
}
