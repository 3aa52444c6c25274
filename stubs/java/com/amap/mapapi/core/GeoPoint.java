/*
 * Stand-in for the map SDK's point type (com.amap.mapapi.core.GeoPoint), which no package
 * registry serves. A latitude/longitude pair in microdegrees (degrees times 1E6), with only the
 * members the project calls.
 */
package com.amap.mapapi.core;

public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
