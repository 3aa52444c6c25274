package com.eltelor.cardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.eltelor.cardock.comm.BlogActivity;
import com.eltelor.cardock.launcher.EltelorFriendsAction;
import com.eltelor.settingbase.SettingBase;

import dockserver.DockServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The start: runs the app as a device would (host part only). CarDockActivity (helper already
 * shown) turns car mode on; the system then starts the activity that resolves MAIN + CAR_DOCK,
 * which shows the home screen. Prints each screen's buttons and the version check's prompt, writes
 * target/carhome.png and taps Friends.
 * Run with: mvn -o test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = StartAppTest.DeviceDialogs.class)
public class StartAppTest {

    /**
     * Host part: Robolectric's showDialog calls only onCreateDialog(int); a device goes through
     * onCreateDialog(int, Bundle), which CarHome overrides. This runs the framework's own showDialog and removeDialog.
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands in for; the reflector calls below run its real framework
         * code.
         */
        @RealObject private Activity realActivity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct skips this shadow and runs Activity's own showDialog, which goes through
            // onCreateDialog(int, Bundle); without it the call would come straight back here and
            // recurse.
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Paired with showDialog so a dialog made by the framework is also dropped by the
            // framework's own bookkeeping.
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /** The app's own service, as the host created it for the last start. */
    public static SystemService service;

    /**
     * Launches the app into car mode and returns the car-dock home, its items bound and its version
     * check answered. The host's part, as on a device: the replacement for the maker's server runs
     * (a running one is reused), and CarHome's startService creates SystemService, to which its bind connects.
     */
    public static ActivityController<? extends CarHome> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DockServer.start();
        // One service instance is made here and handed to the bind below, so CarHome's bind and
        // the tests reading the static field reach the same object.
        service = Robolectric.buildService(SystemService.class).create().get();
        // Any bindService for this intent connects to this service's binder instead of starting
        // another.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SystemService.class),
                new ComponentName(app, SystemService.class), service.onBind(null));
        // Written before CarDockActivity runs, so the start matches a device on which the helper
        // was already shown.
        app.getSharedPreferences(SettingBase.class.getName(), 0).edit().putBoolean("showedHelper", true).commit();
        Robolectric.buildActivity(CarDockActivity.class).setup();
        // The home is found by resolving MAIN + CAR_DOCK, the way the system picks it once car
        // mode is on.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
        ResolveInfo ri = app.getPackageManager().resolveActivity(home, 0);
        // The resolved component is set on the intent so the built activity sees the same explicit
        // intent a device would deliver; a null ResolveInfo fails here.
        home.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        ActivityController<? extends CarHome> controller = Robolectric.buildActivity(
                Class.forName(ri.activityInfo.name).asSubclass(CarHome.class), home).setup();
        awaitBind();
        // Polls up to 1000 × 10 ms, about 10 s, for the version check's answer; on timeout it
        // returns anyway and the caller's assertions fail.
        for (int i = 0; i < 1000 && !controller.get().mAPIController.applications.containsKey("main"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /** The loader reads the database on its own thread and hands the items to the main thread. */
    static void awaitBind() throws InterruptedException {
        // Sleeps rather than idling, because the loader runs on its own thread; the main looper is
        // idled only once loading is done, so the posted bind runs then.
        for (int i = 0; i < 1000 && !CarHome.getModel().isDesktopLoaded(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String label(View v) {
        if (v == null) return "-";
        if (v instanceof Button) {
            String text = ((Button) v).getText().toString();
            // Empty text shows as "(blank)" with no tag and "(untitled)" with a tag, so empty
            // cells and unnamed items differ in the printout.
            return text.isEmpty() ? (v.getTag() == null ? "(blank)" : "(untitled)") : text;
        }
        return v.getClass().getSimpleName();
    }

    @Test
    public void startApp() throws Exception {
        CarHome home = start().get();
        assertTrue(home.isCarModeEnabled());
        Workspace workspace = home.getWorkspace();
        for (int s = 0; s < workspace.getChildCount(); s++) {
            CellLayout screen = (CellLayout) workspace.getChildAt(s);
            StringBuilder line = new StringBuilder("screen " + s + (s == workspace.getCurrentScreen() ? " (shown):" : ":"));
            for (int y = 0; y < screen.getCountY(); y++) {
                for (int x = 0; x < screen.getCountX(); x++) {
                    // Cells print row by row, x varying fastest.
                    line.append(" [").append(label(screen.findChildAt(x, y))).append(']');
                }
            }
            System.out.println(line);
        }
        View root = home.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this needs the decor view laid out at
        // the configured 800×480 dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/carhome.png");
        // Creates target/ when the build has not made it yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        // The first cell of screen 0 must hold a bound item; an empty cell fails with a
        // NullPointerException here.
        assertNotNull(((CellLayout) workspace.getChildAt(0)).findChildAt(0, 0).getTag());

        // the version check reached the server's replacement, which answers from stubs/server/versions.json
        CharSequence update = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
        System.out.println("version check: " + update);
        assertEquals("Car Dock has a new version 1.2. Install it now?", update.toString());
        // the service is connected: Friends records a temporary track and opens the trip map
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        home.getActionManager().getView(EltelorFriendsAction.ACTION_TOKEN).performClick();
        // Reads the flag through the binder interface, the way a client of the service sees it.
        assertTrue(ISystemService.Stub.asInterface(service.onBind(null)).isTemporaryRecordTrack());
        assertEquals(BlogActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
