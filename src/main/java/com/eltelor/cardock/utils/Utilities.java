package com.eltelor.cardock.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Scales icons to the launcher icon size.
 */
public final class Utilities {

    private Utilities() {
    }

    private static int iconSize(Context context) {
        return context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    /**
     * Returns the icon itself when it already fits, else a copy drawn at the icon size.
     */
    public static Drawable createIconThumbnail(Drawable icon, Context context) {
        final int size = iconSize(context);
        final int width = icon.getIntrinsicWidth();
        final int height = icon.getIntrinsicHeight();
        // A drawable with no intrinsic size (width or height -1) is always redrawn at the icon
        // size.
        if (width > 0 && height > 0 && width <= size && height <= size) {
            return icon;
        }
        // The square bitmap stretches a non-square icon to fill it.
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The bounds are restored afterwards, because the same drawable may also be drawn
        // elsewhere.
        final android.graphics.Rect old = new android.graphics.Rect(icon.getBounds());
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        icon.setBounds(old);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Returns the bitmap itself when it already fits, else a copy scaled to the icon size keeping
     * its aspect ratio.
     */
    public static Bitmap createBitmapThumbnail(Bitmap bitmap, Context context) {
        final int size = iconSize(context);
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (width <= size && height <= size) {
            return bitmap;
        }
        // With an icon size of 48, a 96x64 bitmap gives ratio 0.5 and becomes 48x32. The 1-pixel
        // floor keeps a 4800x10 bitmap at 48x1.
        final float ratio = Math.min((float) size / width, (float) size / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * ratio)),
                Math.max(1, (int) (height * ratio)), true);
    }
}
