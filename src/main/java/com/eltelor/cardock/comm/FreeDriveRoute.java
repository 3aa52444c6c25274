/*
 * Draws a driving track from the base route's point list: the track line, a start icon at the
 * first point and a car icon at the last. The car icon is rotated by the activity's direction, and
 * the rotated copy is reused across draws until informDirectionChange clears it. A negative
 * direction shows the icon without a heading instead.
 */
package com.eltelor.cardock.comm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.amap.mapapi.map.MapView;
import com.eltelor.cardock.R;

import java.io.File;

public class FreeDriveRoute extends RandomRoute {

	Bitmap rotatedNavIcon = null;
	Bitmap navIcon;
	Bitmap navNoDirectionIcon;
	int navIconW;
	int navIconH;

	public FreeDriveRoute(BlogActivity context, File geosFile, File geosSumFile) {
		super(context, geosFile, geosSumFile);
		navIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.nav)).getBitmap();
		navNoDirectionIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.navnod)).getBitmap();
		navIconW = navIcon.getWidth();
		navIconH = navIcon.getHeight();
	}

	public void informDirectionChange() {
		// Dropping the cached bitmap makes the next draw rotate the icon anew; without this call
		// the old angle keeps being drawn.
		rotatedNavIcon = null;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (geos.size() == 0) {
			return;
		}

		// Projection and paint are built on the first draw that has points and then kept.
		if (projection == null) {
			projection = mContext.mMapView.getProjection();
		}

		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setDither(true);
			mPaint.setColor(Color.GREEN);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(lineStorkeWidth);
		}

		drawTrack(canvas);

		try {
			Point startPoint = projection.toPixels(mContext.excurseGeo(geos.get(0)), null);
			Point endPoint = projection.toPixels(mContext.excurseGeo(geos.get(geos.size() - 1)), null);

			// 绘制起点图标
			Paint paintCircle1 = new Paint();
			paintCircle1.setColor(Color.RED);
			canvas.drawBitmap(startIcon, startPoint.x - startIcon.getWidth() / 2, startPoint.y - startIcon.getHeight() / 2, paintCircle1);
			
			// 绘制当前的位置信息，通过方向的角度来绘制车子的GPS点
			float direction = mContext.getDirection();
			if (direction >= 0) {
				Matrix m = new Matrix();
				m.postRotate(direction);
				if (rotatedNavIcon == null) {
					rotatedNavIcon = Bitmap.createBitmap(navIcon, 0, 0, navIconW, navIconH, m, true);
				}
				// Rotation by angles other than multiples of 90 makes the bitmap larger, so it is
				// centered by its own size.
				canvas.drawBitmap(rotatedNavIcon, endPoint.x - rotatedNavIcon.getWidth() / 2, endPoint.y - rotatedNavIcon.getHeight() / 2, null);
			} else {
				canvas.drawBitmap(navNoDirectionIcon, endPoint.x - navNoDirectionIcon.getWidth() / 2, endPoint.y - navNoDirectionIcon.getHeight()
						/ 2, paintCircle1);
			}
		} catch (Exception ee) {
			// Any drawing failure is printed and the rest of this frame's markers are skipped,
			// while the track already drawn stays.
			ee.printStackTrace();
		}

	}

	@Override
	public void setStartEndOverItems() {
		super.setStartEndOverItems();
	}

	@Override
	public void clear() {
		// Only the point list is emptied, so the next draw returns at the size check.
		geos.clear();
	}

}
