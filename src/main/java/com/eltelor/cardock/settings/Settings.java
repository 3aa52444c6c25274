/*
 * Shows the app's settings screen, backed by the shared-preferences file named after SettingBase,
 * which both the preference widgets and mPrefs use. The activity listens for changes to that file
 * so that the summaries for theme, background, tint and default page follow the stored values.
 * Picking a theme rewrites the background and tint, and that commit calls the listener again.
 * Clicks on some keys open a color picker, a reset confirmation or other activities. A factory
 * reset clears the preferences, rebuilds the provider database and restarts this activity.
 */
package com.eltelor.cardock.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.CarHomeProvider;
import com.eltelor.cardock.R;
import com.eltelor.cardock.launcher.NavigateSetActivity;
import com.eltelor.cardock.launcher.RecordAction;
import com.eltelor.cardock.search.VoiceSearchSetActivity;
import com.eltelor.cardock.widget.ambilwarna.AmbilWarnaDialog;
import com.eltelor.settingbase.SettingBase;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Points at the same file the PreferenceManager is switched to in onCreate, so edits made here
	 * and edits made by the preference widgets land in one store.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they must differ from
	 * DIALOG_COLOR_PICKER_ID.
	 */
	private static final int DIALOG_RESET_SCREEN_ID=2;
	public static final String KEY_ENABLE_HINTS ="KEY_ENABLE_HINTS";
	public static final String KEY_AUTO_START_VIDEO ="settings.auto_start_video";
	public static final String KEY_AUTO_STOP_VIDEO ="settings.video_disable_at_destroy";
	protected static final String KEY_BT_LAUNCH_SETTINGS ="settings.bt_launch";
	public static final String KEY_NAVIGATION_COMPONENT_CLASS ="settings.nav.component.class";
	public static final String KEY_NAVIGATION_COMPONENT_PKG ="settings.nav.component.pkg";
	public static final String KEY_MUSIC_COMPONENT_CLASS ="settings.music.component.class";
	public static final String KEY_MUSIC_COMPONENT_PKG ="settings.music.component.pkg";
	public static final String KEY_LOCATION_LAST_LATITUDE="settings.location.last.latitude";
	public static final String KEY_LOCATION_LAST_LONGITUDE="settings.location.last.longitude";
	public static final String KEY_HIDE_STATUSBAR="settings.hide_statusbar";
	public static final String KEY_ALWAYS_SHOW_DISCLAIMER="settings.always_show_disclaimer";
	public static final String Key_Tracking = "settings.tracksettings";
	public static final String KEY_SHOW_DASHBOARD="settings_showdashboard";

	//key for auto launch hdmi
	public static final String KEY_HDMI_INVOKE="settings.HDMI_INVOKE";

	public static final String KEY_BG_COLOR="settings.background_color";
	public static final String KEY_THEME="settings.sys_theme";
	public static final String KEY_WALLPAPER="settings.wallpaper";
	public static final String KEY_TINT_COLOR="settings.tint_color";
	public static final String KEY_VIDEO_SETTING="settings.video_setting";
	public static final String KEY_DEFAULT_PAGE="settings.default_page";
	public static final String KEY_VOICE_SEARCH_APP="settings.set_voice_search";
	public static final String KEY_Navigate_APP="settings.set_Navigate";
	protected static final String KEY_RESET_SCREENS="settings.reset_screens";
	protected static final String KEY_SYSTEM_SETTINGS="KEY_SYSTEM_SETTINGS";

	private static final int DIALOG_COLOR_PICKER_ID = 1;
	/**
	 * Built on the first picker request, using the tint stored at that moment, and reused for
	 * every later showing.
	 */
	AmbilWarnaDialog ambilWarnaDialog=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource so that the inflated preferences read and
		// write the SettingBase-named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(SettingBase.class.getName());
		addPreferencesFromResource(R.xml.settings);
    	
		mPrefs= getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
		// Paired with the unregister call in onDestroy; while registered, every committed change
		// reaches onSharedPreferenceChanged.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		
		resetThemeSummary(mPrefs);
		resetBGSummary(mPrefs);
		resetIconColorSummary(mPrefs);
		resetPageSummary(mPrefs);
		updateUploadSummary();
		

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed each time the activity comes back to the foreground, so tracking values
		// changed while another screen was shown appear in the summary.
		updateUploadSummary();
	}
	
	/***
	 * restore default setting
	 */
	private void factoryReset(){
		SharedPreferences.Editor editor=mPrefs.edit();
		// clear() first removes every key, so later reads fall back to each getter's default
		// value, except the theme, background and tint written after it.
		editor.clear();
		editor.commit();
		editor.putString(KEY_THEME, "1");
		editor.putString(KEY_BG_COLOR,"1");
		editor.putInt(KEY_TINT_COLOR,CarHome.mDefaultTintColor_WP);
		
		// This commit stores the theme, background and tint values, and each changed key
		// fires onSharedPreferenceChanged on this activity.
		editor.commit();
		resetThemeSummary(mPrefs);
		resetBGSummary(mPrefs);
		resetIconColorSummary(mPrefs);
		resetPageSummary(mPrefs);
		
		//use deleteDatabase to reset database
		ContentProviderClient pc = this.getContentResolver().acquireContentProviderClient(getResources().getString(R.string.provider_authority));
		ContentProvider cp=pc.getLocalContentProvider();
		// Deletes the database, recreates it through onCreate, makes the application reload its
		// workspace, and then closes the database.
		if(cp!=null && cp instanceof CarHomeProvider){
			((CarHomeProvider) cp).deleteDatabase();
			((CarHomeProvider)cp).onCreate();
			((CarHomeApplication)getApplication()).forceReloadWorkspace();
			((CarHomeProvider)cp).closeDB();
		}
		pc.release();

		//restart activity to apply new setting
		this.startActivity(this.getIntent());
		finish();
	}
	 @Override
		protected void onDestroy() {
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
	 
	 
	 /**
	  * reset summary of theme color
	  * @param pref
	  */
	private void resetThemeSummary(SharedPreferences pref){
		try{
			// The theme is stored as a string index into the entries array; for example "1"
			// selects theme_items[1]. A non-numeric or out-of-range value throws, and the catch
			// leaves the summary as it was.
			int theme_index=Integer.valueOf(pref.getString(KEY_THEME, "1"));
			String[] theme_items=getResources().getStringArray(R.array.pref_theme_entries);
			findPreference(KEY_THEME).setSummary(theme_items[theme_index]);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	 }
	 /**
	  * reset background color summary;
	  * @param pref
	  */
	private void resetBGSummary(SharedPreferences pref){
		try{
			int mIndex=Integer.valueOf(pref.getString(KEY_BG_COLOR, "1"));
			String[] bg_items=getResources().getStringArray(R.array.pref_bg_color_entries);
			findPreference(KEY_BG_COLOR).setSummary(bg_items[mIndex]);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	/**
	 * Shows the tint as uppercase hex; for example Color.WHITE (0xFFFFFFFF) becomes "#FFFFFFFF".
	 * CarHome.mTintColor is used when no tint is stored.
	 */
	private void resetIconColorSummary(SharedPreferences pref){
		try{
			int intvalue=pref.getInt(KEY_TINT_COLOR,CarHome.mTintColor);
			findPreference(KEY_TINT_COLOR).setSummary(String.format("#%X", intvalue));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void resetPageSummary(SharedPreferences pref){
		try {
			// Same index-into-array scheme as the theme summary, defaulting to "1".
			int mIndex=Integer.valueOf(pref.getString(KEY_DEFAULT_PAGE, "1"));
			String[] items=getResources().getStringArray(R.array.pref_default_page_entries);
			findPreference(KEY_DEFAULT_PAGE).setSummary(items[mIndex]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Called once for each key changed by a commit while this activity is registered.
	 */
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if(key.equals(KEY_THEME)){
			resetThemeSummary(pref);
			String theme=pref.getString(KEY_THEME,"1");
			SharedPreferences.Editor edit=mPrefs.edit();
			// Theme "1" pairs with background "1" and the default tint; "0" pairs with background
			// "0" and white. Any other value leaves both unchanged. The commit calls this method
			// again for the rewritten keys, which refreshes their summaries. During factoryReset,
			// writing theme "1" passes through this branch as well.
			if(theme.equals("1")){
				edit.putString(KEY_BG_COLOR, "1");
				edit.putInt(KEY_TINT_COLOR, CarHome.mDefaultTintColor_WP);
			}else if(theme.equals("0")){
				edit.putString(KEY_BG_COLOR, "0");
				edit.putInt(KEY_TINT_COLOR, Color.WHITE);
			}
			edit.commit();
		}else if(key.equals(KEY_BG_COLOR)){
			resetBGSummary(pref);
		}else if(key.equals(KEY_TINT_COLOR)){
			resetIconColorSummary(pref);
		}else if(key.equals(KEY_DEFAULT_PAGE)){
			resetPageSummary(pref);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg=null;
		
		switch (id) {
		case DIALOG_COLOR_PICKER_ID:
			
			if(ambilWarnaDialog==null){
				// The picker starts from the stored tint, or from the Automotive_Color_Text color
				// resource if none is stored.
				int mIcontint=mPrefs.getInt(KEY_TINT_COLOR, getResources().getColor(R.color.Automotive_Color_Text));
				ambilWarnaDialog = new AmbilWarnaDialog(this,mIcontint, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			        @Override
			        public void onOk(AmbilWarnaDialog dialog, int color) {
			        	// Committing the chosen color also calls the listener for KEY_TINT_COLOR.
			        	SharedPreferences.Editor edit=mPrefs.edit();
						edit.putInt(KEY_TINT_COLOR,color);
						edit.commit();
						resetIconColorSummary(mPrefs);
			        }
			       
			        @Override
			        public void onCancel(AmbilWarnaDialog dialog) {

			        }
			});
			}
			
			dlg=ambilWarnaDialog.dialog;
			break;
		case DIALOG_RESET_SCREEN_ID:
			AlertDialog.Builder adb =new AlertDialog.Builder(this)
			.setTitle(R.string.settings_reset_screens_section)
			.setMessage(R.string.reset_screen_message)
			.setPositiveButton(com.weibo.android.R.string.utils_btn_ok, new AlertDialog.OnClickListener() {
				// factoryReset finishes this activity and starts a new copy of it.
				public void onClick(DialogInterface dialog, int whichButton) {
					factoryReset();	
					dialog.dismiss();
				}
			})
			.setNegativeButton(com.weibo.android.R.string.utils_btn_cancel, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {		
				}
			});
			dlg=adb.create();
			break;
		}
		return dlg;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
		boolean handle=false;
		String key=pref.getKey();
		if(key!=null){
			if(key.equals(KEY_TINT_COLOR)){
				//show color picker dialog;
				handle=true;
				showDialog(DIALOG_COLOR_PICKER_ID);
			}else if(key.equals(KEY_WALLPAPER)){
				handle=true;
				// An implicit intent with an app-specific action, shown through a chooser so the
				// user picks the handling activity, using request code 1.
				Intent intent=new Intent("com.eltelor.cardock.action.SET_WALLPAPER");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				this.startActivityForResult(Intent.createChooser(intent, getText(R.string.chooser_wallpaper)), 1);
			}
			else if(key.equals(KEY_BT_LAUNCH_SETTINGS)){
				handle=true;
				try {
					Intent intent = new Intent(this,
							BluetoothLaunchSettings.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(key.equals(KEY_RESET_SCREENS)){
				handle=true;
				showDialog(DIALOG_RESET_SCREEN_ID);
			}
			else if(key.equals(KEY_VIDEO_SETTING)){
				try {
					// The click is consumed only when recording is unavailable or the check
					// throws; otherwise the preference behaves normally.
					if(!RecordAction.figureoutIfVideoRecordingAvailable(this)){
						Toast.makeText(this, R.string.settings_toast_videorecorder_notinstalled, Toast.LENGTH_LONG).show();
						handle=true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					handle=true;
				}
			}
			//voice search app settings
			else if(key.equals(KEY_VOICE_SEARCH_APP)){
				handle=true;
				Intent intent=new Intent(this,VoiceSearchSetActivity.class);
				startActivity(intent);
			}
			else if(key.equals(KEY_Navigate_APP)){
				handle=true;
				Intent intent=new Intent(this,NavigateSetActivity.class);
				startActivity(intent);
			}
			else if(key.equals("settings.recordinglocation") || key.equals("settings.bs.upload")){
				//Recording location, of Trip
				//Upload track of settings
				updateUploadSummary();
				handle=true;
			}
		}
		return handle;
	}
	
	/**
	 * Static so that any Context can read the flag without this activity; it is true when the key
	 * was never stored.
	 */
	public static boolean isAutoLaunchHDMI(Context context){
		SharedPreferences prefs= context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_HDMI_INVOKE, true);
	}
	/**
	 * The summary depends on the record flag and on the upload type, which defaults to "2". For
	 * example, recording on with type "3" gives part1 + "/" + the realtime string. A type outside
	 * "1" to "4" leaves the summary unchanged.
	 */
	private void updateUploadSummary(){
		boolean mRecordLocation=mPrefs.getBoolean("settings.recordinglocation", false);
		String strUploadType=mPrefs.getString("settings.bs.upload", "2");
		// The cast requires the Key_Tracking preference in R.xml.settings to be a
		// PreferenceScreen.
		PreferenceScreen mScreen=(PreferenceScreen)findPreference(Key_Tracking);
		if(!mRecordLocation){
			//stop recording, just show init message
			mScreen.setSummary(R.string.utils_trackSetting_summary_init);
		}else{
			String part1=getResources().getString(R.string.utils_trackSetting_summary_part1);
			if(strUploadType.equals("1")){
				//recording, not upload track to server
				String part2=getResources().getString(com.weibo.android.R.string.com_upladtrack_1_not);
				mScreen.setSummary(part1+"/"+part2);
			}else if(strUploadType.equals("2")){
				String part2=getResources().getString(com.weibo.android.R.string.com_upladtrack_2_normal);
				mScreen.setSummary(part1+"/"+part2);
			}else if(strUploadType.equals("3")){
				String part2=getResources().getString(com.weibo.android.R.string.com_upladtrack_3_realtime);
				mScreen.setSummary(part1+"/"+part2);
			}else if(strUploadType.equals("4")){
				String part2=getResources().getString(com.weibo.android.R.string.com_upladtrack_4_manually);
				mScreen.setSummary(part1+"/"+part2);
			}
		}
	}
}
