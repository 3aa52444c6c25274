/*
 * Drives SystemService under Robolectric with simulated inputs and checks what it broadcasts,
 * stores and shows. Battery state arrives as sticky ACTION_BATTERY_CHANGED broadcasts through
 * battery(), and GPS fixes come through the shadow LocationManager in fix(). Each input is
 * followed by idling the main looper, so the service's receivers and handlers run before the
 * assertions. sent() and lastGps() read the broadcasts the shadow application recorded, and sent()
 * also clears them, so each call sees only what happened since the one before. Recording is
 * checked through the track file the binder names and the trackdata column of the Tracks provider.
 */
package com.eltelor.cardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.TextView;

import com.eltelor.settingbase.SettingBase;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 2-4 of issue 4: the service's battery watch, location figures and track recording. */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {
    /**
     * Filled fresh by setUp before each test; every helper below works through these three.
     */
    CarHomeApplication app;
    SharedPreferences prefs;
    ShadowLocationManager gps;

    @Before
    public void setUp() {
        app = (CarHomeApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(SettingBase.class.getName(), 0);
        gps = shadowOf(app.getSystemService(LocationManager.class));
        // The provider is switched on before any service is built, so each test starts with GPS
        // available; the signal-loss test switches it off and back on.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock; delayed
        // messages stay queued until idleFor advances time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void battery(int level, int tenthsC, int status) {
        // Sticky, so a service created after this call still receives the latest state when it
        // registers; batteryThresholds relies on that. Temperature is in tenths of a degree, so
        // 480 means 48.0 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("temperature", tenthsC).putExtra("status", status));
        idle();
    }

    /** The actions broadcast since the last call. */
    List<String> sent() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
        // Clearing after reading is what makes two calls in a row return separate sets of actions.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    Intent lastGps() {
        // Keeps the newest matching intent and returns null when there is none. Unlike sent(), it
        // leaves the recorded broadcasts in place.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("eltelor.GPS.changed".equals(i.getAction())) last = i;
        return last;
    }

    /** A fix north of the origin, in metres, heading the given way. */
    void fix(double metresNorth, float bearing, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Divides by metres per degree of latitude, so 100 m north becomes about 0.000904 degrees;
        // longitude stays 0, which puts every fix on one meridian.
        l.setLatitude(metresNorth / 110574.0);
        l.setLongitude(0);
        l.setBearing(bearing);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        gps.simulateLocation(l);
        idle();
    }

    AlertDialog overheatPrompt() {
        // Cleared first, so getLatestDialog returns null when no prompt appears in the window; the
        // refused case depends on that.
        ShadowDialog.reset();
        // Moves the paused main-looper clock 7 seconds ahead, so delayed work posted by the
        // battery handling gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The device-style dialog shadow lets CarHome's onCreateDialog(int, Bundle) build the overheat
     * prompt, as it would on a device.
     */
    @Test
    @Config(shadows = StartAppTest.DeviceDialogs.class)
    public void carHomeBindsServiceAndShowsOverheatDialogUntilRefused() throws Exception {
        // A cool charging state at 30.0 °C, made sticky before start, so the app begins with no
        // warning.
        battery(80, 300, BatteryManager.BATTERY_STATUS_CHARGING);
        // -1 stands for a screen that never times out; the countdown variant later depends on this
        // setting.
        Settings.System.putString(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, "-1");
        // no alarm sound is set here, so the alarm plays the notification sound
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the alarm's player is the newest one in the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Gives the shadow player media info for the notification URI, with a length of 60 s, so
        // that it can prepare and play that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new MediaInfo(60_000, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        CarHome home = StartAppTest.start().get();
        // start() makes CarHome call startService; the shadow records the call, and this reads the
        // first service started.
        assertEquals(SystemService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // 48.0 °C while charging brings up the prompt; the earlier 30.0 °C did not.
        battery(80, 480, BatteryManager.BATTERY_STATUS_CHARGING);
        AlertDialog d = overheatPrompt();
        assertTrue(d.isShowing());
        assertTrue(players.get(players.size() - 1).isPlaying());
        // charging: the plain variant
        assertEquals(app.getString(R.string.utils_btn_ok), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Refusing the prompt is recorded on the home, and after that a rise to 49.0 °C while
        // still charging shows no prompt.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(home.isUserCancelScreenOff());
        battery(80, 490, BatteryManager.BATTERY_STATUS_CHARGING);
        assertNull(overheatPrompt());

        // unplugged, and the screen never times out: the countdown variant that turns the screen off
        battery(80, 490, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Discharging at 49.0 °C with the timeout at -1, the prompt offers to turn the screen off
        // in place of OK.
        d = overheatPrompt();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.dialog_hotbattery_btn_screenoff), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // it counts down in degrees, then sets the screen-off timeout
        TextView message = d.findViewById(android.R.id.message);
        boolean counted = false;
        // Sleeps in real time, at most 200 × 100 ms, so the countdown can move on with the wall
        // clock; idle() on each pass delivers its updates to the message view. The loop ends as
        // soon as the dialog closes.
        for (int i = 0; i < 200 && d.isShowing(); i++) {
            Thread.sleep(100);
            idle();
            // One match at any point is enough; the OR keeps it true after later ticks change the
            // number.
            counted |= "The battery is at 49 °C. The screen turns off in 12 seconds to cool it.".equals(message.getText().toString());
        }
        assertTrue(counted);
        assertFalse(d.isShowing());
        // 15000 ms is the screen-off timeout expected once the countdown ends.
        assertEquals("15000", Settings.System.getString(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void batteryThresholds() {
        // 15 % and 47.0 °C sit just inside both limits: a service created now receives this sticky
        // state and sends neither warning.
        battery(15, 470, BatteryManager.BATTERY_STATUS_DISCHARGING);
        SystemService s = Robolectric.buildService(SystemService.class).create().get();
        List<String> actions = sent();
        assertFalse(actions.contains("eltelor.lowbattery"));
        assertFalse(actions.contains("eltelor.hotbattery"));
        // One step past each limit, 14 % and 47.1 °C, brings both warnings.
        battery(14, 471, BatteryManager.BATTERY_STATUS_DISCHARGING);
        actions = sent();
        assertTrue(actions.contains("eltelor.lowbattery"));
        assertTrue(actions.contains("eltelor.hotbattery"));
        // plugged in at a low level, or full: no warning, and charging is announced once
        battery(10, 300, BatteryManager.BATTERY_STATUS_CHARGING);
        actions = sent();
        assertFalse(actions.contains("eltelor.lowbattery"));
        assertTrue(actions.contains("eltelor.battery.charging"));
        battery(10, 300, BatteryManager.BATTERY_STATUS_FULL);
        assertFalse(sent().contains("eltelor.lowbattery"));
        // The getters return the values as received: the level as a percentage, and the
        // temperature in tenths, 300 rather than 30.
        assertEquals(10, s.getBatteryLevel());
        assertEquals(300f, s.getBatteryTemperature(), 0f);
    }

    @Test
    public void temperatureRequestAnsweredOnlyForItsType() {
        battery(80, 300, BatteryManager.BATTERY_STATUS_CHARGING);
        SystemService s = Robolectric.buildService(SystemService.class).create().get();
        // Throws away the broadcasts sent during creation, so only replies to the requests below
        // are checked.
        sent();
        // requests within 3 s of the last are dropped
        s.lastRequestTime = 0;
        // With lastRequestTime at zero, the last request lies far in the past and the 3-second
        // drop does not apply; this request has no type extra and gets no temperature reply.
        app.sendBroadcast(new Intent("eltelor.info.request"));
        idle();
        assertFalse(sent().contains("eltelor.battery.termperature"));
        // Zeroed again, so this request is not dropped by the 3-second rule either.
        s.lastRequestTime = 0;
        // Type 1 is the request the service answers with the temperature broadcast.
        app.sendBroadcast(new Intent("eltelor.info.request").putExtra("eltelor.info.request.type", 1));
        idle();
        assertTrue(sent().contains("eltelor.battery.termperature"));
    }

    @Test
    public void locationFiguresReachTheApplicationAndSignalLossIsAnnounced() {
        // The service is built only for its effects; the assertions read broadcasts and the
        // application's current location.
        Robolectric.buildService(SystemService.class).create();
        fix(0, 350, 10);
        // Ten seconds of looper time pass between the two fixes; the average-speed check asks only
        // for a value above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // 100 m north of the first fix at 20 m/s, heading 10°. The broadcast should carry a
        // distance of about 100, a speed and top speed of 20 and a direction of 10.
        fix(100, 10, 20);
        Intent i = lastGps();
        assertFalse(i.getBooleanExtra("eltelor.GPS.extra.nosignal", true));
        assertEquals(100f, i.getFloatExtra("eltelor.GPS.extra.distance", 0), 1f);
        assertEquals(20f, i.getFloatExtra("eltelor.GPS.extra.speed", 0), 0f);
        assertEquals(20f, i.getFloatExtra("eltelor.GPS.extra.maxspeed", 0), 0f);
        assertEquals(10f, i.getFloatExtra("eltelor.GPS.extra.direction", -1), 0f);
        assertTrue(i.getFloatExtra("eltelor.GPS.extra.avgspeed", 0) > 0);
        // The application keeps the latest fix, at 100 / 110574 degrees of latitude.
        assertEquals(100 / 110574.0, app.getCurrentLocation().getLatitude(), 1e-9);

        shadowOf(app).clearBroadcastIntents();
        // Turning the provider off should bring a nosignal broadcast and the gps_lost toast;
        // turning it back on brings GPS broadcasts again.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertTrue(lastGps().getBooleanExtra("eltelor.GPS.extra.nosignal", false));
        assertEquals(app.getString(R.string.gps_lost), ShadowToast.getTextOfLatestToast());
        shadowOf(app).clearBroadcastIntents();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        assertTrue(lastGps() != null);
    }

    int rows(long track) {
        // Counts the points in a track's trackdata column, one per line; a missing row or null
        // data counts as 0.
        try (Cursor c = app.getContentResolver().query(CarHomeConfiguration.Tracks.CONTENT_URI,
                new String[] {"trackdata"}, "_id=?", new String[] {"" + track}, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) return 0;
            // split drops trailing empty strings, so "a\nb\n" counts as 2.
            return c.getString(0).split("\n").length;
        }
    }

    @Test
    public void recordingThinsPointsIntoTrackFileAndRow() throws Exception {
        // Recording is turned on before the service is created; the test expects the very first
        // fix to be stored.
        prefs.edit().putBoolean("settings.recordinglocation", true).commit();
        ServiceController<SystemService> service = Robolectric.buildService(SystemService.class).create();
        ISystemService binder = ISystemService.Stub.asInterface(service.get().onBind(null));
        fix(0, 0, 5);     // file and row
        fix(30, 0, 5);    // neither: under 20 deg and 50 m / 40 deg, 120 m, 90 s
        fix(60, 0, 5);    // file: 60 m from the last stored point
        fix(90, 0, 5);    // neither: 30 m from the last stored point, 90 m from the last row point
        fix(130, 0, 5);   // both
        fix(130, 45, 5);  // both: turned 45 deg
        String file = binder.getcurrentTrackFileName();
        // The file holds four of the six fixes: the ones at 0, 60 and 130 m, and the turn at 130
        // m.
        assertEquals(4, Files.readAllLines(new File(file).toPath()).size());
        long track = app.getTrackId();
        // The row holds three points: 0 m, 130 m and the turn at 130 m.
        assertEquals(3, rows(track));
        // Moving KeptLastRecord 91 s back, past the 90-second limit, makes the next fix due for a
        // row without waiting.
        service.get().KeptLastRecord -= 91_000;
        fix(130, 45, 5);  // row: 90 s since the last row point
        assertEquals(4, rows(track));

        // A new track gets both a new file and a new track id in the application.
        binder.startNewTrack();
        assertNotEquals(file, binder.getcurrentTrackFileName());
        assertNotEquals(track, app.getTrackId());
        fix(500, 45, 3);
        assertEquals(1, rows(app.getTrackId()));
        // the new track's summary starts at that position, with its own distance and speeds
        try (Cursor c = app.getContentResolver().query(CarHomeConfiguration.Tracks.CONTENT_URI, new String[] {"tracksummary"},
                "_id=?", new String[] {"" + app.getTrackId()}, null)) {
            c.moveToFirst();
            JSONObject summary = new JSONObject(c.getString(0)).getJSONObject("data");
            assertEquals(500 / 110574.0, summary.getDouble("startlatitude"), 1e-9);
            // 370 is 500 − 130, the step from the previous fix to this first fix of the new track.
            assertEquals(370, summary.getDouble("totalDistance"), 1);
            assertEquals(3, summary.getDouble("maxSpeed"), 0);
        }
        assertEquals(1, Files.readAllLines(new File(binder.getcurrentTrackFileName()).toPath()).size());
        // a new track whose file stays empty is removed when the service stops
        binder.startNewTrack();
        File empty = new File(binder.getcurrentTrackFileName());
        // A file that exists but holds nothing is the case removed on destroy; the first track's
        // file, which has points, stays.
        empty.createNewFile();
        service.destroy();
        assertFalse(empty.exists());
        assertTrue(new File(file).exists());
    }

    @Test
    public void temporaryTrackRecordsWithoutTheSettingAndProxyTransacts() throws Exception {
        // 50 % and 40.0 °C while discharging, made sticky before create, so the binder's battery
        // getters have values to return.
        battery(50, 400, BatteryManager.BATTERY_STATUS_DISCHARGING);
        SystemService service = Robolectric.buildService(SystemService.class).create().get();
        IBinder local = service.onBind(null);
        // another process sees only a binder it must transact with
        ISystemService remote = ISystemService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return local.transact(code, data, reply, flags);
            }
        });
        assertNotSame(local, remote);
        // Temporary recording works without settings.recordinglocation; one fix then gives a track
        // file of one line.
        remote.setTemporaryRecordTrack(true);
        assertTrue(remote.isTemporaryRecordTrack());
        assertEquals(50, remote.getBatteryLevel());
        assertEquals(400f, remote.getBatteryTemperature(), 0f);
        fix(0, 0, 5);
        String file = remote.getcurrentTrackFileName();
        assertEquals(1, Files.readAllLines(new File(file).toPath()).size());
    }
}
