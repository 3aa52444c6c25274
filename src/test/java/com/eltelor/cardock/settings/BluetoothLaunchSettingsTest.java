/*
 * Robolectric tests for the Bluetooth launch settings screen, reached the way a user reaches it:
 * the home screen, its Settings shortcut, then the Bluetooth launch entry, whose started intent
 * builds the activity. open seeds the shadow adapter with bonded devices and switches it on before
 * any screen is built. The tests click rows, pick list entries and send adapter state broadcasts
 * themselves. They then check both the stored preferences (through static helpers of
 * BluetoothLaunchSettings) and the checked, enabled and summary state on screen. The navigation,
 * click, choose, summary and idle helpers are reused from SettingsTest.
 */
package com.eltelor.cardock.settings;

import static com.eltelor.cardock.settings.SettingsTest.app;
import static com.eltelor.cardock.settings.SettingsTest.choose;
import static com.eltelor.cardock.settings.SettingsTest.click;
import static com.eltelor.cardock.settings.SettingsTest.idle;
import static com.eltelor.cardock.settings.SettingsTest.prefs;
import static com.eltelor.cardock.settings.SettingsTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.eltelor.cardock.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Bluetooth launch settings, opened from the settings screen that the home screen opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BluetoothLaunchSettingsTest {

    /**
     * CAR is ticked as a launch device; PHONE is ticked and then unticked to show that auto-start
     * stays enabled while CAR is still ticked.
     */
    private static final String CAR = "00:11:22:33:44:55";
    private static final String PHONE = "00:11:22:33:44:77";

    private static BluetoothDevice device(String address, String name) {
        // The name is set through the shadow because a device built from an address alone has
        // none.
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    private static BluetoothLaunchSettings open(Set<BluetoothDevice> paired) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded set and the enabled state are set before the screen is built, because the
        // device rows are expected to be built from them when the screen opens.
        shadowOf(adapter).setBondedDevices(paired);
        shadowOf(adapter).setEnabled(true);
        // Opening goes through the home screen, which can poll for up to about five seconds before
        // its Settings button is found.
        Settings s = SettingsTest.openSettings(SettingsTest.home()).get();
        click(s, Settings.KEY_BT_LAUNCH_SETTINGS);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // setup runs create, start and resume, and idle then runs anything those steps posted to
        // the main looper.
        BluetoothLaunchSettings b = Robolectric.buildActivity(BluetoothLaunchSettings.class, intent).setup().get();
        idle();
        return b;
    }

    private static void broadcastState(int state) {
        // Only EXTRA_STATE is sent; idle delivers the broadcast before the caller asserts.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void job6_toggleDevicesAndDisconnectTimeout() throws Exception {
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(device(CAR, "Car kit"));
        paired.add(device(PHONE, "Phone"));
        // Three devices are bonded, yet the category is expected to hold only two rows, one of
        // them the PHONE row checked below.
        paired.add(device("00:11:22:33:44:66", "Beijing, city: Beijing"));
        BluetoothLaunchSettings b = open(paired);
        CheckBoxPreference toggle = (CheckBoxPreference) b.findPreference("toggle_bluetooth");
        Preference autoStart = b.findPreference(BluetoothLaunchSettings.KEY_LAUNCH_BT_AT_START);
        PreferenceCategory devices = (PreferenceCategory) b.findPreference("bt_launch_devices");
        assertTrue(toggle.isChecked());
        assertEquals(app().getString(R.string.bluetooth_turn_on), summary(b, "toggle_bluetooth"));
        assertEquals(2, devices.getPreferenceCount());
        assertTrue(b.findPreference("bt_launch_devices:" + PHONE) != null);
        // Auto-start stays disabled while no device is ticked.
        assertFalse(autoStart.isEnabled());

        // One tick is expected to store the device's launch flag, set the hidden has-paired flag
        // and enable auto-start, all three checked below.
        click(b, "bt_launch_devices:" + CAR);
        assertTrue(BluetoothLaunchSettings.isAutoLaunchDevice(app(), CAR));
        assertTrue(prefs().getBoolean(BluetoothLaunchSettings.KEY_HIDDEN_HAS_PAIRED_DEVICED, false));
        assertTrue(autoStart.isEnabled());

        // With nothing stored, the timeout summary shows the "never" entry.
        assertEquals(app().getString(R.string.disconnect_entry_never), summary(b, "disconnect"));
        // Entry index 2 is expected to store a 5-second timeout, which getDisconnectTimeout
        // returns as the int 5.
        choose(b, "disconnect", 2);
        assertEquals(5, BluetoothLaunchSettings.getDisconnectTimeout(app()));
        assertEquals(app().getString(R.string.disconnect_entry_5), summary(b, "disconnect"));

        // The click turns the adapter off, but the screen only follows the broadcasts sent next:
        // while turning off the toggle is disabled and shows the stopping text, and once off it is
        // unchecked.
        click(b, "toggle_bluetooth");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(toggle.isEnabled());
        assertEquals(app().getString(R.string.bluetooth_stopping), summary(b, "toggle_bluetooth"));
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertFalse(toggle.isChecked());
        assertEquals(app().getString(R.string.bluetooth_turn_off), summary(b, "toggle_bluetooth"));
        // the rebuilt list loads the stored tick; ticking and unticking another keeps auto-start
        assertTrue(((CheckBoxPreference) b.findPreference("bt_launch_devices:" + CAR)).isChecked());
        // Two clicks tick and untick PHONE, leaving its launch flag false, while CAR's tick keeps
        // the has-paired flag and auto-start on.
        click(b, "bt_launch_devices:" + PHONE);
        click(b, "bt_launch_devices:" + PHONE);
        assertFalse(BluetoothLaunchSettings.isAutoLaunchDevice(app(), PHONE));
        assertTrue(prefs().getBoolean(BluetoothLaunchSettings.KEY_HIDDEN_HAS_PAIRED_DEVICED, false));
        assertTrue(autoStart.isEnabled());
    }

    @Test
    public void noPairedDeviceShowsTheHintAndStoredTimeoutIsSummarised() throws Exception {
        // "30" is stored before the screen opens, so its summary must come from the stored value
        // and not from a choice made on screen.
        prefs().edit().putString("disconnect", "30").commit();
        BluetoothLaunchSettings b = open(new HashSet<BluetoothDevice>());
        PreferenceCategory devices = (PreferenceCategory) b.findPreference("bt_launch_devices");
        // With no bonded devices the category holds a single hint row that cannot be selected.
        assertEquals(1, devices.getPreferenceCount());
        assertEquals(app().getString(R.string.bt_launch_settings_hint), devices.getPreference(0).getSummary());
        assertFalse(devices.getPreference(0).isSelectable());
        assertFalse(b.findPreference(BluetoothLaunchSettings.KEY_LAUNCH_BT_AT_START).isEnabled());
        assertEquals(app().getString(R.string.disconnect_entry_30), summary(b, "disconnect"));
    }
}
