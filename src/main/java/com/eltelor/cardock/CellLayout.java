/*
 * Arranges children on a fixed grid from the cell and span in their LayoutParams. onMeasure works
 * out the per-cell pixel size from the available size minus paddings and margins, and writes each
 * child's pixel rectangle into its LayoutParams. onLayout then places the children at those
 * rectangles. On every touch-down, onInterceptTouchEvent records the touched child or empty cell
 * in a reused CellInfo set as this view's tag, without taking the touch. getOccupiedCells and
 * findChildAt answer grid queries from the children's LayoutParams alone.
 */
package com.eltelor.cardock;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One home screen: a grid of longAxisCells columns by shortAxisCells rows, laid out from the
 * R.styleable.CellLayout attributes. Cells share the space left after the paddings and margins;
 * cellWidth and cellHeight size the grid when the parent leaves the size open.
 */
public class CellLayout extends ViewGroup {

    /**
     * Used only when the parent does not give an exact size; the default is 10 pixels.
     */
    private final int mCellWidth;
    private final int mCellHeight;
    private final int mLongAxisStartPadding;
    private final int mLongAxisEndPadding;
    private final int mShortAxisStartPadding;
    private final int mShortAxisEndPadding;
    private final int mShortAxisMiddleMargin;
    private final int mLongAxisMiddleMargin;
    private final int mShortAxisCells;
    private final int mLongAxisCells;

    /**
     * The cell size actually used, set by onMeasure; both are 0 before the first measure, so
     * empty-cell hit-testing then finds no cell.
     */
    private int mLaidCellWidth;
    private int mLaidCellHeight;

    /**
     * The same instance is filled on every touch-down and set as the tag, so anyone holding it
     * sees later touches overwrite it.
     */
    private final CellInfo mCellInfo = new CellInfo();

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);
        mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth, 10);
        mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight, 10);
        mLongAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisStartPadding, 0);
        mLongAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisEndPadding, 0);
        mShortAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisStartPadding, 0);
        mShortAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisEndPadding, 0);
        mShortAxisMiddleMargin = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisMiddleMargin, 0);
        mLongAxisMiddleMargin = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisMiddleMargin, 0);
        // The default grid is 3 columns by 2 rows.
        mShortAxisCells = a.getInt(R.styleable.CellLayout_shortAxisCells, 2);
        mLongAxisCells = a.getInt(R.styleable.CellLayout_longAxisCells, 3);
        a.recycle();
    }

    /** Columns; cellX runs along the long axis. */
    int getLongAxisCells() {
        return mLongAxisCells;
    }

    /** Rows; cellY runs along the short axis. */
    int getShortAxisCells() {
        return mShortAxisCells;
    }

    /**
     * Same value as getLongAxisCells.
     */
    int getCountX() {
        return mLongAxisCells;
    }

    int getCountY() {
        return mShortAxisCells;
    }

    /**
     * Cells covered by a child, indexed [x][y].
     */
    boolean[][] getOccupiedCells() {
        // Spans past the grid's far edge are cut off, and negative cells are skipped. Example: on
        // 3 columns, a child at cellX 2 with span 2 marks only column 2. Overlapping children
        // simply mark the same cells.
        final boolean[][] occupied = new boolean[mLongAxisCells][mShortAxisCells];
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < mLongAxisCells; x++) {
                for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < mShortAxisCells; y++) {
                    if (x >= 0 && y >= 0) {
                        occupied[x][y] = true;
                    }
                }
            }
        }
        return occupied;
    }

    /**
     * The child covering the cell, or null.
     */
    View findChildAt(int x, int y) {
        // Searches from the last child, so the topmost child wins where children overlap; a cell
        // outside the grid yields null unless some child's span covers it.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (x >= lp.cellX && x < lp.cellX + lp.cellHSpan && y >= lp.cellY && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    /**
     * Records the touched cell in the tag before any child sees the touch, so a long press on a
     * child or on the empty grid finds it there.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final CellInfo cellInfo = mCellInfo;
            // Scroll is added so the point is in the same coordinates as child.getLeft() and the
            // other child bounds.
            final int x = (int) ev.getX() + getScrollX();
            final int y = (int) ev.getY() + getScrollY();
            // Cleared so a view from an earlier touch cannot remain.
            cellInfo.cell = null;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                // Tests pixel bounds of visible children from the topmost down; the first hit is
                // recorded with its LayoutParams cell and span.
                if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    cellInfo.cell = child;
                    cellInfo.cellX = lp.cellX;
                    cellInfo.cellY = lp.cellY;
                    cellInfo.spanX = lp.cellHSpan;
                    cellInfo.spanY = lp.cellVSpan;
                    break;
                }
            }
            if (cellInfo.cell == null) {
                // Empty space is mapped by the stride of cell plus margin. Example: with start
                // padding 10, cells 100 and margin 5, x = 220 gives offset 210 and 210 / 105 =
                // column 2. A point in a margin counts toward the cell before it.
                cellInfo.cellX = cellAt(x - mLongAxisStartPadding, mLaidCellWidth + mLongAxisMiddleMargin, mLongAxisCells);
                cellInfo.cellY = cellAt(y - mShortAxisStartPadding, mLaidCellHeight + mShortAxisMiddleMargin, mShortAxisCells);
                cellInfo.spanX = 1;
                cellInfo.spanY = 1;
            }
            // False when either index fell outside the grid, including a touch in the start
            // padding.
            cellInfo.valid = cellInfo.cellX >= 0 && cellInfo.cellY >= 0;
            // The screen is this view's index among its parent's children, or 0 when the parent is
            // not a ViewGroup.
            cellInfo.screen = getParent() instanceof ViewGroup ? ((ViewGroup) getParent()).indexOfChild(this) : 0;
            setTag(cellInfo);
        }
        // Always false, so children still receive the touch and its long press.
        return false;
    }

    private static int cellAt(int offset, int step, int count) {
        // Returns -1 before the grid start, when the stride is 0 (before the first measure), and
        // past the last cell.
        if (offset < 0 || step <= 0) {
            return -1;
        }
        final int cell = offset / step;
        return cell < count ? cell : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // All non-cell space along each axis. Example: 3 columns with start and end padding 10 and
        // margin 5 gives 10 + 10 + 5 * 2 = 30.
        final int longPadding = mLongAxisStartPadding + mLongAxisEndPadding + mLongAxisMiddleMargin * (mLongAxisCells - 1);
        final int shortPadding = mShortAxisStartPadding + mShortAxisEndPadding + mShortAxisMiddleMargin * (mShortAxisCells - 1);
        // Unless the size is exact, the grid takes its natural size from cellWidth and cellHeight
        // rather than the size in the spec.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            width = longPadding + mCellWidth * mLongAxisCells;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = shortPadding + mCellHeight * mShortAxisCells;
        }
        // Integer division; leftover pixels stay unused at the end. Example: width 330 minus 30 is
        // 300, giving 100 per cell. max keeps the result at 0 when space is short.
        mLaidCellWidth = Math.max(0, (width - longPadding) / mLongAxisCells);
        mLaidCellHeight = Math.max(0, (height - shortPadding) / mShortAxisCells);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A multi-cell child also covers the margins between its cells: span 2 gives 2 * 100 +
            // 5 = 205.
            lp.width = lp.cellHSpan * mLaidCellWidth + (lp.cellHSpan - 1) * mLongAxisMiddleMargin;
            lp.height = lp.cellVSpan * mLaidCellHeight + (lp.cellVSpan - 1) * mShortAxisMiddleMargin;
            // Example: cellX 2 gives 10 + 2 * (100 + 5) = 220.
            lp.x = mLongAxisStartPadding + lp.cellX * (mLaidCellWidth + mLongAxisMiddleMargin);
            lp.y = mShortAxisStartPadding + lp.cellY * (mLaidCellHeight + mShortAxisMiddleMargin);
            // Measured exactly, so every child fills its cells regardless of its own preferences.
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Uses the rectangles onMeasure stored, relative to this view; the l, t, r and b
                // arguments are not needed. GONE children are measured but not placed.
                child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get this grid's LayoutParams; their cell and span keep the
        // defaults 0 and 1 until set in code.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * A child's place in the grid; x, y, width and height are filled in by onMeasure.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        /**
         * Span in columns, and on the next line in rows; both default to one cell.
         */
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        /**
         * Pixel origin of the child inside this view, written by onMeasure.
         */
        int x;
        int y;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }

    /**
     * A cell of a screen: the view in it (if any), its place and span, and whether it lies in the
     * grid.
     */
    public static final class CellInfo {
        public View cell;
        int cellX = -1;
        int cellY = -1;
        public int spanX = 1;
        public int spanY = 1;
        public int screen;
        public boolean valid;

        /**
         * The column of the cell's view when there is one, else the recorded column.
         */
        public int getCellX() {
            // Reads the view's current LayoutParams, so a view moved since the touch reports its
            // new column rather than the one recorded.
            if (cell != null && cell.getLayoutParams() instanceof LayoutParams) {
                return ((LayoutParams) cell.getLayoutParams()).cellX;
            }
            return cellX;
        }

        public int getCellY() {
            if (cell != null && cell.getLayoutParams() instanceof LayoutParams) {
                return ((LayoutParams) cell.getLayoutParams()).cellY;
            }
            return cellY;
        }

        @Override
        public String toString() {
            return "Cell[view=" + cell + ", x=" + getCellX() + ", y=" + getCellY() + ", screen=" + screen + "]";
        }
    }
}
