/*
 * Tests the trip features end to end under Robolectric: the track settings screen, sign-in, the
 * live-message settings, the trip map, free drive and the camera launcher. setUp turns car mode on
 * and sets the disclaimer flag to false before each test. Tests that need a bound service go
 * through friendsButton(), which starts the whole app with StartAppTest.start() and keeps its home
 * and service. Screens are reached through the intents the app starts, read with next() and built
 * with Robolectric.buildActivity. Dialogs are found through ShadowDialog and answered by clicking
 * their buttons, and each action is followed by idle() so posted work runs before the assertions.
 */
package com.eltelor.cardock.comm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.ISystemService;
import com.eltelor.cardock.R;
import com.eltelor.cardock.StartAppTest;
import com.eltelor.cardock.SystemService;
import com.eltelor.cardock.freedrive.CameraActivity;
import com.eltelor.cardock.freedrive.FreeDriveActivity;
import com.eltelor.cardock.launcher.RecordAction;
import com.eltelor.cardock.utils.PositionManager;
import com.eltelor.cardock.weibo.AuthDialogListener;
import com.eltelor.settingbase.SettingBase;

import dockserver.DockServer;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 8: trip settings, sign-in, live-message settings, the trip map, free drive and camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class TripTest {
    Application app;
    SharedPreferences prefs;
    UiModeManager ui;
    /**
     * Set by friendsButton from the app's start, or built directly by tests that need no home;
     * fix() and api() both need it set.
     */
    SystemService service;
    CarHome home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(SettingBase.class.getName(), 0);
        prefs.edit().putBoolean("settings.always_show_disclaimer", false).commit();
        ui = app.getSystemService(UiModeManager.class);
        // Car mode is on for every test; trackSettingsOnlyInCarModeAndSummaryRules turns it off
        // for a moment to check the refusal.
        ui.enableCarMode(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times, 25 ms apart, so about 10 s of real time, idling the main looper
        // on each pass so that results from other threads get delivered; the test fails if the
        // condition is still false at the end.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    Intent next() {
        // Takes the oldest started activity not yet read, so calls return intents in the order
        // they were started, and null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The home screen from the app's start, and the service it is bound to. */
    View friendsButton() throws Exception {
        home = StartAppTest.start().get();
        service = StartAppTest.service;
        // Drops the activities started during start-up, so next() returns the one started by the
        // test's own tap.
        shadowOf(app).clearNextStartedActivities();
        return home.getActionManager().getView("lecarfriends");
    }

    ISystemService api() {
        // A fresh binder from the service on each call; inside one process asInterface returns the
        // local stub itself.
        return ISystemService.Stub.asInterface(service.onBind(null));
    }

    ActivityController<TrackConfigActivity> trackController;

    TrackConfigActivity trackSettings() throws Exception {
        // A long press on Friends starts the track settings, and the screen is built from that
        // started intent so it gets the same extras.
        assertTrue(friendsButton().performLongClick());
        // Kept so later steps can pause, resume and destroy this same screen.
        trackController = Robolectric.buildActivity(TrackConfigActivity.class, next()).setup();
        TrackConfigActivity t = trackController.get();
        idle();
        return t;
    }

    /** Taps the entry of the preference list. */
    static void click(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        ListAdapter ad = list.getAdapter();
        // Finds the row by comparing preferences by identity, then clicks it through the ListView
        // as a tap would, so the preference's own click handling runs; a key not in the list
        // clicks nothing.
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) == a.findPreference(key)) list.performItemClick(null, i, ad.getItemId(i));
        }
        idle();
    }

    /** The dialog the screen asked for; Robolectric's showDialog skips onCreateDialog(int, Bundle), so it is made here. */
    static AlertDialog shown(TrackConfigActivity t) {
        // Uses the id of the last dialog requested and a null bundle, so the caller must have just
        // triggered a dialog.
        AlertDialog d = (AlertDialog) t.onCreateDialog(shadowOf(t).getLastShownDialogId(), null);
        d.show();
        return d;
    }

    static String summary(PreferenceActivity a, String key) {
        // A null summary stays null instead of turning into the text "null".
        CharSequence s = a.findPreference(key).getSummary();
        return s == null ? null : s.toString();
    }

    /** Answers the sign-in dialog: OK with the name typed, or Cancel where the name is null. */
    static void signIn(String name) {
        AlertDialog d = null;
        // Keeps the last dialog titled "Sign in" that is still showing; older ones that were
        // dismissed are skipped.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing() && "Sign in".equals(String.valueOf(shadowOf(shown).getTitle()))) d = (AlertDialog) shown;
        assertNotNull(d);
        // The dialog's custom view is used as the name field.
        if (name != null) ((EditText) shadowOf(d).getView()).setText(name);
        // Null picks Cancel; any name, even a blank one, picks OK.
        d.getButton(name == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void job1_trackSettingsSummariesLocksFlagsNewTrackAndUpload() throws Exception {
        TrackConfigActivity t = trackSettings();
        // Recording starts off, so the upload summary reads not uploading and upload now is
        // disabled.
        assertEquals("Not uploading", summary(t, "settings.bs.upload"));
        assertFalse(t.findPreference("settings.nowupload").isEnabled());

        // Turning recording on brings out the stored upload mode and sets the
        // friends-settings-changed flag.
        click(t, "settings.recordinglocation");
        assertEquals("Normal upload", summary(t, "settings.bs.upload"));
        assertTrue(prefs.getBoolean("settings.KEY_FriendsSetChanged", false));
        ((ListPreference) t.findPreference("settings.bs.upload")).setValue("3");
        // Value "3" reads as real-time upload and enables upload now.
        assertEquals("Real-time upload", summary(t, "settings.bs.upload"));
        assertTrue(t.findPreference("settings.nowupload").isEnabled());
        ((ListPreference) t.findPreference("settings.tracktype")).setValue("2");
        ((EditTextPreference) t.findPreference("settings.trackname")).setText("Coast");
        ((EditTextPreference) t.findPreference("settings.trackdesc")).setText("Windy");
        assertEquals("Continuous track", summary(t, "settings.tracktype"));
        assertEquals("Coast", summary(t, "settings.trackname"));
        assertEquals("Windy", summary(t, "settings.trackdesc"));
        // Each summary follows its new value; the defining-track line joins the name and the type.
        assertEquals("Current track: Coast/Continuous track", summary(t, "settings.defineTrack"));
        assertTrue(prefs.getBoolean("settings.trackdefineChange", false));

        // server control locks the four local options and asks for sign-in
        click(t, "settings.recordingacceptserver");
        // With server control on, these four local options are disabled.
        for (String k : new String[] {"settings.recordinglocation", "settings.bs.upload", "settings.autoboot", "settings.autobootgps"})
            assertFalse(k, t.findPreference(k).isEnabled());
        // Sign-in is cancelled; a second click on the entry then turns server control off and
        // unlocks the options.
        signIn(null);
        click(t, "settings.recordingacceptserver");
        assertTrue(t.findPreference("settings.autobootgps").isEnabled());

        // a new track: asked first, then the service starts it and name and description clear
        String oldFile = ((CarHomeApplication) app).getTrackFilename();
        Thread.sleep(2);
        click(t, "settings.start_newtrack");
        // shown() builds the confirmation dialog, and OK has the service start the new track.
        shown(t).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals(oldFile, ((CarHomeApplication) app).getTrackFilename());
        // The name is cleared, so the summary falls back to Unnamed while the type stays.
        assertNull(prefs.getString("settings.trackname", null));
        assertEquals("Current track: Unnamed/Continuous track", summary(t, "settings.defineTrack"));
    }

    @Test
    public void trackSettingsOnlyInCarModeAndSummaryRules() throws Exception {
        ui.disableCarMode(0);
        // With car mode off, the screen finishes during create and says why in a toast.
        TrackConfigActivity off = Robolectric.buildActivity(TrackConfigActivity.class).create().get();
        assertTrue(off.isFinishing());
        assertEquals("This screen works in car mode only", ShadowToast.getTextOfLatestToast());
        ui.enableCarMode(0);

        // Stored mode "4", a name of spaces only and type "7" show how the summaries treat such
        // values.
        prefs.edit().putString("settings.bs.upload", "4").putString("settings.trackname", "   ")
                .putString("settings.tracktype", "7").commit();
        TrackConfigActivity t = trackSettings();
        // recording off hides the stored mode
        assertEquals("Not uploading", summary(t, "settings.bs.upload"));
        // A name of only whitespace counts as no name, so the summary asks for one.
        assertEquals("Give the track a name", summary(t, "settings.trackname"));
        // Type "7" is shown as a temporary track.
        assertEquals("Current track: Unnamed/Temporary track", summary(t, "settings.defineTrack"));
        click(t, "settings.recordinglocation");
        // With recording on, stored mode "4" reads as manual upload and enables upload now; mode
        // "1" disables it again.
        assertEquals("Manual upload", summary(t, "settings.bs.upload"));
        assertTrue(t.findPreference("settings.nowupload").isEnabled());
        ((ListPreference) t.findPreference("settings.bs.upload")).setValue("1");
        assertFalse(t.findPreference("settings.nowupload").isEnabled());
    }

    @Test
    public void job2_signInThroughDialogShowsNameUploadsSwitchesAndSignsOut() throws Exception {
        TrackConfigActivity t = trackSettings();
        click(t, "settings.recordinglocation");
        ((ListPreference) t.findPreference("settings.bs.upload")).setValue("3");
        // signed out, each of these entries asks for sign-in; Cancel, or OK with no name, leaves the user signed out
        click(t, "settings.bs.upload");
        // While signed out, tapping the upload mode asks for sign-in, and Cancel gives the
        // cancelled toast.
        signIn(null);
        assertEquals("Sign-in cancelled", ShadowToast.getTextOfLatestToast());
        // Toast history is cleared so the next check cannot pass on the old toast.
        ShadowToast.reset();
        click(t, "settings.nowupload");
        // A blank name is treated like Cancel.
        signIn(" ");
        assertEquals("Sign-in cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(AuthDialogListener.isLogined(t));

        // an expired sign-in counts as signed out
        prefs.edit().putString(SettingBase.KEY_WEIBO_Access_Token, "old").putLong(SettingBase.KEY_WEIBO_Expires_In, 1).commit();
        // The expiry is an absolute time in milliseconds, and 1 is long past, so the stored token
        // does not count.
        assertFalse(AuthDialogListener.isLogined(t));

        click(t, "settings.bd.KEY_WEIBOLOGIN");
        signIn("Ann");
        assertTrue(AuthDialogListener.isLogined(t));
        // The summary is updated asynchronously, so await polls until the name shows up.
        await(() -> "Ann".equals(summary(t, "settings.bd.KEY_WEIBOLOGIN")));

        // upload now goes through the service once signed in
        int uploadMsg = ReflectionHelpers.getStaticField(SystemService.class, "MSG_UploadData");
        service.getHandler().removeMessages(uploadMsg);
        click(t, "settings.nowupload");
        assertTrue(service.getHandler().hasMessages(uploadMsg));
        // another resume keeps the one binding; with the service gone, upload now does nothing
        int bound = shadowOf(app).getBoundServiceConnections().size();
        trackController.pause().resume();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        // Simulates a lost service: the following upload-now click should pass without an
        // exception, and the service is then reconnected for the account steps.
        t.systemServiceConn.onServiceDisconnected(null);
        click(t, "settings.nowupload");
        t.systemServiceConn.onServiceConnected(null, service.onBind(null));

        // signed in, the entry offers to switch account or sign out
        String ann = prefs.getString(SettingBase.KEY_WEIBOUserID, null);
        // While signed in, the entry shows a list in which item 1 switches account and item 0
        // signs out.
        click(t, "settings.bd.KEY_WEIBOLOGIN");
        shadowOf(shown(t)).clickOnItem(1);
        signIn("Bob");
        await(() -> "Bob".equals(summary(t, "settings.bd.KEY_WEIBOLOGIN")));
        // The stored user id changes with the new account.
        assertNotEquals(ann, prefs.getString(SettingBase.KEY_WEIBOUserID, null));
        click(t, "settings.bd.KEY_WEIBOLOGIN");
        shadowOf(shown(t)).clickOnItem(0);
        assertFalse(AuthDialogListener.isLogined(t));
        // Once signed out, the summary is empty text, not null.
        assertEquals("", summary(t, "settings.bd.KEY_WEIBOLOGIN"));
        trackController.pause().stop().destroy();
        // Destroying the screen unbinds it, leaving one connection fewer.
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void job3_liveMessageSettingsSetIntervalSpeechAndRegion() throws Exception {
        // Starts the DockServer that answers the app's network calls; it is stopped in finally so
        // other tests can start it again.
        DockServer server = DockServer.start();
        try {
            // The nano-time suffix gives a city name no earlier run used, so only the message
            // posted here matches it.
            String city = "Trip" + System.nanoTime();
            new URL("http://dockserver.example/l2.php?u=Uann&un=Ann&c=" + city + "&t=3&lat=1.5&lng=2.5").openStream().close();
            // managerTracks starts the live-message settings screen, which is built from the next
            // intent.
            trackSettings().managerTracks(null);
            ServerConfigActivity c = Robolectric.buildActivity(ServerConfigActivity.class, next()).setup().get();
            ((ListPreference) c.findPreference("settings.bd.KEY_MSG_INTENSE")).setValue("1");
            ((CheckBoxPreference) c.findPreference("settings.bd.KEY_TTS_AUTO")).setChecked(true);
            ((EditTextPreference) c.findPreference("settings.bd.KEY_REGION_province")).setText("North");
            ((EditTextPreference) c.findPreference("settings.bd.KEY_REGION_city")).setText(city);

            // A service created after the settings change reads them when it is created.
            SystemService s = Robolectric.buildService(SystemService.class).create().get();
            String kept = ReflectionHelpers.getField(s, "keptMsgIntense");
            long interval = ReflectionHelpers.callInstanceMethod(s, "getLiveFetchDuration", ClassParameter.from(String.class, kept));
            // Interval setting "1" gives 10 minutes: 10 × 60 × 1000 = 600000 ms.
            assertEquals(10 * 60 * 1000L, interval);

            // Makes the default locale available and finishes the speech engine's init by hand, so
            // that speech can run.
            ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // Fetches with true; the test expects the message for the chosen city to be spoken,
            // starting with the sender's name.
            ISystemService.Stub.asInterface(s.onBind(null)).fetchLiveMessages(true);
            // only messages of the chosen city come back, and they are read out unasked
            await(() -> shadowOf(tts).getLastSpokenText() != null && shadowOf(tts).getLastSpokenText().startsWith("Ann"));
        } finally {
            server.stop();
        }
    }

    Location fix(double lng, float bearing, float speed) {
        // Passes the fix straight to the service, without LocationManager, along latitude 39.9
        // with only the longitude changing; there, 0.001° of longitude is about 85 m.
        Location l = new Location("gps");
        l.setLatitude(39.9);
        l.setLongitude(lng);
        l.setBearing(bearing);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        service.onLocationChanged(l);
        idle();
        return l;
    }

    static Bitmap draw(View v) {
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        return bm;
    }

    static boolean blue(int c) {
        // Strong blue with little red marks the pixels of the car arrow.
        return Color.blue(c) > 0xC0 && Color.red(c) < 0x40;
    }

    @Test
    public void job4_friendsRecordsAndMapDrawsTripAndUserMarker() throws Exception {
        friendsButton().performClick();
        Intent map = next();
        assertEquals(BlogActivity.class.getName(), map.getComponent().getClassName());
        new File(((CarHomeApplication) app).getTrackFilenameForceCreate()).delete();
        fix(116.400, 90, 10);
        fix(116.401, 90, 10);

        BlogActivity b = Robolectric.buildActivity(BlogActivity.class, map).setup().get();
        idle();
        // GeoPoint takes micro-degrees, so 39.9° becomes 39900000.
        Point start = b.mMapView.getProjection().toPixels(new GeoPoint(39900000, 116400000), null);
        Point end = b.mMapView.getProjection().toPixels(new GeoPoint(39900000, 116401000), null);
        Bitmap bm = draw(b.mMapView);
        // Pixels sampled at the start icon, at the middle of the track line and at the end marker;
        // grey at the end means no heading is known yet.
        assertEquals(Color.rgb(0x2E, 0x9E, 0x3C), bm.getPixel(start.x, start.y)); // start icon
        assertEquals(Color.GREEN, bm.getPixel((start.x + end.x) / 2, start.y)); // track
        assertEquals(Color.rgb(0x80, 0x80, 0x80), bm.getPixel(end.x, end.y)); // no heading yet

        // the next fix reaches the map: the track grows and the car turns east
        fix(116.402, 90, 10);
        Point car = b.mMapView.getProjection().toPixels(new GeoPoint(39900000, 116402000), null);
        // Computed again because recentring moved the previous point on screen.
        end = b.mMapView.getProjection().toPixels(new GeoPoint(39900000, 116401000), null);
        // The map recentres on the car, so the car's x is half the map width.
        assertEquals(b.mMapView.getWidth() / 2, car.x);
        bm = draw(b.mMapView);
        assertEquals(Color.GREEN, bm.getPixel((end.x + car.x) / 2, car.y));
        // Blue 8 px east and none 12 px north show that the arrow points east, matching the 90°
        // bearing.
        assertTrue(blue(bm.getPixel(car.x + 8, car.y)));
        assertFalse(blue(bm.getPixel(car.x, car.y - 12)));

        // signed in: the user's marker at the current position; a tap on it names the user
        prefs.edit().putString(SettingBase.KEY_WEIBO_Access_Token, "tok").putString(SettingBase.KEY_WEIBOUserID, "42")
                .putString(SettingBase.KEY_WEIBOUserName, "Ann")
                .putLong(SettingBase.KEY_WEIBO_Expires_In, System.currentTimeMillis() + 60000).commit();
        // A fix after signing in draws the user's marker; its orange is checked 20 px right of and
        // below the car.
        fix(116.403, 90, 10);
        bm = draw(b.mMapView);
        assertEquals(Color.rgb(0xF0, 0x8C, 0x1E), bm.getPixel(car.x + 20, car.y + 20));
        // A touch next to the car counts as a tap on the marker and opens a dialog titled with the
        // user's name.
        b.mMapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, car.x + 5, car.y + 5, 0));
        assertEquals("Ann", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void routeFileSkipsLinesThatAreNoPosition() throws Exception {
        File f = File.createTempFile("geos", ".pos");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10.5);
        fix.setLongitude(20.25);
        try (FileWriter w = new FileWriter(f)) {
            w.write(PositionManager.onePositionLine(fix));
            // Only three lines parse as positions: the one from onePositionLine, 39.9/116.4 and
            // -33.865/151.2. The cut-off line, the blank line, the plain text and the object
            // without "data" are all skipped.
            w.write("{\"data\": {\"kind\":\"latitude#location\",\"timestampMs\":\"1\",\"latitude\":39.9,\"longitude\":116.4}}\n"
                    + "{\"data\": {\"latitude\":39.91\n\nnot json\n{\"d\": {\"lat\":1,\"lng\":2}}\n"
                    + "{\"data\": {\"latitude\":-33.8650004,\"longitude\":151.2}}\n");
        }
        BlogActivity b = Robolectric.buildActivity(BlogActivity.class).setup().get();
        FreeDriveRoute r = new FreeDriveRoute(b, f, null);
        assertEquals(3, r.geos.size());
        assertEquals(10500000, r.geos.get(0).getLatitudeE6());
        assertEquals(39900000, r.geos.get(1).getLatitudeE6());
        // -33.8650004 becomes -33865000 micro-degrees, since anything below a micro-degree is
        // dropped.
        assertEquals(-33865000, r.geos.get(2).getLatitudeE6());
        assertEquals(151200000, r.geos.get(2).getLongitudeE6());
        r.clear();
        // Drawing after clear should go through with no points to draw.
        r.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), b.mMapView, false);
        // A missing file gives an empty route rather than an exception.
        assertEquals(0, new FreeDriveRoute(b, new File(f.getPath() + ".missing"), null).geos.size());
    }

    @Test
    public void job5_liveDialogOpensFreeDriveAndCamera() throws Exception {
        ((CarHomeApplication) app).addLiveMessages(new JSONArray("[{\"mid\":\"1\",\"mtype\":\"0\",\"text\":\"jam\","
                + "\"created_at\":\"Sun Dec  13 00:44:01 0800 2026\",\"user\":{\"id\":\"Ub\",\"name\":\"Bob\"}}]"));
        // The service is built directly; the live dialog needs no home.
        service = Robolectric.buildService(SystemService.class).create().get();
        // showLiveMessages(true) shows the dialog with the added message, and its set button opens
        // free drive.
        api().showLiveMessages(true);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnset).performClick();
        Intent drive = next();
        assertEquals(FreeDriveActivity.class.getName(), drive.getComponent().getClassName());
        FreeDriveActivity f = Robolectric.buildActivity(FreeDriveActivity.class, drive).setup().get();
        fix(116.40, 350, 10);
        // The two fixes are 0.01° of longitude apart, about 0.85 km at this latitude, shown as 0.9
        // km. The second fix at 20 m/s gives 20 × 3.6 = 72 km/h, and a bearing of 350 reads as
        // North.
        fix(116.41, 350, 20);
        assertEquals("Speed 72 km/h", ((TextView) f.findViewById(R.id.speed)).getText().toString());
        assertEquals("Max 72 km/h", ((TextView) f.findViewById(R.id.maxspeed)).getText().toString());
        assertEquals("Distance 0.9 km", ((TextView) f.findViewById(R.id.distance)).getText().toString());
        assertEquals("Time 0 h 00 min", ((TextView) f.findViewById(R.id.elapsedtime)).getText().toString());
        assertEquals("North", ((TextView) f.findViewById(R.id.direction)).getText().toString());
        // Losing the provider turns the direction back to unknown.
        service.onProviderDisabled("gps");
        idle();
        assertEquals("Direction unknown", ((TextView) f.findViewById(R.id.direction)).getText().toString());

        // camera: the still camera, or the video recorder once it is installed
        api().showLiveMessages(true);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_button).performClick();
        Intent cam = next();
        assertEquals(CameraActivity.class.getName(), cam.getComponent().getClassName());
        CameraActivity c = Robolectric.buildActivity(CameraActivity.class, cam).setup().get();
        // With no video recorder installed, the camera screen finishes at once and starts the
        // still camera.
        assertTrue(c.isFinishing());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, next().getAction());
        ComponentName recorder = new ComponentName(RecordAction.VideoPkg, RecordAction.VideoClass);
        // Installs a package under the recorder's names, with an ACTION_VIEW default filter, so a
        // second camera screen opens the recorder instead.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = recorder.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recorder);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recorder, view);
        Robolectric.buildActivity(CameraActivity.class, cam).setup();
        assertEquals(recorder, next().getComponent());
    }
}
