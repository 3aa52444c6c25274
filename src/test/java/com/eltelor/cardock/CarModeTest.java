/*
 * Checks getting into and out of car mode. The first launch of the dock activity shows a splash
 * and hands over to a helper activity whose tap enables car mode. Later launches, and the
 * enter-car-mode activity, enable it directly. A car-mode exit broadcast finishes the home and
 * stops its service.
 */
package com.eltelor.cardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 8 of issue 4: getting into car mode from the launcher icon, and out of it. */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest {
    final Application app = RuntimeEnvironment.getApplication();
    final UiModeManager ui = app.getSystemService(UiModeManager.class);

    boolean inCarMode() {
        // True only while the UI mode manager reports the car mode type.
        return ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    @Test
    public void firstLaunchShowsSplashThenHelperThenCarMode() throws Exception {
        CarDockActivity dock = Robolectric.buildActivity(CarDockActivity.class).setup().get();
        assertEquals(app.getString(R.string.splash_text), findText(dock.findViewById(android.R.id.content)));
        Intent next = null;
        // Polls up to 100 times, sleeping 50 ms of real time each (about 5 seconds), until the
        // helper has been started and the dock activity is finishing.
        for (int i = 0; i < 100 && (next == null || !dock.isFinishing()); i++) {
            Thread.sleep(50);
            if (next == null) next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(StarterHelperActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dock.isFinishing());
        // Car mode is still off at this point; only the helper's tap turns it on.
        assertFalse(inCarMode());

        ActivityController<StarterHelperActivity> helper = Robolectric.buildActivity(StarterHelperActivity.class, next).setup();
        helper.get().findViewById(android.R.id.content).performClick();
        assertTrue(inCarMode());
        assertTrue(helper.get().isFinishing());
        // car mode brings up the car-dock home
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK);
        // With car mode on, the car-dock home intent resolves to CarHome.
        assertEquals(CarHome.class.getName(), app.getPackageManager().resolveActivity(home, 0).activityInfo.name);

        // later launches go straight to car mode, as does EnterCarModeActivity
        ui.disableCarMode(0);
        // After the first launch, the dock activity finishes at once and enables car mode without
        // starting any activity.
        assertTrue(Robolectric.buildActivity(CarDockActivity.class).setup().get().isFinishing());
        assertTrue(inCarMode());
        assertNull(shadowOf(app).getNextStartedActivity());
        ui.disableCarMode(0);
        assertTrue(Robolectric.buildActivity(EnterCarModeActivity.class).setup().get().isFinishing());
        assertTrue(inCarMode());
    }

    static String findText(android.view.View v) {
        // Depth-first search that returns the text of the first TextView found, or null when there
        // is none.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = findText(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void carModeExitedElsewhereClosesHomeAndStopsService() throws Exception {
        CarHome home = StartAppTest.start().get();
        // Starting the home also starts SystemService.
        assertEquals(SystemService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After the exit broadcast is handled on the main looper, the home is finishing, car mode
        // is off and the service has been stopped.
        app.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertFalse(inCarMode());
        assertEquals(SystemService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
