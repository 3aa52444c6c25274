package com.eltelor.cardock.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.eltelor.cardock.CarHomeApplication;
import com.eltelor.cardock.R;
import com.eltelor.cardock.weibo.AuthDialogListener;
import com.eltelor.settingbase.SettingBase;

import java.io.File;

/**
 * The trip map: in free drive mode (extra "FreeDrive" = "1") it shows the current track file as a
 * FreeDriveRoute and, when signed in, the user's marker at the current position; both follow
 * the "eltelor.GPS.changed" broadcasts.
 */
public class BlogActivity extends Activity {

	static final int Dialog_UserInfo = 9;

	public MapView mMapView;
	/** Weibo id of the user whose marker was tapped last. */
	String clickedChasedUserInfo;

	private FreeDriveRoute route;
	private DrawableMapOverlay userOverlay;
	/**
	 * -1 until a broadcast carries a direction.
	 */
	private float direction = -1;
	private boolean freeDrive;

	private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra keeps the last direction, so only a real change is
			// passed to the route.
			float newDirection = intent.getFloatExtra("eltelor.GPS.extra.direction", direction);
			if (newDirection != direction && route != null) {
				route.informDirectionChange();
			}
			direction = newDirection;
			showTrip();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		mMapView = (MapView) findViewById(R.id.commmapview);
		freeDrive = "1".equals(getIntent().getStringExtra("FreeDrive"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while resumed; the showTrip call covers broadcasts
		// missed while paused.
		registerReceiver(gpsReceiver, new IntentFilter("eltelor.GPS.changed"));
		showTrip();
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume.
		unregisterReceiver(gpsReceiver);
		super.onPause();
	}

	/**
	 * Re-reads the current track file and centres the map on the current position, or on the
	 * track's last point when no position is known yet.
	 */
	void showTrip() {
		// Outside free drive the map is left untouched.
		if (!freeDrive) {
			return;
		}
		CarHomeApplication app = (CarHomeApplication) getApplication();
		String fileName = app.getTrackFilename();
		// The route is created once, when a file is first known. Later calls clear it and re-read
		// from the current file, which may now be null.
		if (route == null && fileName != null) {
			route = new FreeDriveRoute(this, new File(fileName), null);
			mMapView.getOverlays().add(route);
		} else if (route != null) {
			route.clear();
			route.geosFile = fileName == null ? null : new File(fileName);
			route.readGeos();
		}

		Location loc = app.getCurrentLocation();
		GeoPoint here = null;
		if (loc != null) {
			// GeoPoint takes microdegrees, so latitude 39.9 becomes 39900000.
			here = new GeoPoint((int) Math.round(loc.getLatitude() * 1E6), (int) Math.round(loc.getLongitude() * 1E6));
		} else if (route != null && route.geos.size() > 0) {
			// With no fix yet, the map centres on the track's last point.
			here = route.geos.get(route.geos.size() - 1);
		}
		if (here != null) {
			mMapView.setCenter(excurseGeo(here));
		}

		// The old marker is removed on every call, so at most one user marker is on the map.
		mMapView.getOverlays().remove(userOverlay);
		userOverlay = null;
		// The marker needs a current fix, so here always comes from loc and never from the track.
		if (loc != null && AuthDialogListener.isLogined(this)) {
			SharedPreferences prefs = getSharedPreferences(SettingBase.class.getName(), MODE_PRIVATE);
			String name = prefs.getString(SettingBase.KEY_WEIBOUserName, "");
			String id = prefs.getString(SettingBase.KEY_WEIBOUserID, null);
			userOverlay = new DrawableMapOverlay(this, here,
					BitmapFactory.decodeResource(getResources(), R.drawable.com_poi_1), name, id, name);
			mMapView.getOverlays().add(userOverlay);
		}
		mMapView.invalidate();
	}

	/**
	 * The point as drawn on this map. No offset correction between GPS and map coordinates is
	 * known here, so the point is drawn where it is.
	 */
	public GeoPoint excurseGeo(GeoPoint g) {
		return g;
	}

	/** Heading in degrees from the last GPS broadcast; -1 when none is known. */
	public float getDirection() {
		return direction;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == Dialog_UserInfo) {
			// Runs only when the dialog is first created; onPrepareDialog refreshes the title on
			// each showing.
			return new AlertDialog.Builder(this).setTitle(clickedUserName())
					.setPositiveButton(R.string.utils_btn_ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == Dialog_UserInfo) {
			dialog.setTitle(clickedUserName());
		}
	}

	private String clickedUserName() {
		// A name is shown only if the tapped id is the signed-in user's marker; otherwise the
		// title is empty.
		if (userOverlay != null && userOverlay.getWeiboId() != null
				&& userOverlay.getWeiboId().equals(clickedChasedUserInfo)) {
			return userOverlay.getWeiboName();
		}
		return "";
	}
}
