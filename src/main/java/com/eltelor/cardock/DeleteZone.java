/*
 * Acts as a drop target and a drag listener. It becomes visible when a drag starts, is hidden
 * again when the drag ends, and shows its selected state while a drag is over it. acceptDrop takes
 * only removable ItemInfo objects. onDrop deletes an item with a non-negative id through
 * CarHomeModel, then removes it from the model's desktop items when a model exists.
 */
package com.eltelor.cardock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The trash shown while an item is dragged: dropping a removable item on it takes the item off
 * its screen and out of the database.
 */
public class DeleteZone extends ImageView implements DropTarget, DragController.DragListener {

    private CarHome mCarHome;
    private DragController mDragController;

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setCarHome(CarHome carHome) {
        mCarHome = carHome;
    }

    void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        return dragInfo instanceof ItemInfo && ((ItemInfo) dragInfo).removable;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        final ItemInfo item = (ItemInfo) dragInfo;
        // Only items with a non-negative id are sent to the database delete.
        if (item.id >= 0) {
            CarHomeModel.deleteItemFromDatabase(mCarHome, item);
        }
        // The model may be null; then only the database row is removed.
        if (CarHome.getModel() != null) {
            CarHome.getModel().removeDesktopItem(item);
        }
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        setSelected(true);
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        setSelected(false);
    }

    @Override
    public void onDragStart(View v, DragSource source, Object info, int dragAction) {
        // Cleared so a highlight left from an earlier drag does not show.
        setSelected(false);
        setVisibility(VISIBLE);
    }

    @Override
    public void onDragEnd() {
        // INVISIBLE keeps the view's space in the layout while hiding it.
        setVisibility(INVISIBLE);
    }
}
