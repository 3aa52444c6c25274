/*
 * Exercises CarHome's built-in action buttons under Robolectric with car mode on. Each UI test
 * starts the home screen, waits for its action grid, then taps or long-presses a button found by
 * its token and reads the next started intent. Helpers fake installed apps in the package manager,
 * answer the app picker that the set activities open, and rebuild managed dialogs so their buttons
 * can be pressed. The later tests check the fallback rules and the level managers directly, some
 * after storing components of packages that are not installed or after shifting the default time
 * zone.
 */
package com.eltelor.cardock.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.R;
import com.eltelor.cardock.info.HUDActivity;
import com.eltelor.cardock.search.VoiceSearchActivity;
import com.eltelor.cardock.search.VoiceSearchSetActivity;
import com.eltelor.cardock.widget.ToggleLevelButton;
import com.eltelor.common.GPSUtils;
import com.eltelor.settingbase.SettingBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The home screen's built-in actions (issue 6), each tapped on CarHome's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * Navigation fallbacks: navigateFallsBackToAutoNaviThenGoogleMapsThenHint shows AUTONAVI is
     * chosen over GMAPS once both are installed.
     */
    static final ComponentName GMAPS = new ComponentName("com.google.android.apps.maps",
            "com.google.android.maps.driveabout.app.DestinationActivity");
    static final ComponentName AUTONAVI = new ComponentName("com.autonavi.xmgd.activity",
            "com.autonavi.xmgd.activity.Register");
    /**
     * The recorder component, built from RecordAction's own package and class constants, which the
     * video tests install or leave absent.
     */
    static final ComponentName RECORDER = new ComponentName(RecordAction.VideoPkg, RecordAction.VideoClass);

    Application app;
    UiModeManager ui;
    /**
     * Kept so tests can pause, resume or destroy the home screen after starting it.
     */
    ActivityController<CarHome> ctl;
    CarHome home;

    @Before
    public void setUp() throws Exception {
        // Runs before every test. Car mode is enabled because
        // autoNightBrightnessByHourOnlyInCarMode shows that brightness rules apply only in car
        // mode.
        app = RuntimeEnvironment.getApplication();
        ui = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        ui.enableCarMode(0);
        app.getSharedPreferences(SettingBase.class.getName(), 0).edit()
                .putBoolean("settings.always_show_disclaimer", false).commit();
    }

    /** Starts the home screen and waits until its grid (loaded off the main thread) is bound. */
    CarHome startHome() throws InterruptedException {
        ctl = Robolectric.buildActivity(CarHome.class).setup();
        home = ctl.get();
        // Polls for up to 1000 rounds of 10 ms, about ten seconds, until the exit button's view
        // exists. Each round idles the main looper so results posted from the loading thread are
        // run. If the view never appears the loop just ends, and button() then fails on it.
        for (int i = 0; i < 1000 && home.getActionManager().getView(ExitAction.ACTION_TOKEN) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Drops intents started during startup, so next() sees only what the test itself triggers.
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    View button(String token) {
        View v = home.getActionManager().getView(token);
        // The token is the failure message, so a missing button names itself.
        assertNotNull(token, v);
        return v;
    }

    /**
     * Registers a package and its activity with a MAIN/VIEW, LAUNCHER/DEFAULT filter, so the home
     * screen's lookups can resolve the component as if it were really installed.
     */
    void install(ComponentName cn) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = cn.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = cn.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addAction(Intent.ACTION_VIEW);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, launcher);
    }

    Intent next() {
        // Takes the next started intent off the queue, or null if nothing was started; each call
        // moves past the one it returns.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Answers the app picker that a *SetActivity opens with the given choice, or cancels it where that is null. */
    <T extends Activity> T pick(Class<T> cls, Intent start, ComponentName choice) {
        // The set activity must, once set up, start an ACTION_PICK_ACTIVITY for a result; that
        // request is the picker answered below.
        T set = Robolectric.buildActivity(cls, start).setup().get();
        Intent picker = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.getAction());
        // A null choice sends RESULT_CANCELED with no data; otherwise RESULT_OK with an intent
        // carrying only the chosen component.
        shadowOf(set).receiveResult(picker, choice == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                choice == null ? null : new Intent().setComponent(choice));
        // Both a cancel and a choice must finish the set activity.
        assertTrue(set.isFinishing());
        return set;
    }

    /** The managed dialog an activity asked for: the platform builds it with onCreateDialog(int,
     * Bundle), which these activities override; Robolectric's showDialog calls only (int). */
    static AlertDialog shownDialog(Activity a) {
        Integer id = shadowOf(a).getLastShownDialogId();
        assertNotNull(id);
        AlertDialog d = ReflectionHelpers.callInstanceMethod(a, "onCreateDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, null));
        // Shown so that its buttons and list view exist for the caller to use.
        d.show();
        return d;
    }

    float brightness() {
        // The pause/resume cycle lets the reading reflect the current night mode and hour;
        // screenBrightness is then read from the window.
        ctl.pause().resume();
        return home.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void nightButtonStepsAutoOffOnAndBrightnessFollows() throws Exception {
        ui.setNightMode(UiModeManager.MODE_NIGHT_AUTO);
        startHome();
        TextView b = (TextView) button(NightModeAction.ACTION_TOKEN);
        // The label starts on the auto text because night mode was set to auto before start.
        assertEquals(app.getString(R.string.ui_mode_night_auto), b.getText().toString());
        b.performClick();
        assertEquals(UiModeManager.MODE_NIGHT_NO, ui.getNightMode());
        // Each tap steps auto, then off, then on, then back to auto. Off gives full brightness 1.0
        // and on gives 0.5.
        assertEquals(1.0f, brightness(), 0f);
        b.performClick();
        assertEquals(UiModeManager.MODE_NIGHT_YES, ui.getNightMode());
        assertEquals(app.getString(R.string.ui_mode_night_yes), b.getText().toString());
        assertEquals(0.5f, brightness(), 0f);
        b.performClick();
        assertEquals(UiModeManager.MODE_NIGHT_AUTO, ui.getNightMode());
    }

    @Test
    public void navigateLongPressPicksTheAppThatATapStarts() throws Exception {
        startHome();
        ComponentName mine = new ComponentName("org.nav", "org.nav.Main");
        install(mine);
        install(GMAPS);
        // The long-press must be consumed (returning true) and open NavigateSetActivity.
        assertTrue(button(NavigateAction.ACTION_TOKEN).performLongClick());
        Intent set = next();
        assertEquals(NavigateSetActivity.class.getName(), set.getComponent().getClassName());
        // Cancelling first stores nothing; the same set intent is then replayed to pick mine.
        pick(NavigateSetActivity.class, set, null);
        pick(NavigateSetActivity.class, set, mine);
        button(NavigateAction.ACTION_TOKEN).performClick();
        // The stored choice wins even though GMAPS is also installed.
        assertEquals(mine, next().getComponent());
    }

    @Test
    public void musicStartsStoredPlayerAndLongPressOpensChooser() throws Exception {
        startHome();
        button(MusicAction.ACTION_TOKEN).performClick();
        // With no player stored, a tap sends the generic music-player action.
        assertEquals("android.intent.action.MUSIC_PLAYER", next().getAction());
        assertTrue(button(MusicAction.ACTION_TOKEN).performLongClick());
        Intent set = next();
        assertEquals(MusicSetActivity.class.getName(), set.getComponent().getClassName());
        ComponentName player = new ComponentName("org.music", "org.music.Player");
        install(player);
        pick(MusicSetActivity.class, set, player);
        button(MusicAction.ACTION_TOKEN).performClick();
        assertEquals(player, next().getComponent());
    }

    @Test
    public void mapOpensCurrentElseLastStoredLocation() throws Exception {
        // 31.5 and 121.25 are exact binary fractions, so the float values print without rounding
        // noise in the geo URI below.
        app.getSharedPreferences(SettingBase.class.getName(), 0).edit()
                .putFloat("settings.location.last.latitude", 31.5f)
                .putFloat("settings.location.last.longitude", 121.25f).commit();
        startHome();
        button(MapAction.ACTION_TOKEN).performClick();
        // With no current fix, the map opens the stored last location at zoom 14.
        assertEquals("geo:31.5,121.25?z=14", next().getDataString());
        Location loc = new Location("gps");
        loc.setLatitude(40.5);
        loc.setLongitude(116.25);
        ((CarHomeApplication) app).setCurrentLocation(loc);
        // Once the application holds a current location, it replaces the stored one in the URI.
        button(MapAction.ACTION_TOKEN).performClick();
        Intent map = next();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:40.5,116.25?z=14", map.getDataString());
    }

    @Test
    public void placeShownOnlyWhenPlacesExistAndStartsIt() throws Exception {
        startHome();
        // Without the places app, no place action exists in the manager at all, not merely a
        // hidden one.
        assertNull(home.getActionManager().getAction(PlaceAction.ACTION_TOKEN));
        // The home screen is torn down and rebuilt after the install, so its action list is read
        // again with the app present.
        ctl.pause().stop().destroy();
        ComponentName places = new ComponentName(PlaceAction.PlacePackage, PlaceAction.PlaceActivity);
        install(places);
        startHome();
        button(PlaceAction.ACTION_TOKEN).performClick();
        assertEquals(places, next().getComponent());
    }

    @Test
    public void videoButtonFollowsRecorderAndOpensIt() throws Exception {
        install(RECORDER);
        ((CarHomeApplication) app).onCreate(); // the app process starts with the recorder there
        startHome();
        TextView b = (TextView) button(RecordAction.ACTION_TOKEN);
        // The recording-start broadcast switches the label to the recording text once the looper
        // runs.
        app.sendBroadcast(new Intent(VideoModeLevelManager.IntentBroadcastRecordingStart));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.ui_mode_night_recording), b.getText().toString());
        b.performClick();
        assertEquals(RECORDER, next().getComponent());
        // A tap opens the recorder and leaves the label as it was.
        assertEquals(app.getString(R.string.ui_mode_night_recording), b.getText().toString());
        home.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals(RECORDER, next().getComponent());
    }

    @Test
    public void videoWithoutRecorderOpensCameras() throws Exception {
        startHome();
        button(RecordAction.ACTION_TOKEN).performClick();
        // Without the recorder, a tap asks for the video camera while the camera key asks for the
        // still camera.
        assertEquals(MediaStore.INTENT_ACTION_VIDEO_CAMERA, next().getAction());
        home.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, next().getAction());
    }

    @Test
    public void reservedOpensHudShowingSpeedAndHeadingUntilCarModeExits() throws Exception {
        startHome();
        button(ReservedAction.ACTION_TOKEN).performClick();
        Intent hudIntent = next();
        assertEquals(HUDActivity.class.getName(), hudIntent.getComponent().getClassName());
        // GPS is turned off before the HUD starts, so the GPS settings dialog is shown alongside
        // dialog 1.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HUDActivity hud = Robolectric.buildActivity(HUDActivity.class, hudIntent).setup().get();
        assertTrue(shadowOf(hud).getDialogById(1).isShowing()); // the warning
        assertTrue(shadowOf(hud).getDialogById(GPSUtils.DIALOG_SET_GPS).isShowing());
        app.sendBroadcast(new Intent("eltelor.GPS.changed").putExtra("eltelor.GPS.extra.speed", 10f)
                .putExtra("eltelor.GPS.extra.direction", 90f));
        ShadowLooper.idleMainLooper();
        TextView speed = hud.findViewById(R.id.db_hud_speed);
        // The speed extra is scaled by 3.6: 10 m/s shows as 36 km/h.
        assertEquals("36", speed.getText().toString());
        assertNotNull(speed.getTypeface());
        // The compass keeps its heading in a field named degree, read by reflection; it equals the
        // 90 sent.
        assertEquals(90f, (float) ReflectionHelpers.getField(hud.findViewById(R.id.db_hud_compass), "degree"), 0f);
        // Leaving car mode finishes the HUD.
        app.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        ShadowLooper.idleMainLooper();
        assertTrue(hud.isFinishing());
    }

    @Test
    public void exitTapLeavesCarMode() throws Exception {
        startHome();
        button(ExitAction.ACTION_TOKEN).performClick();
        assertTrue(home.isFinishing());
        // Tapping exit both finishes the home screen and takes the device out of car mode.
        assertNotEquals(Configuration.UI_MODE_TYPE_CAR, ui.getCurrentModeType());
    }

    @Test
    public void exitLongPressOffersBluetoothOffThenExits() throws Exception {
        startHome();
        // Bluetooth is on, so the long-press dialog offers turning it off as its first item.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(button(ExitAction.ACTION_TOKEN).performLongClick());
        AlertDialog d = shownDialog(home);
        assertEquals(app.getString(R.string.disable_bt_onExit), d.getListView().getAdapter().getItem(0));
        // The positive button turns Bluetooth off, then exits as a plain tap would.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(home.isFinishing());
        assertNotEquals(Configuration.UI_MODE_TYPE_CAR, ui.getCurrentModeType());
    }

    @Test
    public void searchKeyFallsBackToInstallDialogWhoseMiddleButtonSetsApp() throws Exception {
        startHome();
        // The search request is not handled by the home screen itself, which returns false and
        // starts VoiceSearchActivity instead.
        assertFalse(home.onSearchRequested());
        Intent search = next();
        assertEquals(VoiceSearchActivity.class.getName(), search.getComponent().getClassName());
        VoiceSearchActivity vs = Robolectric.buildActivity(VoiceSearchActivity.class, search).setup().get();
        AlertDialog d = shownDialog(vs);
        // With no voice app available, the install dialog shows; its neutral button opens
        // VoiceSearchSetActivity.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent set = next();
        assertEquals(VoiceSearchSetActivity.class.getName(), set.getComponent().getClassName());
        ComponentName mine = new ComponentName("org.voice", "org.voice.Listen");
        install(mine);
        pick(VoiceSearchSetActivity.class, set, null);
        pick(VoiceSearchSetActivity.class, set, mine);
        // Starting voice search again with the same intent now launches the stored component.
        Robolectric.buildActivity(VoiceSearchActivity.class, search).setup();
        assertEquals(mine, next().getComponent());
    }

    // ---- the rules the jobs rest on ----

    void clockAt(int hour) {
        // Picks a whole-hour GMT offset that makes the local hour equal hour. Example: hour 7 with
        // UTC at 20 gives off = ((7 - 20) % 24 + 24) % 24 = 11, so GMT+11 and 20 + 11 = 31, which
        // is 7.
        int utc = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        int off = ((hour - utc) % 24 + 24) % 24;
        // Offsets above 12 become negative, keeping the ID within GMT-11 to GMT+12. Example: hour
        // 22 at UTC 5 gives off 17, written as GMT-7, and 5 - 7 = -2, which is 22.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT" + (off > 12 ? "-" + (24 - off) : "+" + off)));
    }

    @Test
    public void autoNightBrightnessByHourOnlyInCarMode() throws Exception {
        // clockAt changes the JVM-wide default zone, so it is restored in finally to keep later
        // tests on the real one.
        java.util.TimeZone saved = java.util.TimeZone.getDefault();
        try {
            ui.setNightMode(UiModeManager.MODE_NIGHT_AUTO);
            startHome();
            int[] hours = {7, 8, 18, 19};
            // The hours sit on either side of the switch points: 7 is dim, 8 and 18 are full, and
            // 19 is dim again.
            float[] want = {0.5f, 1.0f, 1.0f, 0.5f};
            for (int i = 0; i < hours.length; i++) {
                clockAt(hours[i]);
                assertEquals("hour " + hours[i], want[i], brightness(), 0f);
            }
            ctl.pause().stop().destroy();
            // Car mode is turned off and the screen rebuilt; even at hour 22 the brightness then
            // stays at -1.
            ui.disableCarMode(0);
            clockAt(22);
            startHome();
            assertEquals(-1f, brightness(), 0f); // outside car mode the window keeps the system's
        } finally {
            java.util.TimeZone.setDefault(saved);
        }
    }

    @Test
    public void levelButtonWrapsStaysPassiveAndReportsOnlyTapsAsOn() throws Exception {
        // The button is inflated on its own from its layout, with no activity around it.
        ToggleLevelButton b = (ToggleLevelButton) android.view.LayoutInflater.from(app)
                .inflate(R.layout.button_ui_mode_video, null);
        final java.util.List<String> seen = new java.util.ArrayList<String>();
        b.setOnLevelChangeListener(new ToggleLevelButton.OnLevelChangeListener() {
            public void onLevelChanged(ToggleLevelButton button, int level, boolean on) {
                seen.add(level + ":" + on);
            }
        });
        b.performClick();
        b.performClick();
        b.setLevel(1);
        b.setPassiveToggle(true);
        b.performClick();
        // Two taps step level 0 to 1 and wrap back to 0, each reported as on. setLevel(1) reports
        // nothing. With passive toggle, a tap reports level 1 as not on and leaves the drawable at
        // level 1.
        assertEquals(java.util.Arrays.asList("1:true", "0:true", "1:false"), seen);
        assertEquals(1, b.getCompoundDrawables()[1].getLevel());
    }

    @Test
    public void nightManagerActsOnTapsOnly() throws Exception {
        ui.setNightMode(UiModeManager.MODE_NIGHT_NO);
        NightModeLevelManager m = new NightModeLevelManager(app);
        // A change not marked as a tap is ignored, so the level stays at 1, as read for night mode
        // off.
        m.onLevelChanged(null, 2, false);
        assertEquals(1, m.getLevel());
        // A tapped change does act: level 7 leaves the system in auto night mode.
        m.onLevelChanged(null, 7, true);
        assertEquals(UiModeManager.MODE_NIGHT_AUTO, ui.getNightMode());
    }

    @Test
    public void navigateFallsBackToAutoNaviThenGoogleMapsThenHint() throws Exception {
        // The stored navigation component names a package that is not installed.
        app.getSharedPreferences(SettingBase.class.getName(), 0).edit()
                .putString("settings.nav.component.pkg", "gone.nav")
                .putString("settings.nav.component.class", "gone.nav.Main").commit();
        startHome();
        View b = button(NavigateAction.ACTION_TOKEN);
        b.performClick();
        ShadowLooper.idleMainLooper();
        // With nothing usable, no activity starts and the set-app hint toast shows instead.
        assertNull(next());
        assertEquals(app.getString(R.string.nav_set_hint), ShadowToast.getTextOfLatestToast());
        install(GMAPS);
        b.performClick();
        assertEquals(GMAPS, next().getComponent());
        // Installing AUTONAVI as well makes it preferred over GMAPS.
        install(AUTONAVI);
        b.performClick();
        assertEquals(AUTONAVI, next().getComponent());
    }

    @Test
    public void musicWithStoredPlayerGoneOpensChooser() throws Exception {
        app.getSharedPreferences(SettingBase.class.getName(), 0).edit()
                .putString("settings.music.component.pkg", "gone.music")
                .putString("settings.music.component.class", "gone.music.Player").commit();
        startHome();
        button(MusicAction.ACTION_TOKEN).performClick();
        // A stored player that is not installed makes the tap open the chooser rather than the
        // missing app.
        assertEquals(MusicSetActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void voiceSearchPrefersStoredAppThenGoogle() throws Exception {
        // The component built from VoiceSearchActivity's own package and activity constants.
        ComponentName google = new ComponentName(VoiceSearchActivity.GoogleVoiceSearchPackage,
                VoiceSearchActivity.GoogleVoiceSearchActivity);
        install(google);
        // With nothing stored, the installed component is launched and the activity finishes at
        // once.
        assertTrue(Robolectric.buildActivity(VoiceSearchActivity.class).setup().get().isFinishing());
        assertEquals(google, next().getComponent());
        app.getSharedPreferences(SettingBase.class.getName(), 0).edit()
                .putString(VoiceSearchSetActivity.KEY_VOICESEARCH_COMPONENT_PKG, "gone.voice")
                .putString(VoiceSearchSetActivity.KEY_VOICESEARCH_COMPONENT_CLASS, "gone.voice.V").commit();
        // A stored but missing app is not bypassed for the installed fallback. The activity stays
        // open, starts nothing and shows the install dialog.
        VoiceSearchActivity vs = Robolectric.buildActivity(VoiceSearchActivity.class).setup().get();
        assertFalse(vs.isFinishing());
        assertNull(next());
        assertEquals(Integer.valueOf(VoiceSearchActivity.Dialog_InstallVoiceSearch), shadowOf(vs).getLastShownDialogId());
    }

    @Test
    public void videoStateChangesOnlyOnStartAndStop() throws Exception {
        VideoModeLevelManager m = new VideoModeLevelManager(app);
        final int[] calls = {0};
        m.setOnVideoModeChangeListener(new VideoModeLevelManager.OnVideoModeChangeListener() {
            public void onVideoModeChange(int mode) {
                calls[0]++;
            }
        });
        m.handleVideoIntent(new Intent(VideoModeLevelManager.IntentBroadcastRecordingStart));
        m.handleVideoIntent(new Intent(VideoModeLevelManager.IntentBroadcastRecordingStart));
        m.handleVideoIntent(new Intent("other"));
        // A repeated start and an unrelated action change nothing, so the level is 1 after the
        // first start.
        assertEquals(1, m.getLevel());
        m.handleVideoIntent(new Intent(VideoModeLevelManager.IntentBroadcastRecordingStop));
        assertEquals(0, m.getLevel());
        // Only the start and the stop reached the listener: 2 calls.
        assertEquals(2, calls[0]);
    }
}
