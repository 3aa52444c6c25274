/*
 * Turns Bluetooth ACL connect and disconnect broadcasts into messages for one handler, which
 * switches car mode on or off for devices marked for auto launch. onReceive maps the action to
 * MSG_CONNECT or MSG_DISCONNECT, with the device as the payload, and posts it to a static handler
 * created on first use. Because the handler is static, it and any delayed message it has queued
 * outlive each broadcast. On connect outside car mode, the handler queues MSG_ENABLE. On
 * disconnect in car mode, it queues MSG_DISABLE after the configured timeout, and a later connect
 * of an auto-launch device removes that pending disable.
 */
package com.eltelor.cardock.receiver;

import android.app.UiModeManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.eltelor.cardock.settings.BluetoothLaunchSettings;
import com.eltelor.cardock.settings.SystemStatus;

public class BluetoothLaunchReceiver extends BroadcastReceiver
{
    private static final String TAG = "BluetoothLaunchReceiver";

    /**
     * Static so that one handler, and its queue of delayed disable messages, is shared by every
     * receiver instance; it is built with the context of the first broadcast that reaches
     * onReceive.
     */
    private static Handler mHandler = null;

    @Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();

		Bundle b = intent.getExtras();

		BluetoothDevice btDevice = null;

		BluetoothClass btClass = null;

		Parcelable obj = null;

		int what = -1;

		// Discovery results are only logged; what stays -1, so no message is posted for them.
		if (BluetoothDevice.ACTION_FOUND.equals(action)) 
		{
			btClass =  b.getParcelable(BluetoothDevice.EXTRA_CLASS);
			btDevice =  b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
		
			if (btClass != null)
				Log.i(TAG,"Device has Bluetooth class: " + btClass.toString() + " deviceClass: " +  btClass.getDeviceClass() );				
			
			if (btDevice != null)				
				Log.i(TAG,"Device: " + btDevice.getAddress() + " " + btDevice.getName() );				
		} 
		else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) 
		{
			btDevice =  b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			obj = btDevice;
			what = BTMessageHandler.MSG_CONNECT;
		} 
		else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) 
		{
			btDevice =  b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			obj = btDevice;
			what = BTMessageHandler.MSG_DISCONNECT;
		}

		// When the device extra is missing, the payload falls back to an extra whose key is the
		// action string itself.
		if (obj == null)
			obj = intent.getParcelableExtra(action);
		
		// create the handler if it has not been created yet
		if (mHandler == null)
			mHandler = new BTMessageHandler(this,context);
		
		// Message codes start at 1, so the -1 left by unmatched actions such as ACTION_FOUND
		// always takes the log branch.
		if (what > 0)
			// send the message to the handler
			mHandler.sendMessage(mHandler.obtainMessage(what, obj));
		else
			Log.i(TAG,"//TODO:unhandled" +  what);

	}

	/**
	 * MSG_CONNECT and MSG_DISCONNECT come from onReceive, while MSG_ENABLE and MSG_DISABLE are
	 * posted by the handler to itself; the receive parameter of the constructor is not stored.
	 */
	public class BTMessageHandler extends Handler 
	{
		///////////////////////////////////////////////////////////////
		// constants
		///////////////////////////////////////////////////////////////
		protected static final int MSG_CONNECT = 1;

		protected static final int MSG_DISCONNECT = 2;

		protected static final int MSG_ENABLE = 3;

		protected static final int MSG_DISABLE = 4;

		///////////////////////////////////////////////////////////////
		// variables
		///////////////////////////////////////////////////////////////
		/** the uimodemanager */
		private UiModeManager mUiModeManager;

		/** the context object */
		private Context mContext;

		///////////////////////////////////////////////////////////////
		// methods
		///////////////////////////////////////////////////////////////

		BTMessageHandler(BluetoothLaunchReceiver receive, Context context) 
		{
			mContext = context;
			mUiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		}
 
		/**
		 * Return true if the given device is one that is configured to autolaunch
		 * carmode
		 * 
		 * @param device
		 *            the device to check with
		 * @return true if given device being configured for autolaunch
		 */
		private boolean isAutoLaunchDevice(BluetoothDevice device) 
		{
			// A null device counts as not configured, so an ACL event without a device extra never
			// changes car mode.
			return device != null  ? BluetoothLaunchSettings.isAutoLaunchDevice(mContext,device.getAddress()) : false;
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// Outside car mode, a non-auto-launch device leaves through the inner break before the
			// removeMessages check, while an auto-launch device queues MSG_ENABLE as a separate
			// message instead of enabling inline.
			case MSG_CONNECT: {
				
				Log.i(TAG,"handleMessage connect 1 " + message.obj);
				if (mUiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR) {
					BluetoothDevice device = (BluetoothDevice) message.obj;
					if (!isAutoLaunchDevice(device)) {
						break;
					}

				  sendEmptyMessage(MSG_ENABLE);
				}
			  // a reconnect of an autolaunch device cancels any pending delayed disable
			  if (isAutoLaunchDevice((BluetoothDevice) message.obj))
				  removeMessages(MSG_DISABLE);
			} break;
			// Acts only when car mode is on and the device is configured for auto launch; every
			// other disconnect is ignored.
			case MSG_DISCONNECT: {
				
				Log.i(TAG,"handleMessage dis connect 2 " + message.obj);

				if (mUiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR)
					break;

				BluetoothDevice device = (BluetoothDevice) message.obj;
				if (!isAutoLaunchDevice(device)) {
					break;
				}
				// The timeout is in seconds, so 30 posts MSG_DISABLE 30000 ms later; a negative
				// value posts nothing and car mode stays on.
				int timeout = BluetoothLaunchSettings.getDisconnectTimeout(mContext);
				if (timeout >= 0)
					sendEmptyMessageDelayed(MSG_DISABLE, timeout * 1000);
			} break;
			case MSG_ENABLE:									
				// Besides entering car mode, this records the paired devices as paired and
				// Bluetooth as on in the static SystemStatus fields.
				mUiModeManager.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
	              SystemStatus.bluetoothPairedDevicesState = SystemStatus.BLUETOOTH_DEVICE__STATUS_PAIRED;
	               SystemStatus.bluetoothState = SystemStatus.BLUETOOTH_STATE_ON;
				break;
			case MSG_DISABLE:
				// Leaving car mode marks the devices as unpaired but still sets bluetoothState to
				// on.
				mUiModeManager.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
				SystemStatus.bluetoothPairedDevicesState = SystemStatus.BLUETOOTH_DEVICE__STATUS_UNPAIRED;
                 SystemStatus.bluetoothState = SystemStatus.BLUETOOTH_STATE_ON;                
				break;
			default:
				
				Log.i(TAG,"handleMessage unknown " + message.what + " " + message.obj);
				break;
			}
		}

	}
}
