package com.eltelor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view drawn upside down (mirrored top to bottom), so that it reads right in the
 * windscreen's reflection of a screen lying on the dashboard.
 */
public class UpsideDownText extends TextView {

	public UpsideDownText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Flipping around the centre keeps the text inside the view. save and restore confine the
		// flip to this view's drawing.
		canvas.scale(1f, -1f, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
