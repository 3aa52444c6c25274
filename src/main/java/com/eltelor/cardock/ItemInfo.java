package com.eltelor.cardock;

import android.content.ContentValues;

/**
 * An item on the home screen grid: where it lives and how it is stored in the favorites table.
 */
public class ItemInfo {

    /** Row id in the favorites table; -1 while the item has no row. */
    public long id = -1;

    /** One of the CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_* values. */
    public int itemType;

    /** -100 for the desktop, -1 while the item has no row. */
    public long container = -1;

    /**
     * -1 on screen and cells means the item has not been placed.
     */
    public int screen = -1;
    public int cellX = -1;
    public int cellY = -1;

    public boolean removable;

    private boolean visible = true;

    ItemInfo() {
    }

    /**
     * The copy keeps the id, so it refers to the same favorites row as the original.
     */
    ItemInfo(ItemInfo info) {
        id = info.id;
        itemType = info.itemType;
        container = info.container;
        screen = info.screen;
        cellX = info.cellX;
        cellY = info.cellY;
        removable = info.removable;
        visible = info.visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Writes the columns the loader reads back for every item type.
     */
    void onAddToDatabase(ContentValues values) {
        // id and visibility are not written here.
        values.put(CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE, itemType);
        values.put(CarHomeConfiguration.Favorites.CONTAINER, container);
        values.put(CarHomeConfiguration.Favorites.SCREEN, screen);
        values.put(CarHomeConfiguration.Favorites.CELLX, cellX);
        values.put(CarHomeConfiguration.Favorites.CELLY, cellY);
        // Spans are always stored as 1, so every stored item takes one cell.
        values.put(CarHomeConfiguration.Favorites.SPANX, 1);
        values.put(CarHomeConfiguration.Favorites.SPANY, 1);
        values.put(CarHomeConfiguration.Favorites.ITEM_REMOVABLE, removable ? 1 : 0);
    }

    /**
     * Nothing to release at this level.
     */
    void unbind() {
    }

    @Override
    public String toString() {
        return "Item(id=" + id + " type=" + itemType + " container=" + container + " screen=" + screen
                + " cellX=" + cellX + " cellY=" + cellY + " removable=" + removable + ")";
    }
}
