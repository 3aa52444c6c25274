/*
 * Stand-in for the map SDK's projection (com.amap.mapapi.map.Projection), which no package
 * registry serves. A simple linear projection: the map's centre sits in the middle of the view
 * and each microdegree of latitude or longitude is the same number of pixels. It follows the
 * view: a projection kept by an overlay uses the map's current centre and size.
 */
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

public class Projection {

	private final MapView view;
	private final float pixelsPerE6;

	Projection(MapView view, float pixelsPerE6) {
		this.view = view;
		this.pixelsPerE6 = pixelsPerE6;
	}

	/** Pixels of the point inside the map view; north is up. Fills and returns out, or a new Point. */
	public Point toPixels(GeoPoint in, Point out) {
		GeoPoint center = view.getCenter();
		if (out == null) {
			out = new Point();
		}
		out.x = view.getWidth() / 2 + Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6);
		out.y = view.getHeight() / 2 - Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerE6);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = view.getCenter();
		int lng = center.getLongitudeE6() + Math.round((x - view.getWidth() / 2) / pixelsPerE6);
		int lat = center.getLatitudeE6() - Math.round((y - view.getHeight() / 2) / pixelsPerE6);
		return new GeoPoint(lat, lng);
	}
}
