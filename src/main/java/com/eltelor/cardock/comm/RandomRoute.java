package com.eltelor.cardock.comm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
import com.eltelor.cardock.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Route overlay read from a track file: one JSON position line per point, as the service writes
 * them ({"data": {..., "latitude":.., "longitude":..}}).
 */
public class RandomRoute extends Overlay {

	protected BlogActivity mContext;
	protected File geosFile;
	protected File geosSumFile;
	protected List<GeoPoint> geos = new ArrayList<GeoPoint>();
	protected Projection projection;
	protected Paint mPaint;
	protected int lineStorkeWidth = 6;
	protected Bitmap startIcon;
	protected OverlayItem startItem;
	protected OverlayItem endItem;

	public RandomRoute(BlogActivity context, File geosFile, File geosSumFile) {
		mContext = context;
		this.geosFile = geosFile;
		this.geosSumFile = geosSumFile;
		startIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.com_start);
		readGeos();
	}

	/**
	 * Appends the points of the track file; a line that is not a whole position line (such as
	 * one cut off while being written) is skipped.
	 */
	void readGeos() {
		// A missing file leaves the points and the start and end markers as they were.
		if (geosFile == null || !geosFile.exists()) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(geosFile));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					try {
						JSONObject data = new JSONObject(line).getJSONObject("data");
						// Coordinates are kept as integer microdegrees, rounded rather than cut:
						// 31.2345678 becomes 31234568.
						geos.add(new GeoPoint((int) Math.round(data.getDouble("latitude") * 1E6),
								(int) Math.round(data.getDouble("longitude") * 1E6)));
					} catch (Exception e) {
						// not a position line
					}
				}
			} finally {
				// Closed in finally, so the file is also released when a read fails partway.
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This also runs after a failed read, so the markers match whatever points were read
		// before the failure.
		setStartEndOverItems();
	}

	/** Draws the track as line segments between consecutive points. */
	public void drawTrack(Canvas canvas) {
		// Fewer than two points draw no segment; projection and mPaint must be set before the
		// first draw.
		Point from = null;
		for (GeoPoint g : geos) {
			Point to = projection.toPixels(mContext.excurseGeo(g), null);
			if (from != null) {
				canvas.drawLine(from.x, from.y, to.x, to.y, mPaint);
			}
			from = to;
		}
	}

	/** Marks the first point as the start and the last one as the end; none without points. */
	public void setStartEndOverItems() {
		if (geos.size() == 0) {
			startItem = null;
			endItem = null;
			return;
		}
		startItem = new OverlayItem(geos.get(0), mContext.getString(R.string.com_sum_start_point), null);
		endItem = new OverlayItem(geos.get(geos.size() - 1), mContext.getString(R.string.com_sum_end_point), null);
	}

	/**
	 * Dropping the points also drops both markers.
	 */
	public void clear() {
		geos.clear();
		setStartEndOverItems();
	}
}
