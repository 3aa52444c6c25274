/*
 * A dialog whose picking state is the hsv array: touches on the hue strip and the square write its
 * parts, then call update, which repaints the square for the hue, shows the new colour and moves
 * both markers. The field color holds the last accepted colour, and reset copies it into hsv and
 * the old-colour swatch. reset runs at construction and on every cancel, and OK stores the picked
 * colour into color first.
 */
package com.eltelor.cardock.widget.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.eltelor.cardock.R;

/**
 * Colour picker dialog: a hue strip and a saturation/value square, with the old colour beside
 * the new one. OK hands the picked colour to the listener; cancel hands nothing and puts the
 * picker back on the colour it last opened with.
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);

		void onCancel(AmbilWarnaDialog dialog);
	}

	public final AlertDialog dialog;

	private final OnAmbilWarnaListener listener;
	private final View viewHue, viewKotak, viewKeker, viewPanah, viewWarnaLama, viewWarnaBaru;
	/**
	 * Hue 0 to 360, then saturation and value 0 to 1; getColor reads only this array.
	 */
	private final float[] hsv = new float[3];
	private int color;

	public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
		this.listener = listener;
		this.color = color;
		View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
		viewHue = view.findViewById(R.id.ambilwarna_viewHue);
		viewKotak = view.findViewById(R.id.ambilwarna_viewKotak);
		viewKeker = view.findViewById(R.id.ambilwarna_keker);
		viewPanah = view.findViewById(R.id.ambilwarna_panah);
		viewWarnaLama = view.findViewById(R.id.ambilwarna_warnaLama);
		viewWarnaBaru = view.findViewById(R.id.ambilwarna_warnaBaru);

		// Hue runs from 360 at the top to 0 at the bottom of the strip.
		int[] hues = new int[7];
		// Seven stops 60 degrees apart: i = 0 gives 360, i = 3 gives 180, i = 6 gives 0, so the
		// strip starts and ends on red.
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { 360f - 60f * i, 1f, 1f });
		}
		viewHue.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, hues));

		viewHue.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A touch a quarter of the way down gives 360 - 360 × 0.25 = 270; clamp pins drags
				// past either end to 360 or 0.
				hsv[0] = 360f - 360f * clamp(event.getY() / v.getHeight());
				// The top edge gives 360, which is stored as the equal hue 0.
				if (hsv[0] == 360f) hsv[0] = 0f;
				update();
				return true;
			}
		});
		viewKotak.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Saturation grows left to right and value falls top to bottom, so the centre of
				// the square gives 0.5 and 0.5.
				hsv[1] = clamp(event.getX() / v.getWidth());
				hsv[2] = 1f - clamp(event.getY() / v.getHeight());
				update();
				return true;
			}
		});
		// Markers are placed once the views have their sizes.
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// Sizes are zero before the first layout, so markers placed from the constructor sit
			// wrong until this runs.
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				placeMarkers();
			}
		});

		dialog = new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// Storing the colour first makes it the one that a later cancel returns
						// to.
						AmbilWarnaDialog.this.color = getColor();
						AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, AmbilWarnaDialog.this.color);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						// Back or a touch outside the dialog resets and notifies the listener just
						// like the cancel button.
						cancel();
					}
				})
				.create();
		reset();
	}

	/** The colour the picker shows now, fully opaque. */
	public int getColor() {
		// HSVToColor yields full alpha, so any alpha in the starting colour is dropped.
		return Color.HSVToColor(hsv);
	}

	private void cancel() {
		reset();
		listener.onCancel(this);
	}

	private void reset() {
		Color.colorToHSV(color, hsv);
		viewWarnaLama.setBackgroundColor(color);
		update();
	}

	private void update() {
		// The square: white to the full hue across, then transparent to black downwards.
		Drawable[] layers = new Drawable[] {
				new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] { Color.WHITE, Color.HSVToColor(new float[] { hsv[0], 1f, 1f }) }),
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { Color.TRANSPARENT, Color.BLACK }) };
		viewKotak.setBackgroundDrawable(new LayerDrawable(layers));
		viewWarnaBaru.setBackgroundColor(getColor());
		placeMarkers();
	}

	private void placeMarkers() {
		// The arrow is centred on the hue's height: hue 270 on a 200-pixel strip gives 200 × 0.25
		// = 50, less half the arrow's height.
		viewPanah.setTranslationY(viewHue.getHeight() * (1f - hsv[0] / 360f) - viewPanah.getHeight() / 2f);
		viewKeker.setTranslationX(viewKotak.getWidth() * hsv[1] - viewKeker.getWidth() / 2f);
		viewKeker.setTranslationY(viewKotak.getHeight() * (1f - hsv[2]) - viewKeker.getHeight() / 2f);
	}

	private static float clamp(float f) {
		return f < 0f ? 0f : (f > 1f ? 1f : f);
	}
}
