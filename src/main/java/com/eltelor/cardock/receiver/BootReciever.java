/*
 * On boot completion, reads two flags from the private preferences named after SettingBase and,
 * for each one set, either starts SystemService with an AutoBoot extra or starts GPS,
 * independently of the other. Both flags default to false, so nothing starts until they are turned
 * on.
 */
package com.eltelor.cardock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.eltelor.cardock.SystemService;
import com.eltelor.common.GPSUtils;
import com.eltelor.settingbase.SettingBase;

public class BootReciever extends BroadcastReceiver 
{   
    private static final String TAG = "BootReciever";
	@Override
	public void onReceive(Context context, Intent intent)
	{
	
		// Logged for every broadcast delivered here, before the action is checked.
		Log.v(TAG, "Service loaded at start.....");
	
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) 
		{	
		
			SharedPreferences mPrefs = context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
			
			// Read only inside the boot-completed branch, so other actions never start the service
			// or GPS.
			boolean mAutoboot = mPrefs.getBoolean("settings.autoboot", false);
			
			if (mAutoboot)
			{				
				Intent mIntent = new Intent(context, SystemService.class);			
				mIntent.putExtra("AutoBoot", "AutoBoot");	
				context.startService(mIntent);
				Log.v(TAG, "Service loaded at start");
			}
			boolean mAutobootGPS = mPrefs.getBoolean("settings.autobootgps", false);
			
			if (mAutobootGPS)
			{			
				GPSUtils.startGPS(context);
				Log.v(TAG, "GPS started at start");
			}
		}
	}
}
