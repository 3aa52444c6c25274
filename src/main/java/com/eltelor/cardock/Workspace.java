/*
 * Holds the home screens as child views laid side by side, each measured to this view's full size,
 * and shows one at a time by scrolling horizontally to the current index times the width. The
 * starting index comes from the stored default-page setting and is clamped once the children are
 * inflated; setCurrentScreen and the DragScroller callbacks scrollLeft and scrollRight move it and
 * set both indicator drawables' level to it. Buttons are placed with addInScreen and found again
 * through their tag or type for removal or re-tinting. A drag started here leaves the view on its
 * screen unless another target accepts the drop.
 */
package com.eltelor.cardock;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eltelor.settingbase.SettingBase;

import java.util.ArrayList;

/**
 * The home screens side by side; one screen fills the view and the previous/next buttons move
 * between them. It opens on the screen the default-page setting names.
 */
public class Workspace extends ViewGroup implements DragScroller, DragSource {

    /**
     * Index of the shown screen, 0-based once onFinishInflate has clamped it; the scroll offset is
     * this index times the view's width.
     */
    private int mCurrentScreen;
    /**
     * Set back to true on every ACTION_DOWN in onInterceptTouchEvent; setAllowLongPress can clear
     * it during a gesture.
     */
    private boolean mAllowLongPress = true;
    private DragController mDragger;
    private CarHome mCarHome;
    private CellLayout.CellInfo mDragInfo;
    private Drawable mPreviousIndicator;
    private Drawable mNextIndicator;

    public Workspace(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Workspace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final SharedPreferences prefs = context.getSharedPreferences(SettingBase.class.getName(),
                Context.MODE_PRIVATE);
        try {
            // The stored value is a string; anything that does not parse falls back to 1, and an
            // out-of-range number is clamped later in onFinishInflate.
            mCurrentScreen = Integer.parseInt(prefs.getString("settings.default_page", "1"));
        } catch (Exception e) {
            mCurrentScreen = 1;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Clamps to the real screens: with 3 children a stored 5 becomes 2; with no children min
        // gives -1 and max lifts it to 0.
        mCurrentScreen = Math.max(0, Math.min(mCurrentScreen, getChildCount() - 1));
    }

    int getCurrentScreen() {
        return mCurrentScreen;
    }

    void setCurrentScreen(int currentScreen) {
        mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        // Before the first layout getWidth() is 0, so this scroll stays at 0; onLayout scrolls
        // again with the real width.
        scrollTo(mCurrentScreen * getWidth(), 0);
        updateIndicators();
        invalidate();
    }

    @Override
    public void scrollLeft() {
        if (mCurrentScreen > 0) {
            setCurrentScreen(mCurrentScreen - 1);
        }
    }

    @Override
    public void scrollRight() {
        if (mCurrentScreen < getChildCount() - 1) {
            setCurrentScreen(mCurrentScreen + 1);
        }
    }

    /**
     * The previous/next indicators show the current screen as their level.
     */
    void setIndicators(Drawable previous, Drawable next) {
        mPreviousIndicator = previous;
        mNextIndicator = next;
        updateIndicators();
    }

    private void updateIndicators() {
        if (mPreviousIndicator != null) {
            // Both drawables get the same level, the screen index, for example 2 on the third
            // screen.
            mPreviousIndicator.setLevel(mCurrentScreen);
        }
        if (mNextIndicator != null) {
            mNextIndicator.setLevel(mCurrentScreen);
        }
    }

    /**
     * Places the view in a cell of the given screen; insert puts it first among the screen's
     * children. A screen that does not exist is ignored.
     */
    void addInScreen(View child, int screen, int x, int y, int spanX, int spanY, boolean insert) {
        // An index outside 0 to getChildCount()-1 drops the view without an error.
        if (screen < 0 || screen >= getChildCount()) {
            return;
        }
        final CellLayout group = (CellLayout) getChildAt(screen);
        CellLayout.LayoutParams lp;
        // Existing CellLayout params are reused and updated in place, so a view moved between
        // screens keeps its params object.
        if (child.getLayoutParams() instanceof CellLayout.LayoutParams) {
            lp = (CellLayout.LayoutParams) child.getLayoutParams();
            lp.cellX = x;
            lp.cellY = y;
            lp.cellHSpan = spanX;
            lp.cellVSpan = spanY;
        } else {
            lp = new CellLayout.LayoutParams(x, y, spanX, spanY);
        }
        // Index -1 appends the view after the screen's other children.
        group.addView(child, insert ? 0 : -1, lp);
    }

    /**
     * Removes the buttons of the given applications from every screen.
     */
    void removeItems(ArrayList apps) {
        for (Object app : apps) {
            // Entries that are not ApplicationInfo or have no intent are skipped; the match key is
            // the component's flattened package/class name.
            if (app instanceof ApplicationInfo && ((ApplicationInfo) app).intent != null) {
                final ComponentName name = ((ApplicationInfo) app).intent.getComponent();
                removeMatching(name != null ? name.flattenToString() : null, false);
            }
        }
    }

    void removeShortcutsForPackage(String packageName) {
        removeMatching(packageName, true);
    }

    private void removeMatching(String name, boolean byPackage) {
        if (name == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            final CellLayout layout = (CellLayout) getChildAt(i);
            // Counting down keeps the remaining indices valid after removeView shifts the later
            // children.
            for (int j = layout.getChildCount() - 1; j >= 0; j--) {
                final View view = layout.getChildAt(j);
                if (view.getTag() instanceof ApplicationInfo) {
                    final android.content.Intent intent = ((ApplicationInfo) view.getTag()).intent;
                    final ComponentName component = intent != null ? intent.getComponent() : null;
                    // By package, every button of that package goes; otherwise only the exact
                    // component matches, e.g. com.a/com.a.Main but not com.a/com.a.Other.
                    if (component != null && name.equals(byPackage ? component.getPackageName()
                            : component.flattenToString())) {
                        layout.removeView(view);
                    }
                }
            }
        }
    }

    /**
     * Re-tints every button with the current tint colour and theme.
     */
    void updateShortcuts() {
        if (mCarHome == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            final ViewGroup layout = (ViewGroup) getChildAt(i);
            for (int j = 0; j < layout.getChildCount(); j++) {
                final View view = layout.getChildAt(j);
                if (view instanceof Button) {
                    mCarHome.tintButton((Button) view);
                }
            }
        }
    }

    boolean allowLongPress() {
        return mAllowLongPress;
    }

    void setAllowLongPress(boolean allowLongPress) {
        mAllowLongPress = allowLongPress;
    }

    /**
     * Drags the cell's view; the drag controller hides it while it moves.
     */
    void startDrag(CellLayout.CellInfo cellInfo) {
        final View child = cellInfo.cell;
        // A drag needs both a view in the cell and a controller from setDragger; otherwise nothing
        // is recorded.
        if (child == null || mDragger == null) {
            return;
        }
        mDragInfo = cellInfo;
        // The view's tag travels as the drag info, and this Workspace is the source that
        // onDropCompleted reports back to.
        mDragger.startDrag(child, this, child.getTag(), DragController.DRAG_ACTION_MOVE);
        invalidate();
    }

    /**
     * A drop accepted by another target takes the view off its screen.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
        // Only a successful drop on another target removes the view from its parent; a failed
        // drop, or one back on this Workspace, leaves it where it was.
        if (success && target != this && mDragInfo != null && mDragInfo.cell != null
                && mDragInfo.cell.getParent() instanceof ViewGroup) {
            ((ViewGroup) mDragInfo.cell.getParent()).removeView(mDragInfo.cell);
        }
        mDragInfo = null;
    }

    void setDragger(DragController dragger) {
        mDragger = dragger;
    }

    void setCarHome(CarHome carHome) {
        mCarHome = carHome;
    }

    /**
     * The screens get the same long-click listener, so a long press on an empty cell reaches it.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener goes to each screen present now and not to the Workspace itself, since
        // super is not called; screens added later get none.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnLongClickListener(l);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mAllowLongPress = true;
        }
        // Never intercepts, so touches always reach the screens and their buttons.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each screen is measured at exactly this view's measured size, so every screen fills the
        // viewport.
        final int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, bottom - top);
        }
        // Restores the scroll after any relayout; for example, screen 2 at width 480 sits at x 960
        // to 1440 and is scrolled to 960.
        scrollTo(mCurrentScreen * width, 0);
    }
}
