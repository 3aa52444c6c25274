package com.eltelor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.weibo.android.R;

/**
 * Turns the GPS provider on and off, reads its state, and asks the user to switch it on in the
 * system's location settings.
 */
public class GPSUtils {

	/**
	 * Id of the dialog promptToStartGPS shows; the activity builds it with createSetGPSDialog.
	 */
	public static final int DIALOG_SET_GPS = 1000;

	public static boolean getGpsState(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A missing LocationManager counts as GPS off.
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void startGPS(Context context) {
		setGPS(context, true);
	}

	public static void stopGPS(Context context) {
		setGPS(context, false);
	}

	/**
	 * Only a system app may write the location setting; elsewhere the refusal is swallowed and
	 * the state stays as it was. From Android 9 on a single provider can no longer be switched,
	 * only location as a whole.
	 */
	private static void setGPS(Context context, boolean on) {
		// When the state already matches, nothing is written.
		if (getGpsState(context) == on)
			return;
		try {
			// From Android 9 on, this switches location as a whole, not only GPS.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
						.setLocationEnabledForUser(on, Process.myUserHandle());
			else
				Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
						LocationManager.GPS_PROVIDER, on);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows dialog DIALOG_SET_GPS when GPS is off.
	 */
	@SuppressWarnings("deprecation")
	public static void promptToStartGPS(Activity activity) {
		// The activity's onCreateDialog must return createSetGPSDialog for DIALOG_SET_GPS.
		// showDialog builds it once and reuses it.
		if (!getGpsState(activity))
			activity.showDialog(DIALOG_SET_GPS);
	}

	public static Dialog createSetGPSDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.utils_gps_dialog_title)
				.setMessage(R.string.utils_gps_dialog_message)
				.setPositiveButton(R.string.utils_gps_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The GPS state is not checked again when the user comes back from
						// settings.
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.utils_gps_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
	}
}
