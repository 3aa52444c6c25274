/*
 * Reacts to the system broadcasts for entering and leaving car mode. Entering only asks
 * BluetoothLaunchSettings to enable Bluetooth if paired devices exist. Leaving runs three steps in
 * order, the first two each inside their own try block. First it updates old track status through
 * the local CarHomeProvider and reads the location recording preference. Then it turns Bluetooth
 * off unless a static flag says to skip that, and stops GPS if configured. Last, it asks the video
 * recorder to stop if configured. Static helpers also let other code start or stop background
 * video recording based on preferences.
 */
package com.eltelor.cardock.receiver;

import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eltelor.cardock.CarHomeModel;
import com.eltelor.cardock.CarHomeProvider;
import com.eltelor.cardock.R;
import com.eltelor.cardock.launcher.RecordAction;
import com.eltelor.cardock.settings.BluetoothLaunchSettings;
import com.eltelor.common.GPSUtils;
import com.eltelor.settingbase.SettingBase;

public class ReenableCarModeReceiver extends BroadcastReceiver
{
    private static final String TAG = "ReenableCarModeReceiver";

    private static boolean mCarModeEnabled = false;

    private static int mDockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;

    /**
     * Set only by setIgnoreDisableBTOnExitPref and never reset in this class, so once set, every
     * later car mode exit in the process leaves Bluetooth on.
     */
    private static boolean ignoreDisableBTOnExitPref = false;

    public static void setIgnoreDisableBTOnExitPref()
    {
        ignoreDisableBTOnExitPref = true;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager nManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String action = intent.getAction();
        if (UiModeManager.ACTION_ENTER_CAR_MODE.equals(action))
        {

            BluetoothLaunchSettings.enableBTIfPairedDevicesExist(context);
        } else if (UiModeManager.ACTION_EXIT_CAR_MODE.equals(action))
        {

            try
            {
                // The client is looked up by the authority string in resources, and the cast
                // relies on getLocalContentProvider returning the provider object, which it does
                // only when the provider runs in this process. Any exception here is caught so the
                // Bluetooth, GPS and video steps still run.
                ContentProviderClient client = context
                        .getContentResolver()
                        .acquireContentProviderClient(
                                context.getResources().getString(
                                        R.string.provider_authority));
                CarHomeProvider provider = (CarHomeProvider) client.getLocalContentProvider();

                CarHomeModel.updateOldTracksStatus(provider);
                client.release();

                this.writeTourSummary(context);

            } catch (Exception ee)
            {
                ee.printStackTrace();
            }

            try
            {

                // Bluetooth is disabled only when paired devices exist, as the helper's name says,
                // and only if no caller has set the skip flag.
                if (!ignoreDisableBTOnExitPref)
                    BluetoothLaunchSettings.disableBTIfPairedDevicesExist(context);

                SharedPreferences prefs = context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);

                // Defaults to false, so GPS keeps running after car mode exits unless this
                // preference is on.
                boolean autoStopGps = prefs.getBoolean("settings.auto_stop_gps", false);

                if (autoStopGps)
                    GPSUtils.stopGPS(context);

            } catch (Exception ee)
            {
                ee.printStackTrace();
            }

            // Called outside both try blocks; it catches its own exceptions.
            stopVideoRecordingIfConfigured(context);
        }
    }

    /**
     * Reads the location recording preference from the shared settings and returns early when it
     * is off; exceptions are only printed.
     */
    public void writeTourSummary(Context context)
    {
        boolean recording = false;

        try
        {
            SharedPreferences mPrefs = context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);

            recording = mPrefs.getBoolean("settings.recordinglocation", false);

            if (!recording)
                return;

        } catch (Exception ee)
        {
            ee.printStackTrace();
        }

    }

    /**
     * Acts only when RecordAction reports video recording as available. The auto-start preference
     * defaults to true, so a missing preference still starts recording. Recording is started by
     * launching the recorder activity named in RecordAction with its background-start action.
     */
    public static void startVideoRecordingIfConfigured(Context context)
    {

        try
        {
            boolean availableVideoRecord = RecordAction.figureoutIfVideoRecordingAvailable(context);

            if (availableVideoRecord)
            {

                SharedPreferences prefs = context.getSharedPreferences(
                        SettingBase.class.getName(), Context.MODE_PRIVATE);

                boolean autoStartVideoRecord = prefs.getBoolean(
                        "settings.auto_start_video", true);

                if (autoStartVideoRecord)
                {
                    Intent i = new Intent();

                    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    i.setComponent(new ComponentName(RecordAction.VideoPkg,
                            RecordAction.VideoClass));
                    i.setAction(RecordAction.IntentStartBackground);
                    context.startActivity(i);
                }

            }

        } catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Stops recording by broadcast rather than by starting an activity. The preference defaults to
     * true, so recording stops on car mode exit unless it is turned off.
     */
    public static void stopVideoRecordingIfConfigured(Context context)
    {
        try
        {
            boolean availableVideoRecord = RecordAction.figureoutIfVideoRecordingAvailable(context);

            if (availableVideoRecord)
            {
                SharedPreferences prefs = context.getSharedPreferences(
                        SettingBase.class.getName(), Context.MODE_PRIVATE);

                boolean videoDisableAtDestroy = prefs.getBoolean(
                        "settings.video_disable_at_destroy", true);

                if (videoDisableAtDestroy)
                {
                    Intent i = new Intent(RecordAction.IntentBroadcastRecordingCommandStop);
                    context.sendBroadcast(i);
                }
            }

        } catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }
}
