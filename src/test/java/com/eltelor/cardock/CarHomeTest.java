/*
 * Drives the car-mode home activity in an 800x480 landscape configuration, starting it through
 * StartAppTest.start. Each test checks the views on the workspace screens against rows in the
 * favorites table. Helpers find a view by screen and cell, step between screens with the next and
 * previous buttons, query favorites with stringified arguments, replay a long-press drag through
 * the drag layer, and pick dialogs out of those Robolectric recorded. Tests that restart destroy
 * the activity and start a fresh one, so whatever they check afterwards must have come from
 * storage.
 */
package com.eltelor.cardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;

import com.eltelor.settingbase.SettingBase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs, each from the app's start (StartAppTest.start) through the real classes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = StartAppTest.DeviceDialogs.class)
public class CarHomeTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by start and reused by restart to pause, stop and destroy the current activity; home
     * always refers to the controller's latest instance.
     */
    private ActivityController<? extends CarHome> controller;
    private CarHome home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests write settings to this preferences file before or after start, and the activity
        // reacts to them.
        prefs = app.getSharedPreferences(SettingBase.class.getName(), 0);
    }

    private CarHome start() throws Exception {
        // home is read again from the new controller on every start, so it never points at a
        // destroyed instance.
        controller = StartAppTest.start();
        return home = controller.get();
    }

    private void restart() throws Exception {
        // The old instance is fully destroyed before the new one starts, so nothing carries over
        // in memory.
        controller.pause().stop().destroy();
        start();
    }

    private View cell(int screen, int x, int y) {
        // Each workspace child is the CellLayout for one screen. findChildAt returns the view
        // covering cell (x,y), including a view spanning several cells, or null.
        return ((CellLayout) home.getWorkspace().getChildAt(screen)).findChildAt(x, y);
    }

    /**
     * Steps one screen per click with the on-screen buttons. The target must lie within the
     * workspace (screens 0 to 4 here), because the buttons stop at the ends and a loop aiming past
     * them would not end.
     */
    private void showScreen(int screen) {
        while (home.getCurrentWorkspaceScreen() < screen) home.findViewById(R.id.next_screen).performClick();
        while (home.getCurrentWorkspaceScreen() > screen) home.findViewById(R.id.previous_screen).performClick();
    }

    private Cursor favorites(String where, Object... args) {
        String[] values = new String[args.length];
        // Selection arguments must be strings, so numbers such as ids are converted, for example 3
        // becomes "3".
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        return app.getContentResolver().query(CarHomeConfiguration.Favorites.CONTENT_URI, null, where, values, null);
    }

    private int count(String where, Object... args) {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor c = favorites(where, args)) {
            return c.getCount();
        }
    }

    private static String token(View v) {
        // Only views tagged with an ActionInfo carry a token; items, widgets and blanks give null.
        return v.getTag() instanceof ActionInfo ? ((ActionInfo) v.getTag()).getToken() : null;
    }

    /** Touches the view, holds until the long press, moves onto the target and lets go there. */
    private void drag(View view, View target) {
        DragLayer layer = home.findViewById(R.id.car_home);
        // Both points are view centres in window coordinates, the same coordinate space the drag
        // layer receives touch events in.
        int[] from = center(view), to = center(target);
        long t = SystemClock.uptimeMillis();
        // The down event lands at the dragged view's centre, so the drag layer routes it to that
        // view.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // Advancing the main looper past the long-press timeout, with 100 ms to spare, lets the
        // long press fire and start the drag before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Two moves and an up, all at the target's centre: the drag is carried onto the target and
        // dropped there.
        for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, action, to[0], to[1], 0));
        }
    }

    private static int[] center(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // Centre from the window location plus half the size; a 100x80 view at (20,40) gives
        // (70,80).
        return new int[] {xy[0] + v.getWidth() / 2, xy[1] + v.getHeight() / 2};
    }

    private static ShadowActivity shadow(CarHome home) {
        // The cast selects the shadowOf overload that returns a ShadowActivity.
        return shadowOf((Activity) home);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last shown dialog titled so, or with the disclaimer's checkbox when title is null. */
    private AlertDialog dialog(Integer title) {
        // Pending main-looper work runs first, so a dialog that was posted but not yet shown is
        // counted.
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first, so the latest matching dialog wins when the same title was shown
        // more than once.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // The disclaimer is recognised by its checkbox view. Other dialogs are matched by
            // comparing the string resource with the title the shadow recorded.
            if (title == null ? d.findViewById(R.id.disclaimer_checkbox) != null
                    : app.getString(title).equals(String.valueOf(shadowOf(d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    private int disclaimersShown() {
        int n = 0;
        // Counts every disclaimer shown since the test began, including ones already dismissed and
        // ones from instances destroyed by restart.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.disclaimer_checkbox) != null) n++;
        return n;
    }

    @Test
    public void job1_opensInCarModeWithStoredItemsBlanksAndSlots() throws Exception {
        start();
        // A normal start is in car mode and opens on screen 1.
        assertTrue(home.isCarModeEnabled());
        assertEquals(1, home.getCurrentWorkspaceScreen());
        int placed = 0;
        try (Cursor c = favorites("container=-100")) {
            while (c.moveToNext()) {
                View v = cell(c.getInt(c.getColumnIndex("screen")), c.getInt(c.getColumnIndex("cellX")), c.getInt(c.getColumnIndex("cellY")));
                // Only cells holding an ItemInfo-tagged view are checked and counted, and such a
                // view must carry the row's id.
                if (v.getTag() instanceof ItemInfo) {
                    assertEquals(c.getLong(c.getColumnIndex("_id")), ((ItemInfo) v.getTag()).id);
                    placed++;
                }
            }
            assertTrue(placed >= c.getCount() - 1); // "place" shows only when its activity exists
        }
        assertEquals("exit", token(cell(1, 2, 1)));
        // Screen 2, cell (2,1) is a blank: it has no tag and cannot be clicked.
        View blank = cell(2, 2, 1);
        assertNull(blank.getTag());
        assertFalse(blank.isClickable());
        // Screens 3 and 4 are each 3 columns by 2 rows, and every cell is an add-shortcut slot.
        for (int s = 3; s < 5; s++) for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++)
            assertEquals(AddShortcutAction.ACTION_TOKEN, token(cell(s, x, y)));
        home.findViewById(R.id.next_screen).performClick();
        assertEquals(2, home.getCurrentWorkspaceScreen());
        // From screen 2, the first two presses reach 0 and the third stays there, so previous
        // stops at the first screen.
        home.findViewById(R.id.previous_screen).performClick();
        home.findViewById(R.id.previous_screen).performClick();
        home.findViewById(R.id.previous_screen).performClick();
        assertEquals(0, home.getCurrentWorkspaceScreen());
    }

    @Test
    public void job2_tapStartsShortcutOrToastsWhenItCannotStart() throws Exception {
        start();
        // Screen 1, cell (2,0) is the Settings shortcut, matching the default row "1,2,0".
        View settings = cell(1, 2, 0);
        settings.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(com.eltelor.cardock.settings.Settings.class.getName(), started.getComponent().getClassName());
        // With the activity removed and activity checking on, the next start cannot resolve. The
        // app turns that failure into the activity_not_found toast instead of crashing.
        shadowOf(app.getPackageManager()).removeActivity(started.getComponent());
        shadowOf(app).checkActivities(true);
        settings.performClick();
        idle();
        assertEquals(app.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job3_slotAddsApplicationOrWidgetAndKeepsIt() throws Exception {
        ComponentName radio = new ComponentName("com.example.radio", "com.example.radio.Radio");
        // The radio component gets a launcher intent filter, so the package manager knows it as a
        // launchable application.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(radio);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(radio, launcher);
        start();
        showScreen(3);
        // Long-pressing an add slot returns true and opens the chooser. Item 0 leads to an
        // activity pick and item 1 to a widget pick.
        assertTrue(cell(3, 0, 0).performLongClick());
        shadowOf(dialog(R.string.Dialog_pick_sc_or_wg_title)).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadow(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        // The picked component comes back as if the picker returned it. The slot's view is
        // replaced by an application item, and a row of itemType 0 is stored at screen 3, cell
        // (0,0).
        shadow(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setComponent(radio));
        idle();
        assertEquals(radio, ((ApplicationInfo) cell(3, 0, 0).getTag()).intent.getComponent());
        assertEquals(1, count("screen=3 AND cellX=0 AND cellY=0 AND itemType=0"));

        // After restart the application item is rebuilt at the same cell from its stored row.
        restart();
        assertEquals(radio, ((ApplicationInfo) cell(3, 0, 0).getTag()).intent.getComponent());
        showScreen(3);
        cell(3, 1, 0).performLongClick();
        shadowOf(dialog(R.string.Dialog_pick_sc_or_wg_title)).clickOnItem(1);
        pick = shadow(home).getNextStartedActivityForResult();
        // The widget pick request carries the widget id the activity allocated.
        int widgetId = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        // Binding a provider to that id in the shadow manager makes the id usable when the result
        // comes back.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(widgetId, provider);
        shadow(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        idle();
        assertTrue(cell(3, 1, 0) instanceof AppWidgetHostView);
        // Widgets are stored as itemType 4 together with their appWidgetId, so the view type and
        // the row are both checked.
        assertEquals(1, count("itemType=4 AND appWidgetId=? AND screen=3 AND cellX=1", widgetId));
    }

    @Test
    public void job4_deleteZoneRemovesRemovableItemsOnly() throws Exception {
        start();
        View deleteZone = home.findViewById(R.id.delete_zone);
        View settings = cell(1, 2, 0);
        long settingsId = ((ItemInfo) settings.getTag()).id;
        // Settings is stored as not removable, so dropping it on the delete zone leaves the same
        // view in its cell and its row in the table.
        drag(settings, deleteZone);
        assertSame(settings, cell(1, 2, 0));
        assertEquals(1, count("_id=?", settingsId));

        showScreen(2);
        // Screen 2, cell (0,0) holds the track settings item, which the default layout stores as
        // removable.
        View trip = cell(2, 0, 0);
        long tripId = ((ItemInfo) trip.getTag()).id;
        drag(trip, deleteZone);
        assertNull(trip.getParent());
        assertEquals(0, count("_id=?", tripId));
        // The delete zone is hidden again once the drag has ended.
        assertEquals(View.INVISIBLE, deleteZone.getVisibility());
    }

    @Test
    public void job5_disclaimerAfterOldVersionDialogAndItsCheckboxDecidesNextTime() throws Exception {
        PackageInfo old = new PackageInfo();
        // An installed package with this name makes start show the old-version dialog.
        old.packageName = "com.eltelor";
        shadowOf(app.getPackageManager()).installPackage(old);
        start();
        AlertDialog versionDialog = dialog(R.string.dialog_title_old_version_exists);
        // The disclaimer is held back until the old-version dialog is answered.
        assertEquals(0, disclaimersShown());
        versionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        dialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // box left checked
        idle();
        // With the package gone, the next start shows no old-version dialog.
        shadowOf(app.getPackageManager()).deletePackage("com.eltelor");
        restart();
        assertEquals(2, disclaimersShown()); // no old version now: shown at the first resume
        AlertDialog disclaimer = dialog(null);
        CheckBox always = disclaimer.findViewById(R.id.disclaimer_checkbox);
        // The checkbox starts checked, reflecting the stored always-show setting.
        assertTrue(always.isChecked());
        always.setChecked(false);
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Unchecking and confirming stores false under settings.always_show_disclaimer.
        assertFalse(prefs.getBoolean("settings.always_show_disclaimer", true));
        restart();
        // Still two after another restart: with the setting false, the disclaimer is not shown at
        // all.
        assertEquals(2, disclaimersShown());
    }

    @Test
    public void job6_backNeverLeavesAndRepeatedPressesFocusExit() throws Exception {
        start();
        showScreen(3);
        // The first two back presses leave the workspace on screen 3. The third returns to screen
        // 1 and focuses the exit button, and back never finishes the activity.
        for (int i = 0; i < 2; i++) {
            home.onBackPressed();
            idle();
            assertEquals(3, home.getCurrentWorkspaceScreen());
        }
        home.onBackPressed();
        idle();
        assertFalse(home.isFinishing());
        assertEquals(1, home.getCurrentWorkspaceScreen());
        assertTrue(home.getActionManager().getView("exit").isFocused());
    }

    @Test
    public void job7_themeAndTintDecideHowButtonsAreDrawnAndBackgroundRecreates() throws Exception {
        // Under theme 0 the exit button's background is not a plain colour. A tint change is then
        // applied to the text colour without any restart.
        prefs.edit().putString("settings.sys_theme", "0").commit();
        start();
        Button exit = (Button) home.getActionManager().getView("exit");
        assertFalse(exit.getBackground() instanceof ColorDrawable);
        prefs.edit().putInt("settings.tint_color", 0xff00ff00).commit();
        assertEquals(0xff00ff00, exit.getCurrentTextColor());

        controller.pause().stop().destroy();
        // Under theme 1 the background is a StateListDrawable whose current state is a
        // ColorDrawable, and that colour takes the new tint.
        prefs.edit().putString("settings.sys_theme", "1").commit();
        start();
        exit = (Button) home.getActionManager().getView("exit");
        prefs.edit().putInt("settings.tint_color", 0xffff0000).commit();
        StateListDrawable tile = (StateListDrawable) exit.getBackground();
        assertEquals(0xffff0000, ((ColorDrawable) tile.getCurrent()).getColor());

        // Changing the background colour setting makes the activity recreate itself, so the
        // controller now holds a different instance.
        prefs.edit().putString("settings.background_color", "0").commit();
        idle();
        assertNotSame(home, controller.get());
    }

    @Test
    public void job8_removedPackageTakesItsShortcutOffScreenAndDatabase() throws Exception {
        ComponentName radio = new ComponentName("com.example.radio", "com.example.radio.Radio");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(radio);
        start();
        showScreen(3);
        cell(3, 0, 0).performLongClick();
        shadowOf(dialog(R.string.Dialog_pick_sc_or_wg_title)).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadow(home).getNextStartedActivityForResult();
        shadow(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setComponent(radio));
        idle();
        View shortcut = cell(3, 0, 0);
        long id = ((ApplicationInfo) shortcut.getTag()).id;
        assertEquals(1, count("_id=?", id));
        shadowOf(app.getPackageManager()).removePackage("com.example.radio");
        // The package-removed broadcast makes the home detach the shortcut's view and delete its
        // row.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.radio")));
        idle();
        assertNull(shortcut.getParent());
        assertEquals(0, count("_id=?", id));
    }

    @Test
    public void workspaceOpensOnDefaultPageAndStopsAtTheLastScreen() throws Exception {
        // Setting the default page to 3 makes the workspace open on screen 3. Of the two next
        // presses, only the first moves, because screen 4 is the last.
        prefs.edit().putString("settings.default_page", "3").commit();
        start();
        assertEquals(3, home.getCurrentWorkspaceScreen());
        home.findViewById(R.id.next_screen).performClick();
        home.findViewById(R.id.next_screen).performClick();
        assertEquals(4, home.getCurrentWorkspaceScreen());
    }

    @Test
    public void spannedChildOccupiesEveryCellItCovers() {
        CellLayout grid = (CellLayout) android.view.LayoutInflater.from(app).inflate(R.layout.workspace_screen, null);
        View wide = new View(app);
        // The wide child is placed at cell (1,0) and spans two columns of one row, as the occupied
        // cells below confirm.
        grid.addView(wide, new CellLayout.LayoutParams(1, 0, 2, 1));
        boolean[][] occupied = grid.getOccupiedCells();
        // getOccupiedCells is indexed [x][y], and the first dimension has 3 columns.
        assertEquals(3, occupied.length);
        assertFalse(occupied[0][0]);
        assertTrue(occupied[1][0] && occupied[2][0]);
        assertFalse(occupied[2][1]);
        // findChildAt finds the wide child from any cell it covers, here (2,0); an empty cell
        // gives null.
        assertSame(wide, grid.findChildAt(2, 0));
        assertNull(grid.findChildAt(0, 1));
    }

    @Test
    public void dropOutsideDeleteZoneKeepsItem() throws Exception {
        start();
        showScreen(2);
        View trip = cell(2, 0, 0);
        // Dropping onto another cell rather than the delete zone keeps the item in its original
        // cell, visible, with its row unchanged.
        drag(trip, cell(2, 2, 1));
        assertSame(trip, cell(2, 0, 0));
        assertEquals(View.VISIBLE, trip.getVisibility());
        assertEquals(1, count("_id=?", ((ItemInfo) trip.getTag()).id));
    }

    @Test
    public void pendingPickLocksLongPressUntilItsResult() throws Exception {
        start();
        showScreen(4);
        cell(4, 0, 0).performLongClick();
        // Choosing application starts a pick for result. Until that result arrives, a long press
        // on another slot is refused.
        shadowOf(dialog(R.string.Dialog_pick_sc_or_wg_title)).clickOnItem(0);
        assertFalse(cell(4, 1, 0).performLongClick());
        ShadowActivity.IntentForResult pick = shadow(home).getNextStartedActivityForResult();
        // A cancelled result leaves the slot as an add slot and makes long press work again.
        shadow(home).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(AddShortcutAction.ACTION_TOKEN, token(cell(4, 0, 0)));
        assertTrue(cell(4, 1, 0).performLongClick());
    }
}
