/*
 * Switches into car mode when HDMI is connected and the HDMI auto-launch setting is on. Power
 * connected schedules a check 1400 ms later, which registers a throwaway receiver only to read the
 * last sticky HDMI audio plug broadcast and then unregisters it. A vendor HDMI event action
 * carries the state as a string extra instead. Either path becomes MSG_CONNECT or MSG_DISCONNECT
 * on one static handler created on first use; connect shows a toast and queues MSG_ENABLE, and
 * disconnect does nothing. Broadcasts are dropped at once while the UI is already in car mode.
 */
package com.eltelor.cardock.receiver;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.eltelor.cardock.R;
import com.eltelor.cardock.settings.Settings;

public class HDMILaunchReceiver extends BroadcastReceiver
{
	private static final String TAG = "HDMILaunchReceiver";
	
	public static final String SONYEXTRA_HDMI_STATE = "com.sonyericsson.intent.extra.HDMI_STATE";
	public static final String SONYHDMISTATE_INUSE = "HDMI_IN_USE";
	public static final String SONYHDMISTATE_OFF = "HDMI_OFF";
	
	public static String SONYHDMIINTENT = "com.sonyericsson.intent.action.HDMI_EVENT";

    private static Handler mHandler = null;

    @Override
	public void onReceive(Context context, Intent intent) 
	{
    	UiModeManager mUiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		// Checked first, so while in car mode no handler is created and no delayed check is
		// scheduled.
		if (mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR)
			return; 
		
    	String action = intent.getAction();
	
		int what = -1;
		
		// create the handler if it has not been created yet
		if (mHandler == null)
			mHandler = new HDMIMessageHandler(this,context);
		
		if (action != null && action.equals(Intent.ACTION_POWER_CONNECTED))
		{
			
			try
			{
				// Bound to the looper of the thread running onReceive; the same handler is passed
				// to registerReceiver, so the delayed runnable and the temporary receiver both run
				// there.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						HDMILaunchReceiver receiver = new HDMILaunchReceiver();
						IntentFilter filter = new IntentFilter(
								"android.intent.action.HDMI_AUDIO_PLUG");
						// For a sticky broadcast, registerReceiver returns the last
						// HDMI_AUDIO_PLUG intent sent, or null if none has been sent yet.
						Intent ret = context.getApplicationContext()
								.registerReceiver(receiver, filter,
										null, handler);

						if (ret != null && ret.getAction() != null
								&& ret.getAction().equals("android.intent.action.HDMI_AUDIO_PLUG"))
						{
							// The state extra is 1 for plugged and 0 for unplugged; a missing
							// extra gives -1 and sends nothing.
							int state = ret.getIntExtra("state", -1);
							
							if (state == 1)
							{
								mHandler.sendMessage(mHandler.obtainMessage(HDMIMessageHandler.MSG_CONNECT, null));
							}
							else if (state == 0)
							{
								mHandler.sendMessage(mHandler.obtainMessage(HDMIMessageHandler.MSG_DISCONNECT, null));
							}
						}
						// The receiver only reads the sticky broadcast, so it is unregistered
						// whether or not one was returned.
						context.getApplicationContext()
								.unregisterReceiver(receiver);
					}
				}, 1400);

			} catch (Exception ee)
			{
				ee.printStackTrace();
			}
			
			// The power path ends here, so its message is posted later by the runnable and never
			// by the what check below.
			return;
			
		}
		else if (action.equals(SONYHDMIINTENT))
		{						
			String hdmiState = intent.getStringExtra(SONYEXTRA_HDMI_STATE);
			
			// Any other or missing state string leaves what at -1, so no message is sent.
			if (hdmiState != null && hdmiState.equals(SONYHDMISTATE_INUSE))
			{
				what = HDMIMessageHandler.MSG_CONNECT;
			}
			else if (hdmiState != null && hdmiState.equals(SONYHDMISTATE_OFF))
			{
				what = HDMIMessageHandler.MSG_DISCONNECT;
			}
		}
		
		if (what > 0)
			// send the message to the handler
			mHandler.sendMessage(mHandler.obtainMessage(what, null));
		
		
	}

	/**
	 * Handles the HDMI connect messages
	 */
	public class HDMIMessageHandler extends Handler 
	{
		///////////////////////////////////////////////////////////////
		// constants
		///////////////////////////////////////////////////////////////
		protected static final int MSG_CONNECT = 1;

		protected static final int MSG_DISCONNECT = 2;

		protected static final int MSG_ENABLE = 3;

		///////////////////////////////////////////////////////////////
		// variables
		///////////////////////////////////////////////////////////////
		/** the uimodemanager */
		private UiModeManager mUiModeManager;

		/** the context object */
		private Context mContext;

		///////////////////////////////////////////////////////////////
		// methods
		///////////////////////////////////////////////////////////////

		HDMIMessageHandler(HDMILaunchReceiver receive, Context context) 
		{
			mContext = context;
			mUiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		}

		/**
		 * Return true if auto launch on hdmi
		 * 
		 * @return
		 */
		private boolean isAutoLaunch() 
		{
			return Settings.isAutoLaunchHDMI(mContext);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_CONNECT: {
				
				Log.i(TAG,"handleMessage connect 1 " + message.obj);
				// Checked again because the message runs after onReceive and the mode may have
				// changed since.
				if (mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR)
					break;
				if (!isAutoLaunch()) {
					break;
				}

			    // The toast is shown before MSG_ENABLE is queued, so it appears as car mode
			    // starts.
			    Toast.makeText(mContext, R.string.carhome_by_carmode_byhdmi, Toast.LENGTH_LONG).show();
			  sendEmptyMessage(MSG_ENABLE);
			} break;
			// An HDMI disconnect is accepted but never leaves car mode.
			case MSG_DISCONNECT:
				break;
			case MSG_ENABLE:									
				mUiModeManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
				break;
			default:
				
				Log.i(TAG,"handleMessage unknown " + message.what + " " + message.obj);
				break;
			}
		}

	}
}
