/*
 * Draws a filled arrow rotated by the degree given to setDegree: grey when the degree is negative,
 * green otherwise. setDegree does not redraw, so callers must invalidate.
 */
package com.eltelor.cardock.info.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HUDCompassView extends ImageView {

	public HUDCompassView(Context context) {
		super(context);
	}

	public HUDCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	float degree = -1;

	public void setDegree(float degree) {
		this.degree = degree;
	}

	private Paint mPaint = new Paint();
	private Path mPath = new Path();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = mPaint;
		paint.setAntiAlias(true);

		int w = getWidth();
		int cx = w / 2;
		int cy = w / 2;
		// The arrow is scaled to a twenty-fourth of the width, and the centre's y also uses the
		// width. A 240-pixel view gives scale 10 and an arrow spanning -50 to 60 vertically.
		int scale = w / 24;

		mPath.reset();
		mPath.moveTo(0, -5 * scale);
		mPath.lineTo(-2 * scale, 6 * scale);
		mPath.lineTo(0, 5 * scale);
		mPath.lineTo(2 * scale, 6 * scale);
		mPath.close();

		if (degree < 0)
			paint.setColor(Color.DKGRAY);
		else
			paint.setColor(Color.GREEN);
		// Rotates by 540 minus degree, which is the heading turned half a circle. Degree 0 turns
		// the upward tip to point down; degree 90 gives 450, the same as 90. A negative degree
		// draws at 540.
		canvas.translate(cx, cy);
		if (degree >= 0)
			canvas.rotate(360 - degree + 180);
		else
			canvas.rotate(360 + 180);
		canvas.drawPath(mPath, mPaint);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
