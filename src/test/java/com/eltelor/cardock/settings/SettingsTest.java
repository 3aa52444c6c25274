/*
 * Robolectric tests for the settings screen, plus the static helpers that
 * BluetoothLaunchSettingsTest reuses. home starts CarDockActivity, resolves the car dock main
 * activity and builds CarHome from it, then polls the workspace until a shortcut whose click
 * starts Settings appears. openSettings clicks that shortcut and builds Settings from the intent
 * it started. click and choose drive preference rows and list dialogs through their list views.
 * shownDialog builds the last requested dialog through the two-argument onCreateDialog. The tests
 * then check stored preferences, summaries, started activities, toasts and the effect on the home
 * screen.
 */
package com.eltelor.cardock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.compat.Compatibility;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.eltelor.cardock.CarDockActivity;
import com.eltelor.cardock.CarHome;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.ItemInfo;
import com.eltelor.cardock.R;
import com.eltelor.cardock.comm.TrackConfigActivity;
import com.eltelor.cardock.launcher.NavigateSetActivity;
import com.eltelor.cardock.search.VoiceSearchSetActivity;
import com.eltelor.cardock.widget.ambilwarna.AmbilWarnaDialog;
import com.eltelor.settingbase.SettingBase;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The settings screen's jobs, each opened from the home screen's Settings shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name is the one CarModeReceiversTest writes to.
        return app().getSharedPreferences(SettingBase.class.getName(), 0);
    }

    static void idle() {
        // idle runs only what is already due on the main looper and does not advance its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app into car mode and waits until the home screen shows its Settings button. */
    static ActivityController<CarHome> home() throws Exception {
        prefs().edit().putBoolean("showedHelper", true).commit();
        Robolectric.buildActivity(CarDockActivity.class).setup();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
        // The activity that handles MAIN with CATEGORY_CAR_DOCK is looked up and named explicitly,
        // so CarHome gets the intent a dock launch would send; if nothing resolved, ri would be
        // null and this would throw.
        ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        ActivityController<CarHome> home = Robolectric.buildActivity(CarHome.class, intent).setup();
        // This waits at most 500 rounds of 10 ms, about five seconds of real time: the sleep gives
        // any worker thread time to run, and idle runs what it posts back to the main looper.
        for (int i = 0; i < 500 && settingsButton(home.get().getWorkspace()) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // If the button never appears, the controller is still returned, and openSettings then
        // fails with a NullPointerException.
        return home;
    }

    /** The home button whose tap starts Settings, or null while the items are not bound. */
    private static View settingsButton(ViewGroup group) {
        // This is a depth-first search of the views; each shortcut on the way is clicked and the
        // activity it started is taken off the queue.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Items are matched by the simple name of the tag's runtime class.
            if (v.getTag() instanceof ItemInfo && v.getTag().getClass().getSimpleName().equals("ApplicationInfo")) {
                v.performClick();
                Intent started = shadowOf(app()).getNextStartedActivity();
                // started is null when a click started nothing, and any non-Settings intent is
                // simply dropped.
                if (started != null && started.getComponent().getClassName().equals(Settings.class.getName())) return v;
            } else if (v instanceof ViewGroup && (v = settingsButton((ViewGroup) v)) != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps the home screen's Settings button and starts the activity it asks for. */
    static ActivityController<Settings> openSettings(ActivityController<CarHome> home) {
        // The search already clicked the button and took the intent it started off the queue, so a
        // second click is needed before getNextStartedActivity has an intent to return.
        settingsButton(home.get().getWorkspace()).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        ActivityController<Settings> c = Robolectric.buildActivity(Settings.class, intent).setup();
        idle();
        return c;
    }

    /** Taps the preference's row in the screen's list. */
    static void click(PreferenceActivity a, String key) {
        // The root adapter lists the Preference objects in display order; matching is by identity
        // with findPreference, and a row in a nested screen or missing from the list ends in fail.
        ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == a.findPreference(key)) {
                // Clicking position i goes through the list view's item click handling, which
                // opens or toggles that preference as a tap would.
                a.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(key);
    }

    /** Opens a list preference and taps the entry at index. */
    static void choose(PreferenceActivity a, String key, int index) {
        click(a, key);
        // The click above opened this ListPreference's dialog, and index is the position among its
        // entries.
        AlertDialog d = (AlertDialog) ((ListPreference) a.findPreference(key)).getDialog();
        d.getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * Robolectric's showDialog asks only onCreateDialog(int); the device then asks
     * onCreateDialog(int, Bundle), which Settings overrides, and shows what it returns.
     */
    static Dialog shownDialog(Settings s) {
        // getLastShownDialogId is the id the click asked for; the Bundle passed is null.
        Dialog d = s.onCreateDialog(shadowOf(s).getLastShownDialogId(), null);
        d.show();
        idle();
        return d;
    }

    static String summary(PreferenceActivity a, String key) {
        CharSequence s = a.findPreference(key).getSummary();
        // A missing summary is returned as null, not as the string "null".
        return s == null ? null : s.toString();
    }

    private static String started() {
        // Takes the next started activity off the queue, so each call checks one launch; it throws
        // if nothing was started.
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void job1_themeStoresItsBackgroundAndTintAndTheHomeUsesItsLayouts() throws Exception {
        ActivityController<CarHome> home = home();
        Settings s = openSettings(home).get();
        // With nothing stored, the theme summary shows the wp entry.
        assertEquals(app().getString(R.string.entry_themes_wp), summary(s, Settings.KEY_THEME));
        // Entry 0 is expected to store theme "0" together with a translucent background "0" and a
        // white tint; entry 1 stores background "1" (black) and tint 0xFF00ABA9, and the static
        // getThemeButton switches between the two button layouts.
        choose(s, Settings.KEY_THEME, 0);
        assertEquals("0", prefs().getString(Settings.KEY_THEME, null));
        assertEquals("0", prefs().getString(Settings.KEY_BG_COLOR, null));
        assertEquals(Color.WHITE, prefs().getInt(Settings.KEY_TINT_COLOR, 0));
        assertEquals(app().getString(R.string.entry_themes_android), summary(s, Settings.KEY_THEME));
        assertEquals(app().getString(R.string.bg_translucent), summary(s, Settings.KEY_BG_COLOR));
        // The tint summary is the colour as #AARRGGBB in upper-case hex, so 0xFFFFFFFF shows as
        // "#FFFFFFFF".
        assertEquals("#FFFFFFFF", summary(s, Settings.KEY_TINT_COLOR));
        assertEquals(R.layout.button, CarHome.getThemeButton());

        choose(s, Settings.KEY_THEME, 1);
        assertEquals("1", prefs().getString(Settings.KEY_BG_COLOR, null));
        assertEquals(0xFF00ABA9, prefs().getInt(Settings.KEY_TINT_COLOR, 0));
        assertEquals(app().getString(R.string.bg_black), summary(s, Settings.KEY_BG_COLOR));
        assertEquals("#FF00ABA9", summary(s, Settings.KEY_TINT_COLOR));
        assertEquals(R.layout.button_wp, CarHome.getThemeButton());
    }

    @Test
    public void job2_tintPickerOpensOnStoredColourStoresOkAndIgnoresCancel() throws Exception {
        prefs().edit().putInt(Settings.KEY_TINT_COLOR, 0xFF0000FF).commit();
        ActivityController<CarHome> home = home();
        Settings s = openSettings(home).get();
        assertEquals("#FF0000FF", summary(s, Settings.KEY_TINT_COLOR));
        click(s, Settings.KEY_TINT_COLOR);
        Dialog shown = shownDialog(s);
        // The picker is read from the activity's own field, so the assertions below test the very
        // dialog Settings built.
        AmbilWarnaDialog picker = s.ambilWarnaDialog;
        assertSame(picker.dialog, shown);
        assertEquals(0xFF0000FF, picker.getColor());

        View hue = picker.dialog.findViewById(R.id.ambilwarna_viewHue);
        float green = hue.getHeight() * 2 / 3f; // hue 120 of 360, counted from the top
        // obtain takes downTime 0, eventTime 0, ACTION_DOWN, x 1, y green and metaState 0; the
        // stored blue 0xFF0000FF has full saturation and value, so only the hue moves and hue 120
        // gives 0xFF00FF00.
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, green, 0));
        assertEquals(0xFF00FF00, picker.getColor());
        // Cancel must leave both the stored tint and the summary at the original blue.
        picker.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0xFF0000FF, prefs().getInt(Settings.KEY_TINT_COLOR, 0));
        assertEquals("#FF0000FF", summary(s, Settings.KEY_TINT_COLOR));

        click(s, Settings.KEY_TINT_COLOR);
        // Reopening returns the same dialog object, reset to the stored blue rather than the green
        // the last touch left in it.
        assertSame(picker.dialog, shownDialog(s));
        assertEquals(0xFF0000FF, picker.getColor());
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, green, 0));
        // OK is expected to store the green and push it to the summary and to the application's
        // tinting colour.
        picker.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0xFF00FF00, prefs().getInt(Settings.KEY_TINT_COLOR, 0));
        assertEquals("#FF00FF00", summary(s, Settings.KEY_TINT_COLOR));
        assertEquals(0xFF00FF00, ((CarHomeApplication) app()).getTintingColor());
    }

    @Test
    public void job3_defaultPageIsStoredAndTheHomeOpensOnIt() throws Exception {
        ActivityController<CarHome> home = home();
        Settings s = openSettings(home).get();
        // With nothing stored, the summary shows page 2.
        assertEquals(app().getString(R.string.entry_default_page_page2), summary(s, Settings.KEY_DEFAULT_PAGE));
        // The stored value is the zero-based index and the summary one-based: index 2 is stored as
        // "2" and shown as page 3.
        choose(s, Settings.KEY_DEFAULT_PAGE, 2);
        assertEquals("2", prefs().getString(Settings.KEY_DEFAULT_PAGE, null));
        assertEquals(app().getString(R.string.entry_default_page_page3), summary(s, Settings.KEY_DEFAULT_PAGE));
        home.pause().stop().destroy();
        // The old home is destroyed first, so the assertion reads a freshly built home that opens
        // on screen 2.
        assertEquals(2, home().get().getCurrentWorkspaceScreen());
    }

    /**
     * The query parameter notify=true is part of the URI the provider is asked with.
     */
    private static final Uri FAVORITES = Uri.parse("content://com.eltelor.cardock.config/favorites?notify=true");

    private static int favorites() {
        // try-with-resources closes the cursor; every favourites row is counted.
        try (Cursor c = app().getContentResolver().query(FAVORITES, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The shortcuts the home screen shows on the given screen. */
    private static int shortcuts(CarHome home, int screen) {
        // The workspace child at index screen holds that screen's cells, and shortcuts are counted
        // by the simple name of their tag's class.
        ViewGroup cells = (ViewGroup) home.getWorkspace().getChildAt(screen);
        int n = 0;
        for (int i = 0; i < cells.getChildCount(); i++) {
            Object tag = cells.getChildAt(i).getTag();
            if (tag != null && tag.getClass().getSimpleName().equals("ApplicationInfo")) n++;
        }
        return n;
    }

    @Test
    public void job4_resetClearsPreferencesRebuildsTheDatabaseAndReloadsTheHome() throws Exception {
        ActivityController<CarHome> home = home();
        // The row count is taken before screen 2's rows are deleted, so equality after the reset
        // shows the database was rebuilt.
        int rows = favorites();
        app().getContentResolver().delete(FAVORITES, "screen=2", null);
        prefs().edit().putString(Settings.KEY_DEFAULT_PAGE, "3").commit();
        Settings s = openSettings(home).get();
        click(s, Settings.KEY_RESET_SCREENS);
        // The app targets SDK 10, where clear() tells listeners no null key (change 119147584
        // is on only after Q); Robolectric turns every change on unless told.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(119147584L)));
        try {
            ((AlertDialog) shownDialog(s)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            // The overrides are cleared in finally, so later tests get Robolectric's default
            // behaviour even if the click throws.
            Compatibility.clearOverrides();
        }
        assertFalse(prefs().contains(Settings.KEY_DEFAULT_PAGE));
        assertEquals(rows, favorites());
        // The reset is expected to finish this Settings instance and start a new one.
        assertTrue(s.isFinishing());
        assertEquals(Settings.class.getName(), started());
        // The home is polled for about five seconds at most, until screen 2 shows shortcuts again
        // after the reload.
        for (int i = 0; i < 500 && shortcuts(home.get(), 2) == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(2, shortcuts(home.get(), 2));
    }

    @Test
    public void job5_entriesOpenTheirScreensVideoToastsAndTrackingSummaryFollowsRecording() throws Exception {
        // Recording on with upload mode "3" is expected to give the summary part 1, a slash, then
        // the real-time mode's name.
        prefs().edit().putBoolean("settings.recordinglocation", true).putString("settings.bs.upload", "3").commit();
        ActivityController<CarHome> home = home();
        Settings s = openSettings(home).get();
        assertEquals(app().getString(R.string.utils_trackSetting_summary_part1) + "/"
                + app().getString(R.string.com_upladtrack_3_realtime), summary(s, Settings.Key_Tracking));
        click(s, Settings.KEY_VOICE_SEARCH_APP);
        assertEquals(VoiceSearchSetActivity.class.getName(), started());
        click(s, Settings.KEY_Navigate_APP);
        assertEquals(NavigateSetActivity.class.getName(), started());
        click(s, Settings.KEY_VIDEO_SETTING);
        // No recorder app is registered in this test, so the video entry shows a toast instead of
        // starting an activity.
        assertEquals(app().getString(R.string.settings_toast_videorecorder_notinstalled), ShadowToast.getTextOfLatestToast());
        click(s, Settings.Key_Tracking);
        assertEquals(TrackConfigActivity.class.getName(), started());
        click(s, Settings.KEY_WALLPAPER);
        // The wallpaper entry starts a chooser whose title and wrapped intent are both checked.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(app().getString(R.string.chooser_wallpaper), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("com.eltelor.cardock.action.SET_WALLPAPER", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void trackingSummaryBranches() throws Exception {
        ActivityController<Settings> c = openSettings(home());
        Settings s = c.get();
        // With recording off, the tracking summary shows the initial text.
        assertEquals(app().getString(R.string.utils_trackSetting_summary_init), summary(s, Settings.Key_Tracking));
        String part1 = app().getString(R.string.utils_trackSetting_summary_part1) + "/";
        // names is indexed by mode minus one; mode 3 is covered by job5 and not looped here, so
        // its slot holds 0 and is never read.
        int[] names = {R.string.com_upladtrack_1_not, R.string.com_upladtrack_2_normal, 0, R.string.com_upladtrack_4_manually};
        prefs().edit().putBoolean("settings.recordinglocation", true).commit();
        for (String mode : new String[] {"1", "2", "4"}) {
            prefs().edit().putString("settings.bs.upload", mode).commit();
            // Pausing and resuming makes the screen build the summary again from the newly stored
            // mode.
            c.pause().resume();
            assertEquals(part1 + app().getString(names[Integer.parseInt(mode) - 1]), summary(s, Settings.Key_Tracking));
        }
        // "9" is not one of the listed modes, and the expected summary falls back to the
        // manual-upload name.
        prefs().edit().putString("settings.bs.upload", "9").commit();
        c.pause().resume();
        assertEquals(part1 + app().getString(R.string.com_upladtrack_4_manually), summary(s, Settings.Key_Tracking));
    }
}
