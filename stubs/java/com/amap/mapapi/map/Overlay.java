/*
 * Stand-in for the map SDK's overlay base class (com.amap.mapapi.map.Overlay), which no package
 * registry serves. MapView draws each overlay through draw(Canvas, MapView, boolean, long) and
 * hands taps to onTap; the defaults draw nothing and take no tap.
 */
package com.amap.mapapi.map;

import android.graphics.Canvas;

import com.amap.mapapi.core.GeoPoint;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Draws through draw(Canvas, MapView, boolean); false asks for no further frame. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
