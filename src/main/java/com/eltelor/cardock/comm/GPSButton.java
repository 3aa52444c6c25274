/*
 * Button whose background shows one of three GPS states chosen through setStatus; any other value
 * shows the off image.
 */
package com.eltelor.cardock.comm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.eltelor.cardock.R;

public class GPSButton extends Button {

	public GPSButton(Context context) {
		super(context);
	}

	public GPSButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Only the constructors that take attributes set the off background; a button built from a
	 * context alone has none until setStatus is called.
	 */
	public GPSButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStatus(GPS_OFF);
	}

	// gps status for show
	public final static int GPS_STATUS_LOCKCENTER = 1;
	public final static int GPS_OFF = 3;
	public final static int GPS_ON = 5;

	public void setStatus(int status) {
		switch (status) {
		case GPS_STATUS_LOCKCENTER:
			setBackgroundResource(R.drawable.com_btn_gps_lockcenter);
			break;
		case GPS_OFF:
			setBackgroundResource(R.drawable.com_btn_gps_off);
			break;
		case GPS_ON:
			setBackgroundResource(R.drawable.com_btn_gps_on);
			break;
		default:
			setBackgroundResource(R.drawable.com_btn_gps_off);
			break;
		}
	}

}
