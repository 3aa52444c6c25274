/*
 * Runs one drag at a time. startDrag snapshots the dragged view into a bitmap and records where
 * the finger sits within it. From then on, onInterceptTouchEvent claims every touch, and
 * onTouchEvent moves the picture, finds the DropTarget under the finger, sends it enter, over and
 * exit calls, and schedules edge scrolling. Touch-up drops onto the current target; both up and
 * cancel end the drag, restoring the original view and telling the listener. startDrag takes the
 * finger position from the last touch-down this layer saw.
 */
package com.eltelor.cardock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The home screen's root: it drags a view as a floating picture over everything, scrolls the
 * workspace when the drag rests at an edge, and drops it on the DropTarget under the finger.
 */
public class DragLayer extends FrameLayout implements DragController {

    /**
     * Milliseconds the finger must stay in an edge zone before one page scroll.
     */
    private static final int SCROLL_DELAY = 600;

    private DragScroller mDragScroller;
    private DragListener mListener;

    private boolean mDragging;
    private View mOriginator;
    private DragSource mDragSource;
    private Object mDragInfo;
    private Bitmap mDragBitmap;
    private float mLastMotionX;
    private float mLastMotionY;
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    private DropTarget mLastDropTarget;
    /**
     * -1 for the left edge, 1 for the right, 0 for none.
     */
    private int mScrollDirection;

    private final Runnable mScrollRunnable = new Runnable() {
        public void run() {
            if (mDragScroller != null && mDragging) {
                if (mScrollDirection < 0) {
                    mDragScroller.scrollLeft();
                } else if (mScrollDirection > 0) {
                    mDragScroller.scrollRight();
                }
                // Reset after each scroll, so the next move still in the edge zone differs from 0
                // and schedules another scroll; resting at an edge pages once per delay while
                // moves keep arriving.
                mScrollDirection = 0;
            }
        }
    };

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setDragScoller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    void setDragListener(DragListener listener) {
        mListener = listener;
    }

    @Override
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        if (mListener != null) {
            mListener.onDragStart(v, source, dragInfo, dragAction);
        }
        final Rect r = new Rect();
        // An empty rect offset from the view's own origin gives the view's top-left in this
        // layer's coordinates; v must be a descendant of this layer.
        offsetDescendantRectToMyCoords(v, r);
        // Example: a finger at (150, 300) over a view whose corner is at (100, 260) gives offsets
        // (50, 40). The picture is then drawn at the finger minus these, keeping the same spot
        // under the finger.
        mTouchOffsetX = (int) mLastMotionX - r.left;
        mTouchOffsetY = (int) mLastMotionY - r.top;
        // A view with zero size gets no bitmap; the drag still runs but draws nothing.
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(mDragBitmap));
        }
        // A moving view is hidden while its picture floats; endDrag shows it again.
        if (dragAction == DRAG_ACTION_MOVE) {
            v.setVisibility(GONE);
        }
        mOriginator = v;
        mDragSource = source;
        mDragInfo = dragInfo;
        mDragging = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the picture appears above every child.
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mLastMotionX - mTouchOffsetX, mLastMotionY - mTouchOffsetY, null);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
        }
        // True while dragging, which routes the touch stream to onTouchEvent instead of the
        // children.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        mLastMotionX = ev.getX();
        mLastMotionY = ev.getY();
        final int x = (int) mLastMotionX;
        final int y = (int) mLastMotionY;
        final DropTarget target = findDropTarget(this, x, y);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // A change of target sends exit to the old one and enter to the new one; staying on
            // the same target sends over.
            if (target != mLastDropTarget) {
                if (mLastDropTarget != null) {
                    mLastDropTarget.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                }
                if (target != null) {
                    target.onDragEnter(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                }
            } else if (target != null) {
                target.onDragOver(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
            }
            mLastDropTarget = target;
            // The edge zone is one twentieth of the width: for 800 pixels, x below 40 scrolls left
            // and x above 760 scrolls right.
            final int edge = getWidth() / 20;
            final int direction = x < edge ? -1 : (x > getWidth() - edge ? 1 : 0);
            // Reschedules only when the zone changes, so moving within one zone does not restart
            // the delay.
            if (direction != mScrollDirection) {
                removeCallbacks(mScrollRunnable);
                mScrollDirection = direction;
                if (direction != 0) {
                    postDelayed(mScrollRunnable, SCROLL_DELAY);
                }
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            // The drop runs first, while the drag source and info are still set; endDrag then
            // clears the drag.
            drop(target, x, y);
            endDrag();
            break;
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }
        return true;
    }

    private void drop(DropTarget target, int x, int y) {
        boolean success = false;
        if (target != null) {
            // Exit is sent before the drop, so the target can drop its drag-over state, as
            // DeleteZone does with its highlight.
            target.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
            if (target.acceptDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo)) {
                target.onDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                success = true;
            }
        }
        // The source hears the result every time, with success false when nothing was under the
        // finger or the target refused.
        mDragSource.onDropCompleted((View) target, success);
    }

    private void endDrag() {
        // Cancels any pending edge scroll, so it cannot fire after the drag.
        removeCallbacks(mScrollRunnable);
        mScrollDirection = 0;
        mDragging = false;
        if (mOriginator != null) {
            mOriginator.setVisibility(VISIBLE);
        }
        mOriginator = null;
        mDragBitmap = null;
        mLastDropTarget = null;
        if (mListener != null) {
            mListener.onDragEnd();
        }
        invalidate();
    }

    /**
     * The visible DropTarget under the point, searched from the topmost child down.
     */
    private static DropTarget findDropTarget(ViewGroup container, int x, int y) {
        // One rect is reused for every child at this level.
        final Rect r = new Rect();
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            final View child = container.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            // getHitRect is in the container's coordinates; the recursive call converts the point
            // into the child's coordinates by subtracting its position and adding its scroll.
            child.getHitRect(r);
            if (r.contains(x, y)) {
                // A DropTarget is returned without looking inside it. A plain ViewGroup is
                // searched, and when it holds no target, the siblings below it are tried.
                if (child instanceof DropTarget) {
                    return (DropTarget) child;
                } else if (child instanceof ViewGroup) {
                    final DropTarget target = findDropTarget((ViewGroup) child,
                            x - child.getLeft() + child.getScrollX(), y - child.getTop() + child.getScrollY());
                    if (target != null) {
                        return target;
                    }
                }
            }
        }
        return null;
    }
}
