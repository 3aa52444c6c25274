/*
 * Robolectric tests that send system broadcasts through the application (boot, Bluetooth ACL
 * connect and disconnect, an HDMI state intent, power connected, and car mode entry and exit) and
 * then check the UI mode, the started service and its notification, GPS, the Bluetooth adapter and
 * the running track rows. Each test first commits settings into the SharedPreferences file named
 * after SettingBase, because the expected outcome depends on them. deliver sends an intent and
 * then moves the paused main looper's clock forward, so delayed work a receiver posts runs within
 * the given seconds. setUp clears static fields that would otherwise carry one test's state into
 * the next.
 */
package com.eltelor.cardock.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.eltelor.cardock.CarDockActivity;
import com.eltelor.cardock.R;
import com.eltelor.cardock.SystemService;
import com.eltelor.common.GPSUtils;
import com.eltelor.settingbase.SettingBase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5-8 of issue 4: the broadcasts Android delivers to the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public class CarModeReceiversTest {
    /**
     * DOCK is the only address ever marked as a launch device; OTHER is never marked, so its
     * events show that unmarked devices leave the mode alone.
     */
    static final String DOCK = "00:11:22:33:44:55", OTHER = "66:77:88:99:AA:BB";
    Application app;
    SharedPreferences prefs;
    UiModeManager ui;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the tests write their launch settings into this file before each
        // broadcast.
        prefs = app.getSharedPreferences(SettingBase.class.getName(), 0);
        ui = app.getSystemService(UiModeManager.class);
        // the receivers keep a handler, and the exit choice, for the life of the process
        ReflectionHelpers.setStaticField(BluetoothLaunchReceiver.class, "mHandler", null);
        ReflectionHelpers.setStaticField(HDMILaunchReceiver.class, "mHandler", null);
        ReflectionHelpers.setStaticField(ReenableCarModeReceiver.class, "ignoreDisableBTOnExitPref", false);
    }

    boolean inCarMode() {
        // Robolectric's UiModeManager shadow changes the current mode type on enableCarMode and
        // disableCarMode, so this reads the state the receivers leave behind.
        return ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    void deliver(Intent intent, int seconds) {
        app.sendBroadcast(intent);
        // idleFor runs the delivered receivers and any message due within the window; with 0
        // seconds only work that is due now runs, and delayed exits stay pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    Intent acl(String action, String address) {
        // getRemoteDevice throws IllegalArgumentException unless the address is a well-formed
        // upper-case MAC, which both constants are.
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    @Test
    public void bootStartsServiceWithNotificationAndGps() {
        // Location is switched off first, so the GPS assertion after the second boot shows that
        // the boot handling turned it on.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        // With no autoboot keys stored, boot is expected to start nothing and leave GPS off.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(GPSUtils.getGpsState(app));

        prefs.edit().putBoolean("settings.autoboot", true).putBoolean("settings.autobootgps", true).commit();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SystemService.class.getName(), started.getComponent().getClassName());
        // The started service is created and its onStartCommand run (flags 0, startId 1), which is
        // expected to post the notification with id 0 read below.
        Robolectric.buildService(SystemService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(CarDockActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(GPSUtils.getGpsState(app));
    }

    @Test
    public void bluetoothDockEntersCarModeAndLeavesAfterTimeout() {
        // "disconnect" holds the exit delay in seconds: the dock drops at t=0, 4 s pass with car
        // mode still on, then OTHER connects and 2 more seconds reach t=6, past the 5 s delay.
        prefs.edit().putBoolean("bt_launch_devices:" + DOCK, true).putString("disconnect", "5").commit();
        deliver(acl(BluetoothDevice.ACTION_ACL_CONNECTED, DOCK), 0);
        assertTrue(inCarMode());
        deliver(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, DOCK), 4);
        assertTrue(inCarMode());
        // another device connecting keeps the pending exit
        deliver(acl(BluetoothDevice.ACTION_ACL_CONNECTED, OTHER), 0);
        // If OTHER's connection had cancelled the pending exit, car mode would still be on here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(inCarMode());
    }

    @Test
    public void bluetoothTimeoutNeverAndOtherDevicesKeepTheMode() {
        prefs.edit().putBoolean("bt_launch_devices:" + DOCK, true).putString("disconnect", "0").commit();
        // OTHER is not a launch device, so its connection must not enter car mode.
        deliver(acl(BluetoothDevice.ACTION_ACL_CONNECTED, OTHER), 0);
        assertFalse(inCarMode());
        deliver(acl(BluetoothDevice.ACTION_ACL_CONNECTED, DOCK), 0);
        // Only a non-launch device drops here, so no exit may start.
        deliver(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, OTHER), 1);
        assertTrue(inCarMode());
        // The dock's disconnect is then waited out for a full hour, long enough for any finite
        // delay, so with "-1" stored no exit may be pending.
        prefs.edit().putString("disconnect", "-1").commit();
        deliver(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, DOCK), 3600);
        assertTrue(inCarMode());
    }

    @Test
    public void hdmiEntersCarModeWithToastWhenSettingOn() {
        // No HDMI setting is stored yet, so this entry relies on the setting's default being on.
        deliver(new Intent(HDMILaunchReceiver.SONYHDMIINTENT)
                .putExtra(HDMILaunchReceiver.SONYEXTRA_HDMI_STATE, HDMILaunchReceiver.SONYHDMISTATE_INUSE), 0);
        assertTrue(inCarMode());
        assertEquals(app.getString(R.string.carhome_by_carmode_byhdmi), ShadowToast.getTextOfLatestToast());

        // power with no HDMI news: the receiver that looked for it is gone
        ui.disableCarMode(0);
        deliver(new Intent(Intent.ACTION_POWER_CONNECTED), 2);
        assertFalse(inCarMode());
        // Every receiver still registered is checked, so none may still be listening for
        // HDMI_AUDIO_PLUG after the 2 seconds.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            assertFalse(w.getIntentFilter().hasAction("android.intent.action.HDMI_AUDIO_PLUG"));

        // HDMI found plugged once power is connected
        app.sendStickyBroadcast(new Intent("android.intent.action.HDMI_AUDIO_PLUG").putExtra("state", 1));
        deliver(new Intent(Intent.ACTION_POWER_CONNECTED), 2);
        assertTrue(inCarMode());

        ui.disableCarMode(0);
        // With the setting turned off, the same in-use intent that entered car mode above must now
        // do nothing.
        prefs.edit().putBoolean("settings.HDMI_INVOKE", false).commit();
        deliver(new Intent(HDMILaunchReceiver.SONYHDMIINTENT)
                .putExtra(HDMILaunchReceiver.SONYEXTRA_HDMI_STATE, HDMILaunchReceiver.SONYHDMISTATE_INUSE), 0);
        assertFalse(inCarMode());
    }

    int runningTracks() {
        // try-with-resources closes the cursor; a null cursor from the provider would throw here.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.eltelor.cardock.config/tracks"),
                null, "running=?", new String[] {"1"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void carModeEntryAndExitToggleBluetoothGpsTracksAndRecorder() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the entry broadcast is what turns it on.
        bt.disable();
        prefs.edit().putBoolean("settings.has_paired_devices", true).putBoolean("settings.bt_disable_at_destroy", true)
                .putBoolean("settings.auto_stop_gps", true).commit();
        deliver(new Intent(UiModeManager.ACTION_ENTER_CAR_MODE), 0);
        assertTrue(bt.isEnabled());

        // the recorder app is installed
        ComponentName recorder = new ComponentName("com.eltelor.media", "com.eltelor.media.VideoRecordingActivity");
        // The recorder activity is registered with a VIEW filter so the package manager resolves
        // it, which the exit path is expected to need before it broadcasts the stop action.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recorder);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recorder, new IntentFilter(Intent.ACTION_VIEW));
        // Starting GPS is expected to open one running track row, which the exit must close.
        GPSUtils.startGPS(app);
        assertTrue(GPSUtils.getGpsState(app));
        assertEquals(1, runningTracks());
        // The three stored settings (paired devices, disable Bluetooth at exit, auto-stop GPS)
        // each show in one assertion below: no running tracks, adapter off, GPS off.
        deliver(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE), 0);
        assertEquals(0, runningTracks());
        assertFalse(bt.isEnabled());
        assertFalse(GPSUtils.getGpsState(app));
        boolean stopAsked = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            stopAsked |= "com.eltelor.media.stopbroadcast".equals(i.getAction());
        assertTrue(stopAsked);
    }
}
