/*
 * Stand-in for the map SDK's map view (com.amap.mapapi.map.MapView), which no package registry
 * serves. No tiles are fetched: the view draws its overlays, in order, on a plain background
 * through a simple linear Projection around its centre, and hands a tap to the overlays, top
 * first, until one takes it.
 */
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	/** Pixels per microdegree: about 450 pixels to the kilometre. */
	private static final float PIXELS_PER_E6 = 0.05f;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Projection projection = new Projection(this, PIXELS_PER_E6);
	private GeoPoint center = new GeoPoint(0, 0);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xEE, 0xEA, 0xDD));
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	GeoPoint getCenter() {
		return center;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false, getDrawingTime());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
