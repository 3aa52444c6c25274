/*
 * Keeps the car dock's background work running: it reads battery, HDMI and location broadcasts,
 * sends derived signals back out, records GPS fixes to a track file and a content provider, and
 * schedules track uploads. The receivers registered in onCreate feed the battery and request
 * handlers and the HDMI flag. Location callbacks write tracks and post MSG_UploadData to
 * liveMsgHandler, whose queue on the service's thread also runs live-message paging, dismissal and
 * result toasts. A self-rescheduling TimerTask requests live messages. A system-alert dialog pages
 * through them by liveMsgIndex and each message's played flag, optionally read aloud by
 * text-to-speech. Other processes reach the service through ServiceStub, and onDestroy undoes the
 * registrations, timers and listeners and tidies track files.
 */
package com.eltelor.cardock;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltelor.cardock.freedrive.CameraActivity;
import com.eltelor.cardock.freedrive.FreeDriveActivity;
import com.eltelor.cardock.info.APIInterface;
import com.eltelor.cardock.info.LiveMessage;
import com.eltelor.cardock.receiver.HDMILaunchReceiver;
import com.eltelor.cardock.settings.Settings;
import com.eltelor.service.Signal;
import com.eltelor.settingbase.SettingBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * The service is its own LocationListener, so the same object is handed to requestLocationUpdates
 * and later to removeUpdates.
 */
public class SystemService extends Service 
implements LocationListener,CarHomeModel.Callbacks{

	private static final String TAG = "SystemService";
	
	/**
	 * Compared against the raw EXTRA_TEMPERATURE value, which is in tenths of a degree, so 470
	 * means 47.0 °C; a reading of 480 triggers onHotDegree, while 470 itself does not.
	 */
	private static final int BatteryHotDegree=47*10; //tenths of a degree Celsius
	public static final int GoodBatteryLevel=60;
	/**
	 * Compared against the raw EXTRA_LEVEL with no EXTRA_SCALE applied: a level of 14 while not
	 * charging triggers onLowLevel, and 15 does not.
	 */
	private static final int BatteryLowLevel=15;
	/**
	 * How long one live message stays on screen before the dialog moves on or closes, when it is
	 * not being spoken.
	 */
	private static final int TimeIntervalShow=10*1000; //10 seconds
	
	/**
	 * Holds the raw tenths-of-a-degree reading as a float, for example 312 for 31.2 °C; it is sent
	 * unconverted in the temperature broadcasts.
	 */
	float batteryTemperature;
	/**
	 * Set by subscribeToLocationUpdates and cleared in onDestroy after the listener is removed.
	 */
	LocationManager lm;
	/**
	 * Answers Signal.BroadcastRequestAction requests; handleRequestIntent throttles them and
	 * replies with the temperature.
	 */
	private BroadcastReceiver mRequestReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			handleRequestIntent(intent);
		}
	};
	
	private BroadcastReceiver myBatteryReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			handleBatteryIntent(intent);
		}};
	
    /**
     * Last known HDMI state; a broadcast carrying an unrecognised state leaves it unchanged
     * instead of resetting it.
     */
    private boolean HDMISTATE_INUSE=false;
	private BroadcastReceiver mHDMIReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 // The Sony broadcast carries a string state, and the generic plug broadcast below
			 // carries an int; each only flips the flag for its two known values.
			 if (action.equals(HDMILaunchReceiver.SONYHDMIINTENT)){
			      String hdmiState = intent.getStringExtra(HDMILaunchReceiver.SONYEXTRA_HDMI_STATE);
				  if (hdmiState!=null && hdmiState.equals(HDMILaunchReceiver.SONYHDMISTATE_INUSE)){
					  HDMISTATE_INUSE=true;
				  }else if (hdmiState!=null && hdmiState.equals(HDMILaunchReceiver.SONYHDMISTATE_OFF)){
					  HDMISTATE_INUSE=false;
				  }
			 }else if (action!=null && action.equals("android.intent.action.HDMI_AUDIO_PLUG")){			    
			      // -1 is the default when the extra is missing, so such a broadcast matches
			      // neither branch and changes nothing.
			      int state = intent.getIntExtra("state", -1);
			      if (state==1)
			    	  HDMISTATE_INUSE=true;
			      else if (state==0)
			    	  HDMISTATE_INUSE=false;
			 }    
		}};
		
	public boolean isHDMIInUse(){
		return HDMISTATE_INUSE;
	}
			
	
	/**
	 * Used both as the extra key and as its expected value in onStartCommand.
	 */
	public static final String Data_extra_AutoBoot="AutoBoot";
	/**
	 * Message codes for liveMsgHandler; MSG_UploadData (6) is declared further down, and all of
	 * them must stay distinct because the handler dispatches on msg.what alone.
	 */
	public static final int MSG_LIVE_FETCHED=1;
	private static final int MSG_LIVE_SHOWNEXT=2;
	private static final int MSG_LIVE_DISMISS=3;
	public static final int MSG_TrafficReportSuccess=4, MSG_TrafficReportError=5;
	
	/**
	 * Created in onCreate but usable only after its asynchronous onInit sets tts_status to 1.
	 */
	private TextToSpeech tts; 
	SharedPreferences mPrefs=null;
	APIInterface apiInterface=null;
	
	@Override
	public void onCreate() {
		super.onCreate();
				
		// Naming the file after SettingBase makes the service read the same preferences that the
		// settings code writes.
		mPrefs = getSharedPreferences(SettingBase.class.getName(), 
				Context.MODE_PRIVATE);
		
		// First run init.
		handleBatteryIntent(registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
				
		// This also stamps lastRequestTime, so a real request that arrives within 3 seconds of
		// creation is throttled away.
		handleRequestIntent(registerReceiver(mRequestReceiver, new IntentFilter(Signal.BroadcastRequestAction)));
		
		subscribeToLocationUpdates();
		
        IntentFilter receiverFilter = new IntentFilter("android.intent.action.HDMI_AUDIO_PLUG"); 
        registerReceiver(mHDMIReceiver, receiverFilter);
        
	    // Remembered so that LiveMessageFetchTask can notice when the intensity setting changes
	    // and rebuild its timer.
	    keptMsgIntense=mPrefs.getString(SettingBase.KEY_MSG_Intense, 
				SettingBase.MSG_Intense_Normal);
	    
	    // Clears the pause that the dialog's dismiss button sets, so that pause lasts only until
	    // the service is created again.
	    SharedPreferences.Editor edit = mPrefs.edit();
	    edit.putBoolean(SettingBase.KEY_MSG_Pause, false);
		edit.commit();    
		
		Log.i(TAG, "service created" );
		
		apiInterface=new APIInterface(this);
		
		// The first fetch happens after one full interval and not at once, for example 30 minutes
		// at normal intensity.
		liveFetchTimer=new Timer();
	    liveFetchTimer.schedule(new LiveMessageFetchTask(), getLiveFetchDuration(keptMsgIntense));
	    
	    // The default here is UPLOAD_Not, so an unset preference queues no upload; with normal or
	    // realtime upload, an upload attempt runs 7.7 seconds after creation.
	    String upload=mPrefs.getString(SettingBase.KEY_RECODRING_UPLOAD, SettingBase.UPLOAD_Not);
	    if (upload!=null && (upload.equals(SettingBase.UPLOAD_Normal)||upload.equals(SettingBase.UPLOAD_Realtime)))
	    	getHandler().sendEmptyMessageDelayed(MSG_UploadData, 7700);	    
	    
        // Initialisation is asynchronous; until onInit runs, tts_status stays 0 and ttsSupport
        // only shows the "initialising" toast.
        createTextToSpeech(getApplicationContext(), Locale.getDefault());	
        
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.i(TAG, "onStartCommand" );
		// Only a start intent whose AutoBoot extra holds the value "AutoBoot" posts the boot
		// notification, under id 0, which onDestroy cancels.
		if (intent!=null && intent.hasExtra(Data_extra_AutoBoot) && 
				intent.getExtras().get(Data_extra_AutoBoot).equals(Data_extra_AutoBoot)){
			Notification notification=new Notification(R.drawable.appicon_notif,
					getString(R.string.notif_boot), System.currentTimeMillis());
			NotificationManager notificationManager=
					(NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
			Intent startintent=new Intent(this, CarDockActivity.class);
			PendingIntent pendingIntent=PendingIntent.getActivity(this, 0,
					startintent, 0);
			notification.setLatestEventInfo(
					this, 
					getString(R.string.notif_boot), //title
					getString(R.string.notif_boot_hint), 
					pendingIntent);
			// Auto-cancel removes the notification once the user taps it to open CarDockActivity.
			notification.flags|=Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(0, notification);
		}
		    
		return
				super.onStartCommand(intent, flags, startId);
	}
	// 0: initializing, 1: supported, 2: not supported, 3: missing data
	private int tts_status=0;

	public int getTTSStatus() {
		return tts_status;
	}
	
	/**
	 * True while messages are read aloud; the dialog then moves on from TTSComplete instead of
	 * from the 10-second timer.
	 */
	private boolean ttsing=false;
	/**
	 * Zero-based position, in the key order of the live-message TreeMap, of the message the dialog
	 * shows; it also forms the utterance id.
	 */
	private int liveMsgIndex=0;
	/**
	 * Speaks arbitrary text only when TTS is ready, and cancels any pending advance or dismiss.
	 * Because the utterance id uses the current liveMsgIndex, TTSComplete then advances or closes
	 * the dialog as if that message had been read. QUEUE_FLUSH cuts off anything already speaking.
	 */
	void ttsSpeak(String word){
		if (word!=null && word.trim().length()>0 && tts_status==1 &&
				tts!=null) {
			ttsing=true;
			liveMsgHandler.removeMessages(MSG_LIVE_SHOWNEXT);
    		liveMsgHandler.removeMessages(MSG_LIVE_DISMISS);
    		HashMap<String, String> params = new HashMap<String, String>(); params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "uid"+liveMsgIndex); 
			tts.speak(word.replace('#', ' '), TextToSpeech.QUEUE_FLUSH,params); 
		}
	}
	
	/**
	 * onInit maps the language check onto tts_status (2 unsupported, 3 missing data, 1 ready). On
	 * success it also attaches TTSComplete and loads the auto-speak preference into ttsing. If
	 * init fails, tts_status stays 0.
	 */
	public void createTextToSpeech(Context context, final Locale locale){
		  tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			    @Override
			    public void onInit(int status) {
			      if (status == TextToSpeech.SUCCESS) {
			        Locale localeToUse = locale;
			        if (locale == null) {
			          localeToUse = Locale.getDefault();
			        }

			        int result = tts.isLanguageAvailable(localeToUse);
			        switch (result) {
			          case TextToSpeech.LANG_NOT_SUPPORTED:
			        	  Log.d(TAG, "NOT SUPPORTED");
			        	  tts_status=2;
			              break;
			          case TextToSpeech.LANG_MISSING_DATA:
			        	  Log.d(TAG, "MISSING_DATA");
			        	  Log.d(TAG, "require data...");
			        	  tts_status=3;
			              break;
			          case TextToSpeech.LANG_AVAILABLE:
			          case TextToSpeech.LANG_COUNTRY_AVAILABLE:
			          case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
			            Log.d(TAG, "SUPPORTED");
			            tts_status=1; 
			            tts.setLanguage(locale);
			            tts.setOnUtteranceCompletedListener(new TTSComplete());
			            ttsing=mPrefs.getBoolean(SettingBase.KEY_TTS_AUTO, false);
			            break;
			        }
			      }
			    }
			  });
	}
	
	/**
	 * Normal fetch period of 30 minutes, the fallback for any intensity that is neither high nor
	 * low.
	 */
	private static final int TimeIntervalLiveFetch=1800*1000;//half an hour
	String keptMsgIntense=SettingBase.MSG_Intense_Normal;
	/**
	 * High gives 600,000 ms (10 min), low gives 3,600,000 ms (60 min), and anything else gives
	 * TimeIntervalLiveFetch (30 min).
	 */
	private long getLiveFetchDuration(String intense){
		return intense.equals(SettingBase.MSG_Intense_High)?600*1000:(intense.equals(SettingBase.MSG_Intense_Low)?3600*1000:TimeIntervalLiveFetch);
	}
	/**
	 * Static, so it is shared across service instances; onDestroy cancels and clears it, which
	 * ends the self-rescheduling fetch chain.
	 */
	private static Timer liveFetchTimer=null;
	
	/**
	 * Passing a null receiver only returns the sticky battery intent and registers nothing, so no
	 * unregister is needed.
	 */
	public static Intent detectBatteryStatus(Context context){
		return context.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	/**
	 * Returns BATTERY_STATUS_UNKNOWN for a null intent or any other action instead of failing.
	 */
	public static int getBatteryStatus(Intent intent){
		if (intent!=null && intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			return intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN);
		else
			return BatteryManager.BATTERY_STATUS_UNKNOWN;
	}
	
	/**
	 * Returns 0 both for a null intent and for a different action, so 0 cannot be told apart from
	 * a truly empty battery.
	 */
	public static int getBatteryLevel(Intent intent){
		if (intent==null){			
			Log.i(TAG, "null Intent in getBatteryLevel");
			return 0;
		}
		
		else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		else
			return 0;
	}	
	
	/**
	 * Teardown order matters: queued handler work and timers are stopped first, then listeners are
	 * removed, and the track writer is closed before the track files are inspected or deleted.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		 
		Log.i(TAG, "service onDestroy" );
				
		// Removes the boot notification posted in onStartCommand with the same id 0.
		try{
			((NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE)).cancel(0);
		}catch(Exception e){e.printStackTrace();}
		try{
			// Drops every queued paging, dismiss, toast and upload message so none of them runs
			// after the service is gone.
			liveMsgHandler.removeCallbacksAndMessages(null);
		}catch(Exception e){e.printStackTrace();}
				
		super.unregisterReceiver(myBatteryReceiver);
		super.unregisterReceiver(mRequestReceiver);
		super.unregisterReceiver(mHDMIReceiver);
		
		// Cancelling the static timer, and nulling it, also stops a LiveMessageFetchTask from
		// scheduling another run.
		try{liveFetchTimer.cancel();}catch(Exception ee){ee.printStackTrace();}
		liveFetchTimer=null;
		
		if (liveDialog!=null && liveDialog.isShowing())
			liveDialog.cancel();
		
		try{lm.removeUpdates(this);}catch(Exception ee){ee.printStackTrace();}
		lm=null;
		
		// Tells listeners there is no signal and resets the trip values to zero, with -1 for time
		// and direction, so their displays clear.
		Intent intent=new Intent(Signal.GPS_DATA_CHANGED);
		intent.putExtra(Signal.GPS_DATA_Extra_No_Signal, true);
		intent.putExtra(Signal.GPS_DATA_Extra_Time, -1L);
		intent.putExtra(Signal.GPS_DATA_Extra_Distance, 0f);
		intent.putExtra(Signal.GPS_DATA_Extra_Speed, 0f);
		intent.putExtra(Signal.GPS_DATA_Extra_Max_Speed, 0f);
		intent.putExtra(Signal.GPS_DATA_Extra_Direction, -1f);
		intent.putExtra(Signal.GPS_DATA_Extra_Elapsed_time, 0L);
		intent.putExtra(Signal.GPS_DATA_Extra_Average_Speed, 0f);
		sendBroadcast(intent);
		
		// The last fix is saved as floats, which is coarser than the doubles Location holds.
		Location currentLoc=((CarHomeApplication) getApplication()).getCurrentLocation();
		if (currentLoc!=null){
			SharedPreferences.Editor prefs = mPrefs.edit();
	      
			prefs.putFloat(Settings.KEY_LOCATION_LAST_LATITUDE, (float)currentLoc.getLatitude());
			prefs.putFloat(Settings.KEY_LOCATION_LAST_LONGITUDE, (float)currentLoc.getLongitude());
			prefs.commit();
		}
		
		// Closed before the file checks below, so the length seen reflects everything written.
		try{cachedFileWriter.close();cachedFileWriter=null;}catch(Exception ee){ee.printStackTrace();}
		
		String fileName=((CarHomeApplication) getApplication()).getTrackFilename();
		if (fileName!=null){
			try{
				File f=new File(fileName);
				
				// A track file that never received a line is removed whatever the recording
				// settings say.
				if (f.exists() && f.length()==0){
					f.delete();
				}
			}catch(Exception ee){ee.printStackTrace();}
		}
		
		boolean record=mPrefs.getBoolean(SettingBase.KEY_RECODRING_TRACK, false);
		//delete the uncommited track file.
		if (!record && isTemporaryRecordTrack() && fileName!=null){
			try{
				File f=new File(fileName);
				
				if (f.exists()){
					f.delete();
				}
			}catch(Exception ee){ee.printStackTrace();}
		}
		ContentProviderClient client=getApplicationContext().getContentResolver()
		         .acquireContentProviderClient(getApplicationContext().getResources().getString(R.string.provider_authority));
		// Calls the provider object directly through a local client, then releases the client.
		CarHomeModel.DeleteEmyptyNormalTracks((CarHomeProvider)client.getLocalContentProvider());
		client.release();
		try{tts.shutdown();}catch(Exception ee){ee.printStackTrace();}
		
		((CarHomeApplication) getApplication()).clearTrackValueAtQuit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same stub; returning true from onUnbind asks the system to call
		// onRebind on later binds.
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	
/*IBinder*/
	private final IBinder mBinder=new ServiceStub(this);
	
	/**
	 * Forwards each binder call to the service. Holding only a weak reference keeps binder objects
	 * held elsewhere from keeping the service reachable.
	 */
	static class ServiceStub extends ISystemService.Stub{
		
		WeakReference<SystemService> mService;
		
		ServiceStub(SystemService service){
			mService=new WeakReference<SystemService>(service);
		}

		@Override
		public boolean isGPSLocated() {
			return mService.get().isGPSLocated();
		}

		@Override
		public boolean isBatteryInfoAvailable() {
			return false;
		}

		@Override
		public int getBatteryChargingStatus() {
			return mService.get().getBatteryChargingStatus();
		}

		@Override
		public boolean isCharging() {
			return mService.get().isCharging();
		}

		@Override
		public int getBatteryLevel() {
			return mService.get().getBatteryLevel();
		}

		@Override
		public float getBatteryTemperature() {
			return mService.get().getBatteryTemperature();
		}

		@Override
		public int getBatteryHealthStatus() {
			return mService.get().getBatteryHealthStatus();
		}

		@Override
		public void setTemporaryRecordTrack(boolean t) {
			mService.get().setTemporaryRecordTrack(t);
		}

		@Override
		public boolean isTemporaryRecordTrack() {
			return mService.get().isTemporaryRecordTrack();
		}

		@Override
		public void startNewTrack() {
			mService.get().startNewTrack();
		}

		@Override
		public String getcurrentTrackFileName() {
			return mService.get().getcurrentTrackFileName();
		}

		@Override
		public void uploadNow() {
			mService.get().uploadNow();
		}

		@Override
		public boolean isHdmiInUse() {
			return mService.get().isHDMIInUse();
		}

		@Override
		public void fetchLiveMessages(boolean all) {
			mService.get().requestLiveMessage(all);
		}

		@Override
		public void showLiveMessages(boolean all) {
			mService.get().showLiveMessages(all);
		}

		/**
		 * Makes the next MSG_LIVE_FETCHED show all messages from the start instead of only the
		 * first unplayed one.
		 */
		@Override
		public void setShowAllSign() {
			mService.get().showAllConsumeSign=true;
		}

		/**
		 * Posts any code straight to the handler, unlike the service's own sendMessage, which
		 * passes only MSG_LIVE_FETCHED.
		 */
		@Override
		public void sendMessage(int message) {
			mService.get().getHandler().sendEmptyMessage(message);
		}
		
		@Override
		public void reportTraffic(int traffic) {
			Log.i(TAG, "reportTraffic"+traffic);
			mService.get().reportTraffic(traffic);
		}

		@Override
		public int getTTSStatus() {
			return mService.get().getTTSStatus();
		}

		@Override
		public void speak(String word) {
			mService.get().ttsSpeak(word);
		}
		
		@Override
		public void invokeCamera(){
			mService.get().startCamera();
		}
		
	};
	
	
	/**
	 * Recording that lasts one session: it turns on fix recording without the persistent
	 * preference, and onDestroy deletes its file unless that preference is on.
	 */
	public boolean temporaryRecordTrack=false;
	void setTemporaryRecordTrack(boolean t){
		temporaryRecordTrack=t;
	}
	boolean isTemporaryRecordTrack(){
		return temporaryRecordTrack;
	}
	void startNewTrack(){
		((CarHomeApplication) getApplication()).startNewTrack();
	}
	String getcurrentTrackFileName(){
		return ((CarHomeApplication) getApplication()).getTrackFilename();
	}
	
	
/*battery*/	
	boolean batteryInfoAvailable=false;
	int BatteryChargingStatus=BatteryManager.BATTERY_STATUS_UNKNOWN;
	/**
	 * -1 until the first battery intent arrives.
	 */
	int batteryLevel=-1;
	int batteryHealthStatus=BatteryManager.BATTERY_HEALTH_UNKNOWN;
	/**
	 * Time of the last accepted request, used for the 3-second throttle in handleRequestIntent.
	 */
	long lastRequestTime=-1L;
	/**
	 * Status is set before level so that setBatteryLevel's isCharging check sees the new status;
	 * temperature goes first, and every battery intent broadcasts it again.
	 */
	private void handleBatteryIntent(Intent intent) {
		if (intent==null)
			Log.i(TAG, "null Intent");
		else{
			batteryInfoAvailable=true;
			
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
				setBatteryTemperature(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
				setBatteryChargingStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
				setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
				setBatteryHealthStatus(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
			}
		}
	}
	/**
	 * The throttle runs before the null check, so even a null intent uses up the window. For
	 * example, requests at 0 ms and 2,000 ms: the second is ignored, and one at 3,000 ms is
	 * accepted. A reply goes out only for a temperature request and only once battery data has
	 * been seen.
	 */
	private void handleRequestIntent(Intent intent) {
		long currentTime=System.currentTimeMillis();
		if (currentTime-lastRequestTime<3*1000)//ignore same request in 3 seconds
			return;
					
		lastRequestTime=currentTime;
		
		if (intent==null ||intent.getAction()==null)
			Log.i(TAG, "null Intent");
		else{
			if (intent.getAction().equals(Signal.BroadcastRequestAction) && intent.getIntExtra(Signal.BroadcastRequestExtra, 0)==Signal.BroadcastRequestType_Temperature
					&& batteryInfoAvailable){
	            Intent intentSend=new Intent(Signal.Battery_Temperature_Action);
	            intentSend.putExtra(Signal.Battery_Temperature, batteryTemperature);
	            
	            sendBroadcast(intentSend);
			}
		}
	}
	public boolean isBatteryInfoAvailable() {
		return batteryInfoAvailable;
	}
	public int getBatteryChargingStatus() {
		return isBatteryInfoAvailable()?BatteryChargingStatus:
			BatteryManager.BATTERY_STATUS_UNKNOWN;
	}
	/**
	 * Broadcasts only on a change into charging or discharging; changes to full or not-charging
	 * are stored silently. Because the field starts at UNKNOWN, the first sticky intent reporting
	 * charging also broadcasts.
	 */
	public void setBatteryChargingStatus(int t) {
		if (BatteryChargingStatus!=t){
			if (t==BatteryManager.BATTERY_STATUS_CHARGING){
				Intent i=new Intent(Signal.BATTERY_CHARGING);
				sendBroadcast(i);
			}else if (t==BatteryManager.BATTERY_STATUS_DISCHARGING){
				Intent i=new Intent(Signal.BATTERY_DISCHARGING);
				sendBroadcast(i);
			}
			
		}
		BatteryChargingStatus = t;
	}
	
	/**
	 * FULL counts as charging, so a full battery on the charger never raises the low-level
	 * warning.
	 */
	public boolean isCharging(){
		return BatteryChargingStatus==BatteryManager.BATTERY_STATUS_CHARGING
				|| BatteryChargingStatus==BatteryManager.BATTERY_STATUS_FULL;
	}
	
	public static boolean isCharging(int status){
		return status==BatteryManager.BATTERY_STATUS_CHARGING
				|| status==BatteryManager.BATTERY_STATUS_FULL;
	}
	
	public int getBatteryLevel() {
		return isBatteryInfoAvailable()?batteryLevel:-1;
	}
	/**
	 * The low-battery broadcast repeats on every battery intent while the level stays under 15 and
	 * not charging, not just once per drop.
	 */
	public void setBatteryLevel(int l) {
		batteryLevel = l;
		if (!isCharging() && batteryLevel<BatteryLowLevel){
			onLowLevel(batteryLevel);
		}
	}
	public void onLowLevel(int level){
		Intent i=new Intent(Signal.LOW_BATTERY);
		// The level is sent boxed as a Long, so receivers must read it as a long extra.
		i.putExtra("level", Long.valueOf(level));
		sendBroadcast(i);
	}
	public float getBatteryTemperature() {
		return batteryTemperature;
	}
	/**
	 * The hot check is strict: with BatteryHotDegree 470, 471 warns and 470 does not.
	 */
	public void setBatteryTemperature(int t) {
		batteryTemperature = t;
		Intent intent=new Intent(Signal.Battery_Temperature_Action);
		intent.putExtra(Signal.Battery_Temperature, batteryTemperature);
		sendBroadcast(intent);
		
		if (batteryTemperature>BatteryHotDegree)
			onHotDegree(t);
	}
	public void onHotDegree(int degree){
		Intent i=new Intent(Signal.HOT_BATTERY);
		i.putExtra("degree", Long.valueOf(degree));
		sendBroadcast(i);
	}
	public int getBatteryHealthStatus() {
		return isBatteryInfoAvailable()?batteryHealthStatus:
			BatteryManager.BATTERY_HEALTH_UNKNOWN;
	}
	public void setBatteryHealthStatus(int t) {
		batteryHealthStatus = t;
	}

/*kept gps*/	
	public void subscribeToLocationUpdates() {
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);        
        
        try{
	        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
	                this);
        }catch(Exception ee){ee.printStackTrace();
        
        	// fall back to the best available provider
        	try{
	        	Criteria criteria = new Criteria();
	    		String bestProvider = lm.getBestProvider(criteria, true);
	    		Log.i(TAG, "change provider: "+bestProvider);
	
		        lm.requestLocationUpdates(bestProvider, 0, 0,
		                    this);
		    }catch(Exception e){e.printStackTrace();}
        }
	}
	
	@Override
	public synchronized void onLocationChanged(Location loc) {
		gpslocated=true;
		long current=System.currentTimeMillis();
		boolean record=mPrefs.getBoolean(SettingBase.KEY_RECODRING_TRACK, false);
		String upload = mPrefs.getString(SettingBase.KEY_RECODRING_UPLOAD,SettingBase.UPLOAD_Normal);
				
		((CarHomeApplication) getApplication()).setCurrentLocation(loc);
		
		if (record || isTemporaryRecordTrack()){
			boolean doFileStore=false;
			// File thinning: a fix is written if it is the first, or if it moved at least 50 m or
			// the bearing changed by at least 20 degrees. For example, 30 m and 10° is skipped,
			// and 60 m is written and becomes the new reference.
			if (lastFiledLoc==null){
				lastFiledLoc=loc;
				doFileStore=true;
			}else {
	    		float dis=Math.abs(loc.distanceTo(lastFiledLoc));
	    		float angle=Math.abs(lastFiledLoc.getBearing()-loc.getBearing())%360;
	    		if (angle<20 && dis<50)
	    			doFileStore=false;
	    		else{
	    			doFileStore=true;
	    			lastFiledLoc=loc;
	    		}
			}
			
	    	if (doFileStore){//store in file
		    	try{
			    	// A null file name is thrown to the outer catch, which skips the file write
			    	// but still lets the upload part below run.
			    	String fileName=((CarHomeApplication) getApplication()).getTrackFilenameForceCreate();
			    	if (fileName==null){
			    		Log.i(TAG, "trackfile null error");
			    		throw  new Exception("trackfile null error");
			    	}
			    		
		    		File f=new File(fileName);
		    		if(!f.exists()){
		    			try {
							f.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
		    				throw new Exception("create trackfile fail");
						}
		    		}
		    		boolean fileChanged=false;
		    		// The writer stays open across fixes and is reopened in append mode only when
		    		// the application reports a different track file.
		    		if (cachedFileName!=null && !cachedFileName.equals(fileName))
		    			fileChanged=true;
		    		
			    	if (cachedFileWriter==null || cachedFileName==null || fileChanged){
			    		if (cachedFileWriter!=null)
			    			try{cachedFileWriter.close();}catch(Exception ee){ee.printStackTrace();}
			    			
			    		cachedFileWriter=null;
			    		cachedFileName=fileName;
			    		try{
				    		cachedFileWriter=new FileWriter(f, true);
			    		}catch(IOException e){
			    			e.printStackTrace();
			    			try{cachedFileName=null;cachedFileWriter.close();cachedFileWriter=null;return;}catch(Exception ee){ee.printStackTrace();}
			    		}
			    	}			    	
			    	
			    	try{
			    		// Flushing after each line puts every stored fix on disk even if the
			    		// process dies later.
			    		cachedFileWriter.append(CarHomeModel.onePositionLine(loc));
			    		cachedFileWriter.flush();
			    	}catch(IOException e){
			    		e.printStackTrace();
			    		try{cachedFileName=null;cachedFileWriter.close();cachedFileWriter=null;}catch(Exception ee){ee.printStackTrace();}	    				   
			    	}
		    	}catch(Exception ee){ee.printStackTrace();}
	    	}	    				
	    	      	  
	    	try{	
	    		// Database thinning: a fix is inserted on a bearing change over 40°, a move over
	    		// 120 m, or more than 90 s since the last insert. For example, 100 m, 10° and 60 s
	    		// is skipped; the same at 95 s is inserted.
	    		if (!upload.equals(SettingBase.UPLOAD_Not)){//upload is not disabled
	    			if (lastUploadLoc!=null){
	    				float dis=Math.abs(loc.distanceTo(lastUploadLoc));
			    		float angle=Math.abs(lastUploadLoc.getBearing()-loc.getBearing())%360;
			    		if (angle>40 || dis>120 || current-KeptLastRecord>(90*1000)){
			    			insertInDB(loc);
			    			KeptLastRecord=current;
			    			lastUploadLoc=loc;
			    		}
	    			}else{
	    				lastUploadLoc=loc;
	    				insertInDB(loc);
		    			KeptLastRecord=current;
	    			}
	    			
	    			// Unless uploads are manual, a fix arriving after the interval (7 min normal,
	    			// 2 min realtime) queues MSG_UploadData; KeptLastUpload advances only inside
	    			// uploadTaskRun, so until that runs, each later fix posts again.
	    			if (!upload.equals(SettingBase.UPLOAD_Manually)){
		    			if (current>(KeptLastUpload+getUploadDuration(upload))) {
		    				getHandler().sendEmptyMessageDelayed(MSG_UploadData, 100);//spawn in this message queue.
		    			}				
	    			}
	    		}
	    	}catch(Exception e){e.printStackTrace();}
	    	}
	} 
	/**
	 * Set at construction, so the first automatic upload from fixes waits one full interval after
	 * the service starts.
	 */
	long KeptLastUpload=System.currentTimeMillis();
	long KeptLastRecord=System.currentTimeMillis();	
	
	/**
	 * Stores the fix under the application's current track id together with its running summary;
	 * if the update reports failure, a short toast is shown.
	 */
	public void insertInDB(Location loc){
		CarHomeApplication app=(CarHomeApplication)getApplication();
		ContentProviderClient client=getApplicationContext().getContentResolver()
		         .acquireContentProviderClient(getApplicationContext().getResources().getString(R.string.provider_authority));
		boolean ret=CarHomeModel.updateTrackData(this, 
	  			  (CarHomeProvider)client.getLocalContentProvider(),
		         app.getTrackId(), loc, 
		         app.tourSummary());
		client.release();
		if (!ret)
			Toast.makeText(getApplicationContext(), R.string.toast_trackdatasave_err, 
			    		 Toast.LENGTH_SHORT).show();	
	}
	/**
	 * Owned by onLocationChanged, which opens it, and closed in onDestroy.
	 */
	FileWriter cachedFileWriter=null;
	String cachedFileName=null;
	/**
	 * Last fix written to the file; the reference for the 50 m / 20° thinning.
	 */
	private Location lastFiledLoc=null;
	/**
	 * Last fix inserted in the database; the reference for the 120 m / 40° / 90 s thinning.
	 */
	private Location lastUploadLoc=null;
	
	/**
	 * OUT_OF_SERVICE broadcasts no-signal and clears gpslocated. Every other status falls to the
	 * else branch, where only AVAILABLE while not located changes anything.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (status==LocationProvider.OUT_OF_SERVICE){
			Toast.makeText(getApplicationContext(), R.string.gps_located, 
		    		 Toast.LENGTH_SHORT).show();
			Intent intent=new Intent(Signal.GPS_DATA_CHANGED);
			intent.putExtra(Signal.GPS_DATA_Extra_No_Signal, true);
			((CarHomeApplication)getApplication()).setElapsedTime();
			intent.putExtra(Signal.GPS_DATA_Extra_Time, ((CarHomeApplication)getApplication()).currentRecordTime);
			intent.putExtra(Signal.GPS_DATA_Extra_Elapsed_time, ((CarHomeApplication)getApplication()).elapsedRecordTime);
			((CarHomeApplication)getApplication()).direction=-1f;
			intent.putExtra(Signal.GPS_DATA_Extra_Direction, -1f);
			intent.putExtra(Signal.GPS_DATA_Extra_Speed, 0f);
			sendBroadcast(intent);
			try{
				if (gpslocated){
					gpslocated=false;
					Toast.makeText(getApplicationContext(), R.string.gps_lost, 
				    		 Toast.LENGTH_SHORT).show();
				}
			}catch(Exception ee){ee.printStackTrace();}
			if (status==LocationProvider.TEMPORARILY_UNAVAILABLE){
				((CarHomeApplication)getApplication()).setElapsedTime();
				intent.putExtra(Signal.GPS_DATA_Extra_Time, ((CarHomeApplication)getApplication()).currentRecordTime);
				intent.putExtra(Signal.GPS_DATA_Extra_Elapsed_time, ((CarHomeApplication)getApplication()).elapsedRecordTime);
				((CarHomeApplication)getApplication()).direction=-1f;
				intent.putExtra(Signal.GPS_DATA_Extra_Direction, -1f);
				sendBroadcast(intent);
				
				if (gpslocated){
					gpslocated=false;
					Toast.makeText(getApplicationContext(), R.string.gps_lost, 
				    		 Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			try{
				// Regaining service marks the fix as located before a location arrives, and
				// broadcasts a signal-present update with fresh times.
				if (status==LocationProvider.AVAILABLE && !gpslocated){		
					gpslocated=true;
					Intent intent=new Intent(Signal.GPS_DATA_CHANGED);
					((CarHomeApplication)getApplication()).setElapsedTime();
					intent.putExtra(Signal.GPS_DATA_Extra_Time, ((CarHomeApplication)getApplication()).currentRecordTime);
					intent.putExtra(Signal.GPS_DATA_Extra_Elapsed_time, ((CarHomeApplication)getApplication()).elapsedRecordTime);
					intent.putExtra(Signal.GPS_DATA_Extra_No_Signal, false);
					sendBroadcast(intent);
					Toast.makeText(getApplicationContext(), R.string.gps_located, 
				    		 Toast.LENGTH_SHORT).show();
				}	
			}catch(Exception ee){ee.printStackTrace();}
		}
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		// Enabling the provider counts as located even before a fix; the broadcast carries times
		// but no No_Signal extra.
		if (!gpslocated){
			gpslocated=true;
			Intent intent=new Intent(Signal.GPS_DATA_CHANGED);
			((CarHomeApplication)getApplication()).setElapsedTime();
			intent.putExtra(Signal.GPS_DATA_Extra_Time, ((CarHomeApplication)getApplication()).currentRecordTime);
			intent.putExtra(Signal.GPS_DATA_Extra_Elapsed_time, ((CarHomeApplication)getApplication()).elapsedRecordTime);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Set by any fix, by AVAILABLE or by provider enable, and cleared by disable or
	 * OUT_OF_SERVICE; traffic reports need it to be true.
	 */
	boolean gpslocated=false;
	public boolean isGPSLocated(){
		return gpslocated;
	}
	
	/**
	 * Always broadcasts no-signal with zero speed; the "lost" toast appears only when a fix had
	 * been held.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		Intent intent=new Intent(Signal.GPS_DATA_CHANGED);
		intent.putExtra(Signal.GPS_DATA_Extra_No_Signal, true);
		((CarHomeApplication)getApplication()).setElapsedTime();
		intent.putExtra(Signal.GPS_DATA_Extra_Time, ((CarHomeApplication)getApplication()).currentRecordTime);
		intent.putExtra(Signal.GPS_DATA_Extra_Elapsed_time, ((CarHomeApplication)getApplication()).elapsedRecordTime);
		intent.putExtra(Signal.GPS_DATA_Extra_Speed, 0f);
		intent.putExtra(Signal.GPS_DATA_Extra_Direction, -1f);
		sendBroadcast(intent);
		try{
			if (gpslocated){
				gpslocated=false;
				Toast.makeText(getApplicationContext(), R.string.gps_lost, 
			    		 Toast.LENGTH_SHORT).show();
			}
		}catch(Exception ee){ee.printStackTrace();}
		
	}

	// live messages	
	public boolean showAllConsumeSign=false;
	/**
	 * Created with no looper argument, so it runs on the thread that built the service; the
	 * dialog, its views and the TTS calls that react to these messages are all touched from here.
	 */
	private final Handler liveMsgHandler=new Handler(){
		@Override
        public void handleMessage(Message msg) {
			TreeMap<String,LiveMessage> liveMsgs=((CarHomeApplication)getApplication()).getLiveMessages();
			// Does nothing while paused or with the screen off. Otherwise it opens the dialog on
			// the first unplayed message in key order; for example, with three messages of which
			// the first two are played, liveMsgIndex becomes 2.
			if (msg.what==SystemService.MSG_LIVE_FETCHED){
				boolean pause=mPrefs.getBoolean(SettingBase.KEY_MSG_Pause, false);
				if (!pause){
					PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);
					if (pm.isScreenOn()){
						int count=0;
						for (String mid:liveMsgs.keySet()){
							LiveMessage livemsg=liveMsgs.get(mid);
							if (!livemsg.played){
								liveMsgIndex=count;
								
								if (showAllConsumeSign){
									showAllConsumeSign=false;
									showLiveMessages(true);
								}else
									showLiveMessages(false);
								break;
							}								
							
							count++;
						}
						
						// If every message was already played the loop ends without showing
						// anything, but a pending show-all request still replays all of them from
						// index 0.
						if (showAllConsumeSign){
							showAllConsumeSign=false;
							showLiveMessages(true);
						}
					}
				}
			}else if (msg.what==SystemService.MSG_LIVE_SHOWNEXT){
				// Clears pending timers so a manual "next" and the automatic one cannot both fire.
				liveMsgHandler.removeMessages(SystemService.MSG_LIVE_SHOWNEXT);
	    		liveMsgHandler.removeMessages(SystemService.MSG_LIVE_DISMISS);
	    		
				// Advances only while the dialog is visible and not on the last message; otherwise
				// the request is dropped.
				if (liveDialog!=null 
						&& liveDialog.isShowing() 
						&& liveMsgIndex<liveMsgs.size()-1){
					showLiveMsg(liveMsgIndex+1);
				}
			}else if (msg.what==SystemService.MSG_LIVE_DISMISS){
				if (liveDialog!=null && liveDialog.isShowing())
					liveDialog.dismiss();
			}else if (msg.what == MSG_TrafficReportSuccess) {
				Toast.makeText(getApplicationContext(), R.string.toast_traffic_report_suc, Toast.LENGTH_SHORT).show();
			}else if (msg.what == MSG_TrafficReportError) {
				Toast.makeText(getApplicationContext(), R.string.toast_traffic_report_err, Toast.LENGTH_SHORT).show();
			}else if (msg.what == MSG_UploadData) { 
				 Log.i(TAG, "planning upload");
				uploadTaskRun();
			}
		}
	};
	
	/**
	 * Built once, lazily, and reused; the view fields below are filled when it is created.
	 */
	Dialog liveDialog = null;
	TextView countView = null;
	TextView timeView = null;
	TextView nameView = null;
	TextView contentView = null;
	ImageView NotifyTypeView = null;
	
	/**
	 * Reloads the auto-speak preference each time the dialog is opened. Show-all clears every
	 * played flag and starts again at index 0.
	 */
	private void showLiveMessages(boolean showall){	
		if (tts_status==1)
			ttsing=mPrefs.getBoolean(SettingBase.KEY_TTS_AUTO, false);
		if (showall){
			TreeMap<String,LiveMessage> liveMsgs=((CarHomeApplication)getApplication()).getLiveMessages();
			if (liveMsgs.size()>0)
				for (LiveMessage msg:liveMsgs.values())
					msg.played=false;
			
			liveMsgIndex=0;
		}
		showLiveMessageBox();
	}

	/**
	 * TYPE_SYSTEM_ALERT lets a service with no activity put the dialog over other apps.
	 * requestWindowFeature must come before setContentView, as Android requires.
	 */
	private void showLiveMessageBox() {
		if(liveDialog == null)
		{
			liveDialog =new Dialog(this, R.style.Theme_Dialog);
			Drawable drawable= getResources().getDrawable(R.drawable.livedialogshape);
			liveDialog.getWindow().setBackgroundDrawable(drawable);
			liveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
			liveDialog.setContentView(R.layout.livedialog);
			liveDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			
			// Dismissing also sets the pause flag, so later fetch results stop opening the dialog
			// until the flag is cleared, as onCreate does.
			liveDialog.findViewById(R.id.dismiss_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					liveDialog.dismiss();
					SharedPreferences.Editor edit=mPrefs.edit();
					edit.putBoolean(SettingBase.KEY_MSG_Pause, true);
					edit.commit();
				}
			});
			
			// A traffic report needs a GPS fix; without one it only shows a toast at the top of
			// the screen.
			liveDialog.findViewById(R.id.report_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isGPSLocated())
						reportTraffic(Signal.Traffic_4);
					else{
						Toast toast=Toast.makeText(getApplicationContext(), 
					             com.weibo.android.R.string.utils_traffic_toast_gps_not_located,
					             Toast.LENGTH_SHORT);
					     toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					     toast.show();
					}
				}
			});
			
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// application context, not from an activity.
			liveDialog.findViewById(R.id.btnset).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					liveDialog.dismiss();
					//invoke free drive
					Intent dialogIntent = new Intent(getBaseContext(), FreeDriveActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(dialogIntent);
				}
			});
			
			liveDialog.findViewById(R.id.camera_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					liveDialog.dismiss();
					//invoke camera
					startCamera();
				}
			});
			
			liveDialog.findViewById(R.id.previous_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPrevious();
				}
			});
			
			// The next button, the text and the name all send the same advance message, so paging
			// always goes through the handler.
			liveDialog.findViewById(R.id.next_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					liveMsgHandler.sendEmptyMessage(SystemService.MSG_LIVE_SHOWNEXT);
				}
			});
			
			liveDialog.findViewById(R.id.link_text_view).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					liveMsgHandler.sendEmptyMessage(SystemService.MSG_LIVE_SHOWNEXT);
				}
			});
			liveDialog.findViewById(R.id.contact_name_text_view).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					liveMsgHandler.sendEmptyMessage(SystemService.MSG_LIVE_SHOWNEXT);
				}
			});
			
			// Toggles reading aloud: turning it off stops current speech; turning it on either
			// reports unsupported TTS or reads the shown message through ttsSupport.
			liveDialog.findViewById(R.id.ttsbutton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ttsing){
						ttsing=false;
						if (tts.isSpeaking())
							tts.stop();
					}else{
						if (tts_status==2){
	        	    		Toast toast=Toast.makeText(getBaseContext(), 
					             com.weibo.android.R.string.utils_toast_tts_notsupport,
					             Toast.LENGTH_SHORT);
					        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					        toast.show();
	        			}else ttsSupport();
					}
				}
			});
			
			// Cached once so showLiveMsg and ttsSupport can fill and read them without new
			// lookups.
			countView = (TextView)liveDialog.findViewById(R.id.notification_count_text_view);
			timeView = (TextView)liveDialog.findViewById(R.id.notification_info_text_view);
			nameView = (TextView)liveDialog.findViewById(R.id.contact_name_text_view);
			contentView = (TextView)liveDialog.findViewById(R.id.link_text_view);
			NotifyTypeView = (ImageView)liveDialog.findViewById(R.id.notification_type_icon_image_view);
		}
		showLiveMsg(liveMsgIndex);
	}
	
	/**
	 * Clears every played flag first; otherwise, after going back, showLiveMsg would see the
	 * earlier message as played and skip forward again. Index 0 minus one is clamped to 0 in
	 * showLiveMsg.
	 */
	private void showPrevious() {
		TreeMap<String,LiveMessage> liveMsgs=((CarHomeApplication)getApplication()).getLiveMessages();
		if (liveMsgs.size()>0)
			for (LiveMessage msg:liveMsgs.values())
				msg.played=false;
		
		liveMsgHandler.removeMessages(SystemService.MSG_LIVE_SHOWNEXT);
		liveMsgHandler.removeMessages(SystemService.MSG_LIVE_DISMISS);
		
		showLiveMsg(liveMsgIndex-1);
	}
	
	/**
	 * Clamps the index into range: for example, with three messages, 5 becomes 2 and the counter
	 * reads "3/3". It then walks the TreeMap keys to that position. A message already played is
	 * skipped by posting an advance instead of being shown.
	 */
	private void showLiveMsg(int msgIdx) {
		if (msgIdx < 0)
			msgIdx = 0;
		
		if (ttsing && tts.isSpeaking())
			tts.stop();
		
		TreeMap<String,LiveMessage> liveMsgs=((CarHomeApplication)getApplication()).getLiveMessages();
		if (!liveMsgs.isEmpty()){
			if (msgIdx<liveMsgs.size())
				liveMsgIndex=msgIdx;
			else
				liveMsgIndex=liveMsgs.size()-1;
			
			// The counter is one-based while liveMsgIndex is zero-based.
			countView.setText((liveMsgIndex+1)+"/"+liveMsgs.size());
			
			int count=0;
			for (String mid:liveMsgs.keySet()){
				if (count<liveMsgIndex){
					count++;
					continue;
				}
				LiveMessage msg=liveMsgs.get(mid);					

				if (msg.played){
					liveMsgHandler.sendEmptyMessage(SystemService.MSG_LIVE_SHOWNEXT);
					return;
				}else{
					if (msg.create_at_date!=null)
						timeView.setText(DateUtils.getRelativeTimeSpanString(
							msg.create_at_date.getTime(), 
							System.currentTimeMillis(), 0, 
							DateUtils.FORMAT_ABBREV_RELATIVE));
					else
						timeView.setText(msg.created_at);
					
					nameView.setText(msg.user.name);
					contentView.setText(msg.text);
					
					// Type "0" gets the traffic icon; every other value gets the weather icon.
					if (msg.mType.equals("0"))
						NotifyTypeView.setImageResource(R.drawable.traffic);
					else
						NotifyTypeView.setImageResource(R.drawable.weather);
					
					// Marked played so a later fetch opens on the next unplayed message instead of
					// this one.
					msg.played=true;
					
					break;
				}
			}
			
			// Both listeners are set again on every show; closing the dialog either way stops any
			// speech in progress.
			liveDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (ttsing){
			    		try{
			    			stopTTS();
			    		}catch(Exception ee){ee.printStackTrace();}
			    	}
				}
			});
			
			liveDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (ttsing){
			    		try{
			    			stopTTS();
			    		}catch(Exception ee){ee.printStackTrace();}
			    	}
				}
			});
			liveDialog.show();
			
			// When reading aloud, TTSComplete drives the next step; otherwise a 10-second timer
			// advances, or on the last message closes the dialog.
			if (ttsing){
		    	ttsSupport();
			}else{
				if (liveMsgIndex == liveMsgs.size() - 1)
					liveMsgHandler.sendEmptyMessageDelayed(SystemService.MSG_LIVE_DISMISS, TimeIntervalShow);
				else
					liveMsgHandler.sendEmptyMessageDelayed(SystemService.MSG_LIVE_SHOWNEXT, TimeIntervalShow);
			}			
		} else {
			// With no messages the dialog is hidden and every pending advance or dismiss is
			// cancelled.
			if (liveDialog.isShowing()) {
				liveDialog.dismiss();
			}
			liveMsgHandler.removeMessages(SystemService.MSG_LIVE_SHOWNEXT);
			liveMsgHandler.removeMessages(SystemService.MSG_LIVE_DISMISS);
		}
			
	}
	
	/**
	 * Shows a toast for each not-ready status. When ready, it speaks exactly what the dialog
	 * shows: name, time and text joined with no separator, with '#' replaced by a space in the
	 * text only.
	 */
	private void ttsSupport(){
		if (tts_status==2){
    		Toast.makeText(getApplicationContext(), com.weibo.android.R.string.utils_toast_tts_notsupport, Toast.LENGTH_SHORT).show();
    	}else if (tts_status==3){
    		Toast.makeText(getApplicationContext(), R.string.utils_toast_tts_missdata, Toast.LENGTH_SHORT).show();	    		              
    	}else if (tts_status==0){
    		Toast.makeText(getApplicationContext(), R.string.utils_toast_tts_init, Toast.LENGTH_SHORT).show();
    	}else if (tts_status==1 && tts!=null) {
    		ttsing=true;
    		liveMsgHandler.removeMessages(SystemService.MSG_LIVE_SHOWNEXT);
    		liveMsgHandler.removeMessages(SystemService.MSG_LIVE_DISMISS);
    		HashMap<String, String> params = new HashMap<String, String>(); params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "uid"+liveMsgIndex); 
			tts.speak(nameView.getText().toString()+timeView.getText().toString()+contentView.getText().toString().replace('#', ' '), TextToSpeech.QUEUE_FLUSH,params); 
    	}
    }
	
	private void stopTTS(){
		if (ttsing && tts.isSpeaking()) 
			tts.stop();
	}

	/**
	 * The engine reports completion off the main thread, so this only posts handler messages. The
	 * id check ignores a finished utterance for a message other than the current one; a 400 ms
	 * pause follows before the next step or the close.
	 */
	private class TTSComplete implements TextToSpeech.OnUtteranceCompletedListener{
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			if (ttsing){
		    if (tts.isSpeaking()) tts.stop();			
			if (utteranceId!=null && utteranceId.equals("uid"+liveMsgIndex)){
			    liveMsgHandler.removeMessages(SystemService.MSG_LIVE_SHOWNEXT);
			    liveMsgHandler.removeMessages(SystemService.MSG_LIVE_DISMISS);
			    TreeMap<String,LiveMessage> liveMsgs=((CarHomeApplication)getApplication()).getLiveMessages();
			    if (liveMsgIndex==liveMsgs.size()-1)
			    	liveMsgHandler.sendEmptyMessageDelayed(SystemService.MSG_LIVE_DISMISS, 400);
			    else
			    	liveMsgHandler.sendEmptyMessageDelayed(SystemService.MSG_LIVE_SHOWNEXT, 400);
			}
			}
		}				
	}
	
	/**
	 * Of all the codes, only MSG_LIVE_FETCHED is passed on.
	 */
	public void sendMessage(int message){
		if(message == SystemService.MSG_LIVE_FETCHED){
			liveMsgHandler.sendEmptyMessage(message);
		}
	}

	/**
	 * Reports go out only with a fix; MSG_TrafficReportSuccess and MSG_TrafficReportError on the
	 * handler show the result toasts.
	 */
	public void reportTraffic(int traffic) {
		if(gpslocated){
			apiInterface.reportTraffic(this, traffic);
		}else
			Toast.makeText(getApplicationContext(), com.weibo.android.R.string.utils_traffic_toast_gps_not_located, Toast.LENGTH_SHORT).show();
	}
	
	public void requestLiveMessage(boolean evenClosed){		
			apiInterface.requestLiveMessage(this, evenClosed);
	}
	
	public Handler getHandler(){
		return liveMsgHandler;
	}
	
	/**
	 * Runs on the Timer thread. If the intensity setting changed, it replaces the timer with one
	 * using the new period and fetches nothing this round; for example, switching normal to high
	 * makes the next run 10 minutes later.
	 */
	private class LiveMessageFetchTask extends TimerTask{
		@Override
		public void run() {
			String msgIntense=mPrefs.getString(SettingBase.KEY_MSG_Intense, 
					SettingBase.MSG_Intense_Normal);
			if (!msgIntense.equals(keptMsgIntense)){
				keptMsgIntense=msgIntense;
				try{
					// A task may cancel its own timer; the current run still finishes and a fresh
					// Timer takes over.
					liveFetchTimer.cancel();
				}catch(Exception ee){ee.printStackTrace();}
				try{
					liveFetchTimer=new Timer();
				    liveFetchTimer.schedule(new LiveMessageFetchTask(), 
				    		getLiveFetchDuration(keptMsgIntense));
				}catch(Exception ee){ee.printStackTrace();}
			}else{
				// Each run schedules its successor on the same timer, giving a repeating fetch
				// whose period can change. A timer that onDestroy cancelled or cleared ends the
				// fetches.
				try{
					liveFetchTimer.schedule(new LiveMessageFetchTask(), 
				    		getLiveFetchDuration(keptMsgIntense));
					
					requestLiveMessage(false);
				}catch(Exception ee){ee.printStackTrace();}
			}
		}		
	}

	private static final int MSG_UploadData=6;	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
	 */
	public void startCamera(){
		Intent dialogIntent = new Intent(getBaseContext(), CameraActivity.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(dialogIntent);
	}
	
	/**
	 * Removing queued upload messages first folds repeated requests into one run 100 ms later.
	 */
	private void uploadNow(){
		getHandler().removeMessages(SystemService.MSG_UploadData);
		getHandler().sendEmptyMessageDelayed(SystemService.MSG_UploadData, 100);
	}
	
	private static final long TIME_UPLOAD_MIN=120*1000;//2 mins
	private static final long TIME_UPLOAD_AVG=420*1000;//7 mins
	
	/**
	 * Runs on the handler's thread and drops any other queued upload message. It uploads only when
	 * the persistent recording preference is on and upload is not disabled; KeptLastUpload is
	 * stamped once the requests are issued, not when they finish.
	 */
	public synchronized void uploadTaskRun(){//run in MessageQueueThread
		getHandler().removeMessages(MSG_UploadData);
		
		boolean record=mPrefs.getBoolean(SettingBase.KEY_RECODRING_TRACK, false);
		String upload = mPrefs.getString(SettingBase.KEY_RECODRING_UPLOAD,SettingBase.UPLOAD_Normal);
		
		if (record && !upload.equals(SettingBase.UPLOAD_Not)){//upload is not disabled
			try{
		    	requestUploadTracks();
		    	KeptLastUpload=System.currentTimeMillis();
			}catch(Exception ee){ee.printStackTrace();}	
		}
	}
	
	/**
	 * Realtime gives 2 minutes; normal, null and any other value, manual included, give 7 minutes.
	 */
	private long getUploadDuration(String upload) {
		if (upload==null || upload.equals(SettingBase.UPLOAD_Normal))
			return TIME_UPLOAD_AVG;
		else if (upload.equals(SettingBase.UPLOAD_Realtime))
   		 	return TIME_UPLOAD_MIN;
		return TIME_UPLOAD_AVG;
	}

	/**
	 * Reads every track row, then releases the provider client before any upload request is made.
	 * Each row with more than 10 characters of trimmed track data is sent.
	 */
	public void requestUploadTracks() {
    	CarHomeApplication app=((CarHomeApplication) getApplication());
    	ContentProviderClient client=getApplicationContext().getContentResolver()
		.acquireContentProviderClient(getApplicationContext().getResources().getString(R.string.provider_authority));
    	CarHomeProvider resolver=(CarHomeProvider)client.getLocalContentProvider();
    	
    	long currentTrackid=app.getTrackId();
    	
		List<ContentValues> tracksData=CarHomeModel.getTrackData(resolver);				
		client.release();
		if (tracksData!=null && tracksData.size()>0){
		for (ContentValues oneRow:tracksData){
			long trackid=oneRow.getAsLong(CarHomeConfiguration.Tracks._ID);
			String trackData=oneRow.getAsString(CarHomeConfiguration.Tracks.TRACKDATA);
			
			boolean trackDefined=false;
			// CHANGED equal to 1 marks a track that takes the saved name and description; blank
			// values become a single space.
			if (oneRow.getAsInteger(CarHomeConfiguration.Tracks.CHANGED)==1)
				trackDefined=true;
			String trackName=null, trackDesc=null;
			if(trackDefined){
				trackName=mPrefs.getString(SettingBase.KEY_TrackName, null);
				if (trackName==null || trackName.trim().length()==0)
					trackName=" ";
				trackDesc=mPrefs.getString(SettingBase.KEY_TrackDesc, null);
				if (trackDesc==null || trackDesc.trim().length()==0)
					trackDesc=" ";
			}
			String trackSummay=null;
			// The track being recorded uses the application's live summary instead of the stored
			// one.
			if (currentTrackid==trackid){
				trackSummay=app.tourSummary();		
			}else trackSummay=oneRow.getAsString(CarHomeConfiguration.Tracks.TRACKSUMMARY);
			
			// Queued upload messages are dropped both before and after each request, so uploads
			// queued while sending do not start a second run.
			if (trackData!=null && trackData.trim().length()>10){
				getHandler().removeMessages(SystemService.MSG_UploadData);
				apiInterface.requestUploadTrack(this, trackid,trackName, trackDesc, trackData,trackSummay);
				getHandler().removeMessages(SystemService.MSG_UploadData);
			}
			
		}//end for
		}		
		
     }
}
