/*
 * Shows a head-up speed and heading readout. A receiver takes "eltelor.GPS.changed" broadcasts,
 * copies speed, direction and the no-signal flag into fields, and posts a message to UIHandler,
 * whose handleMessage calls updateGPSView to redraw from those fields. The same receiver also
 * listens for the car-mode exit broadcast and finishes the activity when it arrives. onPause sets
 * UIStopUpdateSign, so broadcasts that arrive while paused leave the fields untouched until
 * onResume clears it. onCreate also binds to SystemService, adds an ad strip over the compass
 * frame and keeps the screen on.
 */
package com.eltelor.cardock.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kyview.AdViewLayout;
import com.eltelor.cardock.R;
import com.eltelor.cardock.SystemServiceConnection;
import com.eltelor.cardock.info.compass.HUDCompassView;
import com.eltelor.common.GPSUtils;
import com.eltelor.widget.UpsideDownText;

import java.text.DecimalFormat;

/**
 * Head-up display screen showing speed and a compass arrow drawn with mirrored text, fed by
 * "eltelor.GPS.changed" broadcasts; it finishes itself when car mode is exited.
 */
public class HUDActivity extends Activity {

	private static final int DIALOG_HUD_WARNING = 1;
	private static final String TAG = "HUDActivity ";

	UpsideDownText speedView;
	UpsideDownText kmhView;
	HUDCompassView compass = null;

	Typeface clockFont;

	private boolean waringDialogShown = false;
	/**
	 * True while paused; handleIntent ignores GPS updates while it is set.
	 */
	boolean UIStopUpdateSign = false;
	EltelorGPSReceiver eltelorReceiver = new EltelorGPSReceiver();
	/**
	 * Last reported speed; updateGPSView multiplies it by 3.6 to show km/h, so it is read as
	 * metres per second.
	 */
	float speed = 0f;
	/**
	 * Heading in degrees. Any value outside 0 to under 360, such as the default -1, leaves the
	 * compass as it was.
	 */
	float direction = -1;
	boolean noSignal = false;
	SystemServiceConnection systemServiceConn;

	/**
	 * The msg.what value that makes UIHandler call updateGPSView.
	 */
	private static final int MSG_GPS_UI_GPS = 1;
	/**
	 * Built as a field initializer, so it attaches to the looper of the thread that creates the
	 * activity, which is the main thread; updateGPSView therefore runs there.
	 */
	private Handler mUIHandler = new UIHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindToSystemService();

		setContentView(R.layout.hud1);

		speedView = (UpsideDownText) findViewById(R.id.db_hud_speed);
		kmhView = (UpsideDownText) findViewById(R.id.kmh);

		clockFont = Typeface.createFromAsset(getAssets(), "digitalfont.ttf");
		speedView.setTypeface(clockFont);
		speedView.setSingleLine();
		kmhView.setSingleLine();

		compass = (HUDCompassView) findViewById(R.id.db_hud_compass);

		GPSUtils.promptToStartGPS(this);
		if (!waringDialogShown)
			showDialog(DIALOG_HUD_WARNING);
		waringDialogShown = true;

		IntentFilter filter = new IntentFilter("eltelor.GPS.changed");
		// registerReceiver returns the last sticky broadcast for this action, or null.
		// handleIntent then shows the most recent fix at once instead of waiting for the next
		// update, and it ignores a null result.
		Intent stickyIntent = this.registerReceiver(eltelorReceiver, filter);
		handleIntent(stickyIntent);

		IntentFilter carmodeFilter = new IntentFilter(
				UiModeManager.ACTION_EXIT_CAR_MODE);
		// The same receiver object is registered a second time for the exit-car-mode action;
		// handleIntent tells the two apart by their action.
		this.registerReceiver(eltelorReceiver, carmodeFilter);

		LinearLayout adlayout;
		 adlayout=new LinearLayout(this);
	     ViewGroup.LayoutParams layoutParams_Content = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	     adlayout.setLayoutParams(layoutParams_Content);
		
		String Ad_AppKEY = "YOUR_ADVIEW_APP_KEY";

		AdViewLayout adViewLayout = new AdViewLayout(this, Ad_AppKEY);
		RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		adlayout.addView(adViewLayout,layParams);
		 
		 // The ad strip goes into the compass frame, pinned to its bottom-right corner.
		 FrameLayout compassLayout = (FrameLayout) findViewById(R.id.hudcompasslayout);
		 
		 FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(
				 FrameLayout.LayoutParams.WRAP_CONTENT,
				 FrameLayout.LayoutParams.WRAP_CONTENT,
				 Gravity.BOTTOM|Gravity.RIGHT);
		 
		 compassLayout.addView(adlayout,adsParams);
		 adlayout.invalidate();
		 
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Builds either the GPS-settings dialog or the HUD warning dialog and returns null for any
	 * other id. Both the OK button and cancelling the warning only dismiss it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == GPSUtils.DIALOG_SET_GPS)
			return GPSUtils.createSetGPSDialog(this);
		else if (id == DIALOG_HUD_WARNING) {
			return new AlertDialog.Builder(HUDActivity.this)
					.setTitle(R.string.db_Dialog_hud_title_warning)
					.setMessage(R.string.db_Dialog_hud_msg)
					.setPositiveButton(R.string.utils_gps_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}

							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}

					}).create();
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		UIStopUpdateSign = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		UIStopUpdateSign = true;
	}

	/**
	 * A single unregisterReceiver call removes both filter registrations of eltelorReceiver.
	 * Because both steps share one try, a failure there is printed and also skips the unbind.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			this.unregisterReceiver(eltelorReceiver);
			if (systemServiceConn != null)
				unbindService(systemServiceConn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds by explicit class name with flags 0. Without BIND_AUTO_CREATE, this call does not
	 * create the service. The connection is kept so that onDestroy can unbind it.
	 */
	void bindToSystemService() {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.eltelor.cardock", "com.eltelor.cardock.SystemService");
			systemServiceConn = new SystemServiceConnection();
			this.bindService(intent, systemServiceConn, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GPS_UI_GPS:
				updateGPSView();
				break;
			default:
				break;
			}
		}
	}

	private class EltelorGPSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}
	}

	/**
	 * A null intent or null action is ignored. On a GPS update, a missing speed extra keeps the
	 * previous speed, while a missing direction becomes -1 (the compass is left alone) and a
	 * missing no-signal flag becomes false.
	 */
	public void handleIntent(Intent intent) {
		if (intent == null)
			return;
		if (intent.getAction() == null)
			return;
		if (intent.getAction().equals("eltelor.GPS.changed")) {
			if (!UIStopUpdateSign) {
				speed = intent.getFloatExtra("eltelor.GPS.extra.speed", speed);
				direction = intent.getFloatExtra("eltelor.GPS.extra.direction",
						-1);
				noSignal = intent.getBooleanExtra("eltelor.GPS.extra.nosignal",
						false);
				mUIHandler.sendEmptyMessage(MSG_GPS_UI_GPS);
			}
		} else if (intent.getAction().equals(UiModeManager.ACTION_EXIT_CAR_MODE)) {
			this.finish();
		}
	}

	/**
	 * While noSignal is true, the speed text keeps its last value. Speed shows in km/h with at
	 * most one decimal: 4.25 gives 15.3, and 12.5 gives 45 with no decimal. The compass moves only
	 * for a heading of at least 0 and below 360.
	 */
	public void updateGPSView() {

		if (!noSignal) {
			DecimalFormat format = new DecimalFormat("#.#");
			float spd = 3.6f * speed; //KMH
			String kmphStr = format.format(spd);
			speedView.setText(Html.fromHtml(kmphStr));
		}

		if (direction >= 0 && direction < 360) {
			compass.setDegree(direction);
			compass.invalidate();
		}
	}

}
