package com.eltelor.cardock;

import android.view.View;

/**
 * Interface defining an object that can become a drag source.
 */
public interface DragSource {

    /**
     * Called when a drop started from this source has completed.
     *
     * @param target the view the object was dropped on
     * @param success whether the drop succeeded
     */
    void onDropCompleted(View target, boolean success);
}
