/*
 * Stand-in for the map SDK's marker item (com.amap.mapapi.core.OverlayItem), which no package
 * registry serves: a point with a title and a snippet, only the members the project calls.
 */
package com.amap.mapapi.core;

public class OverlayItem {

	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
