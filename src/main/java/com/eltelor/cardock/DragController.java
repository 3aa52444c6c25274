package com.eltelor.cardock;

import android.view.View;

/**
 * Starts drags and reports their start and end to each DragListener.
 */
public interface DragController {
    /**
     * Passed as dragAction through startDrag and on to DragListener.onDragStart.
     */
    int DRAG_ACTION_COPY = 1;
    int DRAG_ACTION_MOVE = 0;

    /**
     * Interface to receive notifications when a drag starts or stops
     */
    public interface DragListener {
        /**
         * A drag has begun
         * 
         * @param source An object representing where the drag originated
         * @param info The data associated with the object that is being dragged
         * @param dragAction The drag action: either {@link DragController#DRAG_ACTION_MOVE}
         *        or {@link DragController#DRAG_ACTION_COPY}
         */
        void onDragStart(View v, DragSource source, Object info, int dragAction);

        /**
         * The drag has ended
         */
        void onDragEnd();
    }

    /**
     * Starts dragging the given view.
     *
     * @param iconView the view being dragged
     * @param dragSource where the drag originated
     * @param dragInfo the data associated with the dragged object
     * @param dragAction the drag action
     */
    void startDrag(View iconView, DragSource dragSource, Object dragInfo, int dragAction);
}
