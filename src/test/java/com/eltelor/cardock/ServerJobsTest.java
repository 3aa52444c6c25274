/*
 * Runs the features that talk to a network server against a DockServer started once for the class
 * and stopped at its end. Each test seeds a user id and region city in the settings and turns the
 * disclaimer off. It then drives CarHome or SystemService and waits for results produced off the
 * main thread by polling while advancing the main looper. Other clients are imitated by plain HTTP
 * requests, so their reports and settings show up in what the app receives.
 */
package com.eltelor.cardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.eltelor.settingbase.SettingBase;

import dockserver.DockServer;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the maker's server, run against the replacement in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    static DockServer server;
    /**
     * run is the current nanoTime in base 36, so user and city names differ between tests and data
     * left on the shared server by one test cannot match another.
     */
    final String run = Long.toString(System.nanoTime(), 36), me = "Ume" + run, city = "C" + run;
    CarHomeApplication app;
    SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws IOException {
        server = DockServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = (CarHomeApplication) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
        // With the disclaimer off, the latest dialog is the one under test rather than the
        // disclaimer.
        prefs.edit().putString("settings.bs.KEY_USERID", me).putString("settings.bd.KEY_REGION_city", city)
                .putBoolean("settings.always_show_disclaimer", false).commit();
    }

    /** A request from another client of the server. */
    static String get(String query) throws IOException {
        // Reads the whole response body as UTF-8; try-with-resources closes the stream.
        try (java.io.InputStream in = new URL("http://dockserver.example/" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times, each time sleeping 25 ms of real time and advancing the main
        // looper 25 ms, so roughly 10 seconds in all, then fails if the condition is still false.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(done.getAsBoolean());
    }

    static BooleanSupplier toast(String text) {
        return () -> text.equals(ShadowToast.getTextOfLatestToast());
    }

    SystemService service() {
        // Each call builds and creates a separate SystemService instance.
        return Robolectric.buildService(SystemService.class).create().get();
    }

    static ISystemService bind(SystemService s) {
        // For a binder from the same process, asInterface returns the service's own stub, so calls
        // run directly in this process.
        return ISystemService.Stub.asInterface(s.onBind(new Intent()));
    }

    /**
     * Posts a report as another user, named by the argument, in the test city with the given level
     * at fixed coordinates 1.5, 2.5.
     */
    void report(String name, int level) throws IOException {
        get("l2.php?u=U" + name + run + "&un=" + name + "&c=" + city + "&t=" + level + "&lat=1.5&lng=2.5");
    }

    static void click(Dialog d, int id) {
        // Idles the main looper after the click so work posted by it has run before the caller
        // checks.
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = StartAppTest.DeviceDialogs.class)
    public void versionCheckOffersInstalls() throws Exception {
        // shortcuts the user placed for two components that are not installed
        for (String[] c : new String[][] {{"2", "Dock HUD", "com.eltelor.hud/.HudActivity"}, {"1", "Dock Radio", "com.eltelor.radio/.RadioActivity"}}) {
            // Each row is an application shortcut (itemType 1) on screen 2, row 1, for a component
            // that is not installed.
            ContentValues v = new ContentValues();
            v.put("itemType", 1);
            v.put("container", -100);
            v.put("screen", 2);
            v.put("cellX", Integer.parseInt(c[0]));
            v.put("cellY", 1);
            v.put("title", c[1]);
            v.put("intent", "#Intent;component=" + c[2] + ";end");
            app.getContentResolver().insert(CarHomeConfiguration.Favorites.getContentUri(
                    CarHomeModel.getProviderAuthority(app), true), v);
        }
        app.getSystemService(UiModeManager.class).enableCarMode(0);
        CarHome home = Robolectric.buildActivity(CarHome.class).setup().get();

        // The version dialog appears only after the server has answered, so the test waits for it
        // to be showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Car Dock has a new version 1.2. Install it now?", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting starts an activity whose data is the download address of the new package.
        assertEquals("http://dockserver.example/cardock.apk", shadowOf(home).getNextStartedActivity().getDataString());
        // After the prompt is declined, a further ShowVersionHint shows nothing; reset clears the
        // recorded dialogs so the null proves no new dialog appeared.
        home.ShowVersionHint();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        home.ShowVersionHint();
        assertNull(ShadowDialog.getLatestDialog());

        // bindedShortCut maps a braced component string to that shortcut's view, which is awaited
        // until it is attached.
        View hud = home.bindedShortCut.get("{com.eltelor.hud/com.eltelor.hud.HudActivity}");
        await(() -> hud.getParent() != null);
        hud.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://dockserver.example/hud.apk", shadowOf(home).getNextStartedActivity().getDataString());

        // another component's prompt, once the server names a newer version of it, installs that component
        String radioName = "{com.eltelor.radio/com.eltelor.radio.RadioActivity}";
        // Recording an installed version and then parsing a server answer naming a higher one
        // makes a tap on that shortcut offer its install.
        home.mAPIController.putApplicationInfo(radioName, "Dock Radio", "2.1");
        home.mAPIController.parseVersion("{\"eltelor\":\"versions\",\"versions\":{\"" + radioName
                + "\":{\"title\":\"Dock Radio\",\"version\":\"2.3\",\"url\":\"http://dockserver.example/radio.apk\"}}}");
        home.ShowVersionHint();
        View radio = home.bindedShortCut.get(radioName);
        await(() -> radio.getParent() != null);
        radio.performClick();
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://dockserver.example/radio.apk", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(shadows = StartAppTest.DeviceDialogs.class)
    public void componentHintShownWhenAppIsCurrent() throws Exception {
        // With the app's own version name set to 1.2 it is current, so only the component hint
        // remains, shown as a toast rather than a dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        CarHome home = Robolectric.buildActivity(CarHome.class).setup().get();
        home.mAPIController.putApplicationInfo("{com.eltelor.hud/com.eltelor.hud.HudActivity}", "Dock HUD", "1.0");
        home.mAPIController.parseVersion(get("v2.php?v=1.2&u=" + me));
        home.ShowVersionHint();
        assertEquals("\"Dock HUD\" has a new version 1.1. Install it now?", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void liveMessagesShownWalkedAndDismissed() throws Exception {
        // Two other users report levels 4 and 3. The dialog opens on the later report, counted
        // 1/2, and the earlier one is 2/2.
        report("Bob", 4);
        report("Carol", 3);
        SystemService s = service();
        bind(s).fetchLiveMessages(true);
        await(() -> s.liveDialog != null && s.liveDialog.isShowing());
        assertEquals("1/2", s.countView.getText().toString());
        assertEquals("Carol", s.nameView.getText().toString());
        assertTrue(s.contentView.getText().toString().contains("level 3"));
        // Traffic messages carry the traffic drawable.
        assertEquals(R.drawable.traffic, shadowOf(s.NotifyTypeView.getDrawable()).getCreatedFromResId());
        click(s.liveDialog, R.id.next_button);
        assertEquals("2/2 Bob", s.countView.getText() + " " + s.nameView.getText());
        click(s.liveDialog, R.id.previous_button);
        assertEquals("1/2", s.countView.getText().toString());
        // After 10 seconds of looper time the dialog moves to the next message by itself. Another
        // 10 seconds past the last message, it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("2/2", s.countView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(s.liveDialog.isShowing());

        // dismiss closes and pauses pop-ups until the service starts again
        bind(s).showLiveMessages(true);
        // Idling lets the dialog open before its dismiss button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        click(s.liveDialog, R.id.dismiss_button);
        report("Dan", 2);
        // A fetch without showing still loads the new report, giving three messages, while the
        // dismissed dialog stays closed.
        bind(s).fetchLiveMessages(false);
        await(() -> app.getLiveMessages().size() == 3);
        assertFalse(s.liveDialog.isShowing());
        // Creating the service again clears the pause flag set by dismiss.
        service();
        assertFalse(prefs.getBoolean("settings.bd.KEY_MSG_PAUSE", true));
    }

    @Test
    public void speechReadsMessagesOnceEngineReady() throws Exception {
        // Automatic speech is on, so a message is spoken when it is shown once the engine is
        // ready.
        prefs.edit().putBoolean("settings.bd.KEY_TTS_AUTO", true).commit();
        report("Bob", 4);
        SystemService s = service();
        bind(s).fetchLiveMessages(true);
        await(() -> s.liveDialog != null && s.liveDialog.isShowing());
        // Before the engine has initialised, the speech button only shows a toast.
        click(s.liveDialog, R.id.ttsbutton);
        assertEquals("Speech is starting, try again shortly", ShadowToast.getTextOfLatestToast());

        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting SUCCESS to the engine's init listener makes it ready. The next showing speaks
        // the message, starting with the reporter's name and ending with the reported longitude
        // 2.5.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bind(s).showLiveMessages(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Bob"));
        assertTrue(shadowOf(tts).getLastSpokenText().endsWith("2.5"));
    }

    @Test
    public void trafficReportNeedsFixAndReachesOthers() throws Exception {
        report("Bob", 4);
        SystemService s = service();
        bind(s).fetchLiveMessages(true);
        await(() -> s.liveDialog != null && s.liveDialog.isShowing());
        // Without a location fix the report button only shows a toast.
        click(s.liveDialog, R.id.report_button);
        assertEquals("GPS is not located yet", ShadowToast.getTextOfLatestToast());

        // located without a position: the server refuses the report
        s.onProviderEnabled(LocationManager.GPS_PROVIDER);
        click(s.liveDialog, R.id.report_button);
        // The failure comes back asynchronously, so the toast is awaited.
        await(toast("Traffic report failed"));

        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(48.85);
        loc.setLongitude(2.35);
        // The simulated location gives the service a position, so the next report is accepted.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
        click(s.liveDialog, R.id.report_button);
        await(toast("Traffic report sent"));
        // A query by another user in the same city returns a message carrying this user's id, so
        // the report reached the server.
        assertTrue(get("l2.php?u=Uzed" + run + "&c=" + city).contains("\"id\":\"" + me + "\""));
    }

    List<ContentValues> trackData() {
        // Reads pending track rows through the in-process provider.
        return CarHomeModel.getTrackData((CarHomeProvider) app.getContentResolver()
                .acquireContentProviderClient(CarHomeModel.getProviderAuthority(app)).getLocalContentProvider());
    }

    @Test
    public void trackUploadFollowsMode() throws Exception {
        // With recording on and upload mode 3, three fixes end up in a single track row.
        prefs.edit().putBoolean("settings.recordinglocation", true).putString("settings.bs.upload", "3").commit();
        SystemService s = service();
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (int i = 0; i < 3; i++) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(48.85 + i / 100.0);
            loc.setLongitude(2.35);
            shadowOf(lm).simulateLocation(loc);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, trackData().size());

        // mode 1: the upload planned at start sends nothing
        prefs.edit().putString("settings.bs.upload", "1").commit();
        // Eight seconds of looper time plus a real pause let the upload scheduled at service start
        // run, and it leaves the row in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, trackData().size());

        prefs.edit().putString("settings.bs.upload", "2").commit();
        // In mode 2, uploadNow sends the track and removes its row once it has been sent.
        bind(s).uploadNow();
        await(toast("Track uploaded"));
        assertEquals(0, trackData().size());
    }

    @Test
    public void serverOrderedSettingsApplied() throws Exception {
        // the user's settings, as his client on another device reported them
        get("l2.php?u=" + me + "&fp_as=0&fp_rt=1&fp_up=3&fp_ab=1&fp_abg=1");
        // Accepting server settings is turned on and upload mode set to 1, so the later value of 3
        // can only come from the server.
        prefs.edit().putBoolean("settings.recordingacceptserver", true).putString("settings.bs.upload", "1").commit();
        bind(service()).fetchLiveMessages(false);
        // The fetch applies the stored settings: recording on, upload mode 3, autoboot and
        // autoboot GPS on, and a time stamp saying when they were applied.
        await(() -> prefs.getBoolean("settings.recordinglocation", false));
        assertEquals("3", prefs.getString("settings.bs.upload", null));
        assertTrue(prefs.getBoolean("settings.autoboot", false) && prefs.getBoolean("settings.autobootgps", false));
        assertTrue(prefs.getLong("settings.recordingservertime", 0) > 0);
        assertEquals("Track settings updated by the server", ShadowToast.getTextOfLatestToast());
    }
}
