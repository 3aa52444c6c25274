/*
 * Wraps one bitmap as a Drawable that stretches it over whatever bounds it is given, with alpha
 * and colour filter applied through one Paint.
 */
package com.eltelor.cardock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap into its bounds without the state handling of BitmapDrawable.
 */
class FastBitmapDrawable extends Drawable {

    private final Bitmap mBitmap;
    /**
     * Filtering smooths the bitmap when the bounds and bitmap sizes differ; setAlpha and
     * setColorFilter change this paint, so they hold for every later draw.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    FastBitmapDrawable(Bitmap b) {
        mBitmap = b;
    }

    @Override
    public void draw(Canvas canvas) {
        // The null source rect means the whole bitmap is drawn.
        canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }
}
