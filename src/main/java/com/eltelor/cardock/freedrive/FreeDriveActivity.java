package com.eltelor.cardock.freedrive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.eltelor.cardock.R;

/**
 * Free drive: the trip figures that "eltelor.GPS.changed" carries. Speeds arrive in metres per
 * second and are shown in km/h, the distance in metres is shown in km, the elapsed time in
 * milliseconds as hours and minutes, and the heading as one of eight compass directions.
 */
public class FreeDriveActivity extends Activity {

	private TextView speedView, maxSpeedView, avgSpeedView, distanceView, elapsedView, directionView;

	/**
	 * onReceive runs on the main thread, so showFigures may touch the views directly.
	 */
	private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showFigures(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpsmain);
		speedView = (TextView) findViewById(R.id.speed);
		maxSpeedView = (TextView) findViewById(R.id.maxspeed);
		avgSpeedView = (TextView) findViewById(R.id.avgspeed);
		distanceView = (TextView) findViewById(R.id.distance);
		elapsedView = (TextView) findViewById(R.id.elapsedtime);
		directionView = (TextView) findViewById(R.id.direction);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The last broadcast is not kept, so figures start from the defaults until the next fix.
		registerReceiver(gpsReceiver, new IntentFilter("eltelor.GPS.changed"));
	}

	@Override
	protected void onPause() {
		// Unregistered on every pause to match the register in onResume, so no figures arrive
		// while the screen is hidden.
		unregisterReceiver(gpsReceiver);
		super.onPause();
	}

	/** Figures missing from the broadcast keep what is shown. */
	void showFigures(Intent intent) {
		if (intent.hasExtra("eltelor.GPS.extra.speed")) {
			// 3.6 converts m/s to km/h: 10 m/s shows as 36 km/h.
			speedView.setText(getString(R.string.db_speedtext, intent.getFloatExtra("eltelor.GPS.extra.speed", 0f) * 3.6f));
		}
		if (intent.hasExtra("eltelor.GPS.extra.maxspeed")) {
			maxSpeedView.setText(getString(R.string.db_maxspeedtext, intent.getFloatExtra("eltelor.GPS.extra.maxspeed", 0f) * 3.6f));
		}
		if (intent.hasExtra("eltelor.GPS.extra.avgspeed")) {
			avgSpeedView.setText(getString(R.string.db_avgspeedtext, intent.getFloatExtra("eltelor.GPS.extra.avgspeed", 0f) * 3.6f));
		}
		if (intent.hasExtra("eltelor.GPS.extra.distance")) {
			// 12345 m shows as 12.345 km.
			distanceView.setText(getString(R.string.db_distancetext, intent.getFloatExtra("eltelor.GPS.extra.distance", 0f) / 1000f));
		}
		if (intent.hasExtra("eltelor.GPS.extra.elapsedTime")) {
			// A negative time counts as zero and seconds are dropped: 5430000 ms is 90 minutes,
			// shown as 1 h 30 min.
			long minutes = Math.max(0L, intent.getLongExtra("eltelor.GPS.extra.elapsedTime", 0L)) / 60000;
			elapsedView.setText(getString(R.string.db_elapsedtime, minutes / 60, minutes % 60));
		}
		if (intent.hasExtra("eltelor.GPS.extra.direction")) {
			// A negative heading marks it as unknown.
			float direction = intent.getFloatExtra("eltelor.GPS.extra.direction", -1f);
			if (direction < 0) {
				directionView.setText(R.string.db_direction_unknown);
			} else {
				// Each of the eight names covers 45 degrees centred on its heading: 350 is north.
				String[] names = getResources().getStringArray(R.array.utils_direction_entries8);
				// The array needs eight names in 45-degree steps; 100 / 45 = 2.2 rounds to 2, and
				// 9 from 400 wraps to 1.
				directionView.setText(names[Math.round(direction / 45f) % 8]);
			}
		}
	}
}
