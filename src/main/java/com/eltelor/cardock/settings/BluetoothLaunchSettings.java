/*
 * Preference screen for the car dock's Bluetooth behaviour, stored in the SettingBase-named
 * preferences file. It offers an adapter on/off toggle, a disconnect timeout list, and one
 * checkbox per bonded device that marks the device as a launch device. Checkbox states are
 * mirrored in pairedDevicesValue, and whenever one changes, the auto-start option is enabled only
 * if some device is checked. That result is also saved under a hidden key. A receiver, registered
 * only between onResume and onPause, follows adapter state changes to refresh the toggle and
 * rebuild the device list. Static helpers let other code read these settings and switch the
 * adapter.
 */
package com.eltelor.cardock.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.eltelor.cardock.R;
import com.eltelor.settingbase.SettingBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class BluetoothLaunchSettings extends PreferenceActivity
{

    private static final String TAG = "BluetoothLaunchSettings";

    /**
     * TIMEOUT_NEVER equals the "-1" default that getDisconnectTimeout returns when no timeout is
     * stored.
     */
    public static final int TIMEOUT_NEVER = -1;

    public static final int TIMEOUT_IMMEDIATELY = 0;

    public static final int TIMEOUT_5 = 5;

    public static final int TIMEOUT_10 = 10;

    public static final int TIMEOUT_30 = 30;

    public static final String KEY_LAUNCH_BT_AT_START = "settings.auto_start_bt";

    /**
     * Each device checkbox is keyed by this prefix plus the device address, e.g.
     * "bt_launch_devices:" followed by the address; isAutoLaunchDevice builds the same key.
     */
    private static final String PREFIX_BT_KEY = "bt_launch_devices:";

    public static final String KEY_LAUNCH_GPS_AT_START = "settings.auto_start_gps";

    /**
     * Hidden flag written by determineHasPairedDevicesValue and read by
     * enableBTIfPairedDevicesExist, so callers outside this screen need not scan device keys.
     */
    public static final String KEY_HIDDEN_HAS_PAIRED_DEVICED = "settings.has_paired_devices";

    private static final String KEY_TOGGLE_BLUETOOTH = "toggle_bluetooth";

    private static final String KEY_LAUNCH_DEVICES = "bt_launch_devices";

    private static final String KEY_DISCONNECT = "disconnect";

    public static final String KEY_DISABLE_BT_AT_DESTROY = "settings.bt_disable_at_destroy";

    public static final String KEY_DISABLE_GPS_AT_SDESTROY = "settings.auto_stop_gps";

    private CheckBoxPreference mToggleBluetooth;

    private CheckBoxPreference mToggleAutoStartBluetooth;

    /**
     * Maps each device checkbox key to its checked state; initLaunchDeviceList fills it and
     * AutoStartBTListener updates it on each toggle.
     */
    private HashMap<String, Boolean> pairedDevicesValue = new HashMap<String, Boolean>();

    private final BroadcastReceiver mReceiver = new BluetoothBroadcastReceiver();

    /**
     * Only adapter state changes are received; bonding changes are not, so the device list is
     * rebuilt only on state changes and in onCreate.
     */
    private static final IntentFilter INTENT_FILTER;

    static
    {
        INTENT_FILTER = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * Parses the stored string, e.g. "30" gives 30 and a missing value gives -1; a non-numeric
     * string would throw NumberFormatException.
     */
    public static int getDisconnectTimeout(Context context)
    {

        SharedPreferences preferences =
            context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);

        String timeoutStr = preferences.getString(KEY_DISCONNECT, "-1");

        return Integer.valueOf(timeoutStr);

    }

    /**
     * String form is needed because ListPreference values are compared as strings.
     */
    private String getDisconnectTimeoutValue()
    {
        return String.valueOf(getDisconnectTimeout(this));
    }

    /**
     * Transitional states only change the summary and disable the toggle, leaving its checked
     * state as it was until STATE_ON or STATE_OFF arrives.
     */
    private void handleStateChanged(int state)
    {
        // Refresh the Screen controlling Bluetooth for the current state of the
        // BluetoothAdapter.

        switch (state)
        {
            case BluetoothAdapter.STATE_OFF:
            {
                mToggleBluetooth.setChecked(false);
                mToggleBluetooth.setSummary(R.string.bluetooth_turn_off);
                mToggleBluetooth.setEnabled(true);
                // The device list is rebuilt when the adapter turns off, and again when it turns on.
                initLaunchDeviceList();
                break;
            }
            case BluetoothAdapter.STATE_ON:
            {
                mToggleBluetooth.setChecked(true);
                mToggleBluetooth.setSummary(R.string.bluetooth_turn_on);
                mToggleBluetooth.setEnabled(true);
                initLaunchDeviceList();
                break;
            }
            case BluetoothAdapter.STATE_TURNING_ON:
            {
                mToggleBluetooth.setSummary(R.string.bluetooth_starting);
                mToggleBluetooth.setEnabled(false);
                break;
            }
            case BluetoothAdapter.STATE_TURNING_OFF:
            {
                mToggleBluetooth.setSummary(R.string.bluetooth_stopping);
                mToggleBluetooth.setEnabled(false);
                break;
            }
            // onReceive passes 0 when the extra is missing, which matches no named state and lands
            // here as an error.
            case BluetoothAdapter.ERROR:
            default:
            {
                mToggleBluetooth.setChecked(false);
                mToggleBluetooth.setSummary(R.string.bluetooth_error);
                mToggleBluetooth.setEnabled(true);
                break;
            }
        }
    }

    // Initialize the state of the disconnect timeout control.
    private void initDisconnectTimeout()
    {
        ListPreference disconnectTimeout = (ListPreference)findPreference(KEY_DISCONNECT);

        String value = getDisconnectTimeoutValue();
        // setValue is called only when the stored value and the list's value differ.
        if (!value.equals(disconnectTimeout.getValue()))
        {
            disconnectTimeout.setValue(value);
        }

        // getEntry returns the label matching the current value, or null when the value is not one
        // of the list's entry values.
        disconnectTimeout.setSummary(disconnectTimeout.getEntry());

        disconnectTimeout.setOnPreferenceChangeListener(new OnBluetoothPreferenceChangeListener());
    }

    private class OnBluetoothPreferenceChangeListener implements Preference.OnPreferenceChangeListener
    {

        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue)
        {
            // Stores the canonical integer string first; returning true lets the ListPreference
            // persist the value as well, to the same file and key.
            setDisconnectTimeoutValue(newValue + "");

            ListPreference listpreference = (ListPreference)pref;
            listpreference.setValue(String.valueOf(newValue));
            listpreference.setSummary(listpreference.getEntry());

            return true;
        }

    }

    private void initLaunchDeviceList()
    {
        // Clearing first keeps a rebuild from duplicating checkboxes.
        PreferenceCategory launchdevices = (PreferenceCategory)findPreference(KEY_LAUNCH_DEVICES);
        launchdevices.removeAll();

        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean hasPairedDevices = false;

            Set<BluetoothDevice> mPairedDevices = mBtAdapter.getBondedDevices();
            if (!mPairedDevices.isEmpty())
            {
                for (BluetoothDevice bluetoothDevice : mPairedDevices)
                {
                    String name = bluetoothDevice.getName();

                    String key = PREFIX_BT_KEY + bluetoothDevice.getAddress();
                    // filters the special device
                    if (name != null && name.toLowerCase().contains(",") && name.toLowerCase().contains(" city:"))
                    {
                        continue;
                    }

                    CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
                    checkBoxPreference.setTitle(name);
                    checkBoxPreference.setKey(key);
                    // Persistence goes to the SettingBase-named file under this key, which
                    // isAutoLaunchDevice reads later.
                    checkBoxPreference.setPersistent(true);
                    launchdevices.addPreference(checkBoxPreference);
                    // isChecked is read only after addPreference, because the saved checked state
                    // is loaded when the checkbox joins the hierarchy.
                    pairedDevicesValue.put(key, checkBoxPreference.isChecked());
                    checkBoxPreference.setOnPreferenceChangeListener(new AutoStartBTListener());
                    if (checkBoxPreference.isChecked())
                    {
                        hasPairedDevices = true;
                    }

                }
                // Auto-start is enabled only when at least one listed device is checked; the
                // hidden flag is left unchanged here.
                setAutoStartBTPref(hasPairedDevices);
            }
            else
            {
                // With no bonded devices, auto-start is disabled and a non-selectable hint row
                // takes the place of the list.
                setAutoStartBTPref(hasPairedDevices);
                Preference p = new Preference(this);
                p.setSummary(R.string.bt_launch_settings_hint);
                p.setSelectable(false);
                launchdevices.addPreference(p);
            }


    }

    private void setAutoStartBTPref(boolean hasPaired)
    {
        if (hasPaired)
        {
            mToggleAutoStartBluetooth.setEnabled(true);
        }
        else
        {
            mToggleAutoStartBluetooth.setEnabled(false);
        }
    }

    private class AutoStartBTListener implements Preference.OnPreferenceChangeListener
    {

        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue)
        {
            CheckBoxPreference pairedDevice = (CheckBoxPreference)pref;
            String key = pairedDevice.getKey();
            // A CheckBoxPreference delivers its new state as a Boolean; the map is updated before
            // the value is persisted, so the recount uses the new state.
            Boolean value = (Boolean)newValue;
            pairedDevicesValue.put(key, value);

            boolean hasPairedDevices = determineHasPairedDevicesValue(pairedDevicesValue);

            setAutoStartBTPref(hasPairedDevices);

            // Returning true lets the checkbox persist its new state.
            return true;
        }

    }

    private void initToggleBluetooth()
    {
        mToggleBluetooth = (CheckBoxPreference)findPreference(KEY_TOGGLE_BLUETOOTH);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean isEnabled = btAdapter.isEnabled();
        // The summary tells the adapter's state, as handleStateChanged does.
        mToggleBluetooth.setSummary(isEnabled ? R.string.bluetooth_turn_on : R.string.bluetooth_turn_off);

        mToggleBluetooth.setChecked(isEnabled);

        mToggleBluetooth.setOnPreferenceClickListener(new BluetoothOnPreferenceClickListener());
    }

    /**
     * Returns false for any address never checked on this screen.
     */
    public static boolean isAutoLaunchDevice(Context context, String address)
    {
        SharedPreferences preferences =
            context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);

        return preferences.getBoolean(PREFIX_BT_KEY + address, false);
    }

    public class BluetoothOnPreferenceClickListener implements Preference.OnPreferenceClickListener
    {

        @Override
        public boolean onPreferenceClick(Preference pref)
        {
            CheckBoxPreference checkboxPreference = (CheckBoxPreference)pref;

            // The checkbox has already toggled when this listener runs, so isChecked is the state
            // the user asked for.
            if (checkboxPreference.isChecked())
            {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // enable and disable return before the switch completes; the receiver updates the
                // toggle when the new state is broadcast.
                btAdapter.enable();
            }
            else
            {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                btAdapter.disable();
            }

            return true;
        }

    }

    /**
     * Round-trips through Integer so the stored string is canonical, e.g. "05" is stored as "5";
     * non-numeric input throws.
     */
    private void setDisconnectTimeoutValue(String value)
    {

        // After onCreate this editor writes to the SettingBase-named file, the same one
        // getDisconnectTimeout reads.
        SharedPreferences.Editor ed = this.getPreferenceManager().getSharedPreferences().edit();

        int index = Integer.valueOf(value);

        ed.putString(KEY_DISCONNECT, index + "");
        ed.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource so every persisted preference on this screen
        // lands in the file the static helpers read.
        getPreferenceManager().setSharedPreferencesName(SettingBase.class.getName());
        addPreferencesFromResource(R.xml.bt_launch_settings);

        // Assigned before initLaunchDeviceList, which enables or disables this option through
        // setAutoStartBTPref.
        mToggleAutoStartBluetooth = (CheckBoxPreference)findPreference(KEY_LAUNCH_BT_AT_START);

        initToggleBluetooth();
        initDisconnectTimeout();
        initLaunchDeviceList();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registerReceiver in onResume; calling unregister without a matching
        // register throws.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        registerReceiver(mReceiver, INTENT_FILTER);
    }

    public class BluetoothBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            handleStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0));

        }

    }

    /**
     * Returns true as soon as any mapped value is true, e.g. {A: false, B: true} gives true. The
     * result is committed to the hidden flag on every call, including false.
     */
    private boolean determineHasPairedDevicesValue(HashMap<String, Boolean> devicesValue)
    {
        boolean hasPairedDevices = false;
        if (pairedDevicesValue != null && pairedDevicesValue.size() > 0)
        {
            Set<String> set = devicesValue.keySet();
            Iterator<String> keys = set.iterator();

            while (keys.hasNext())
            {
                Boolean value = pairedDevicesValue.get(keys.next());
                if (value)
                {
                    hasPairedDevices = true;
                    break;
                }
            }
        }

        SharedPreferences mPrefs =
            this.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(KEY_HIDDEN_HAS_PAIRED_DEVICED, hasPairedDevices);
        editor.commit();

        return hasPairedDevices;
    }

    public static void enableBTIfPairedDevicesExist(Context context)
    {
        try
        {
            SharedPreferences mPrefs =
                context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);

            Boolean hasPairedDevices = mPrefs.getBoolean(KEY_HIDDEN_HAS_PAIRED_DEVICED, false);
            // Auto-start defaults to on, so only the hidden flag must be true for the adapter to
            // be switched on.
            Boolean startBTAtStart = mPrefs.getBoolean(KEY_LAUNCH_BT_AT_START, true);
            if (hasPairedDevices && startBTAtStart)
            {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // getDefaultAdapter returns null on hardware without Bluetooth, in which case
                // nothing happens.
                if (btAdapter != null)
                {
                    boolean enabled = btAdapter.isEnabled();
                    if (!enabled)
                    {
                        btAdapter.enable();
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void disableBTIfPairedDevicesExist(Context context)
    {
        try
        {
            SharedPreferences mPrefs =
                context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
            // Only the stored flag decides; it defaults to false, so the adapter is left on unless
            // the user opted in.
            Boolean stopBTAtDestroy = mPrefs.getBoolean(KEY_DISABLE_BT_AT_DESTROY, false);
            if (stopBTAtDestroy)
            {
                disableBT();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no adapter or when reading its state throws.
     */
    public static boolean isBTEnabled()
    {
        try
        {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null)
            {
                return btAdapter.isEnabled();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Disables the adapter only when it reports being on; otherwise it does nothing.
     */
    public static void disableBT()
    {
        try
        {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null)
            {
                boolean enabled = btAdapter.isEnabled();
                if (enabled)
                {
                    btAdapter.disable();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
