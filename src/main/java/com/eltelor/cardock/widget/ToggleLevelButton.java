package com.eltelor.cardock.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.eltelor.cardock.R;

/**
 * A button that cycles through the levels named by its entries array (attribute
 * <code>entries</code>); it shows the entry of the current level and passes the level on to its
 * drawables. A tap steps to the next level, wrapping to 0, unless it is a passive toggle, whose
 * level is only set from outside.
 */
public class ToggleLevelButton extends Button {

	public interface OnLevelChangeListener {
		/**
		 * @param on true when the user stepped the level by a tap, false when it was set in code
		 */
		void onLevelChanged(ToggleLevelButton button, int level, boolean on);
	}

	private CharSequence[] mEntries;
	private int mLevel;
	private boolean mPassiveToggle;
	private OnLevelChangeListener mListener;

	public ToggleLevelButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleLevelButton);
		mEntries = a.getTextArray(R.styleable.ToggleLevelButton_entries);
		int level = a.getInt(R.styleable.ToggleLevelButton_level, 0);
		a.recycle();
		// The level from XML is applied without a callback.
		applyLevel(level);
	}

	public void setLevel(int level) {
		changeLevel(level, false);
	}

	public void setPassiveToggle(boolean passive) {
		mPassiveToggle = passive;
	}

	public void setOnLevelChangeListener(OnLevelChangeListener listener) {
		mListener = listener;
	}

	@Override
	public boolean performClick() {
		if (!mPassiveToggle) {
			// With no entries the count is 1, so taps keep the level at 0.
			int count = mEntries != null && mEntries.length > 0 ? mEntries.length : 1;
			// With three entries, level 2 steps to 0.
			changeLevel((mLevel + 1) % count, true);
		}
		// The level changes before super.performClick, so click listeners see the new level.
		return super.performClick();
	}

	private void changeLevel(int level, boolean fromUser) {
		applyLevel(level);
		if (mListener != null) {
			// The listener gets the level even when it has no entry.
			mListener.onLevelChanged(this, mLevel, fromUser);
		}
	}

	private void applyLevel(int level) {
		mLevel = level;
		// An out-of-range level keeps the old text but still goes to mLevel and the drawables.
		if (mEntries != null && level >= 0 && level < mEntries.length) {
			setText(mEntries[level]);
		}
		for (Drawable d : getCompoundDrawables()) {
			if (d != null) {
				d.setLevel(level);
			}
		}
	}
}
