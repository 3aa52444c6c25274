/*
 * Holds one home-screen item's title, launch intent and icon source. The constructor marks it as a
 * shortcut, and setActivity turns it into an application with a launcher intent. onAddToDatabase
 * adds the title, the intent as a uri string and the icon source to the columns the superclass
 * writes. unbind detaches the icon drawable's callback.
 */
package com.eltelor.cardock;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An application or shortcut button on the home screen.
 */
class ApplicationInfo extends ItemInfo {

    /**
     * Stored in the TITLE column as a string; a null title is stored as null.
     */
    CharSequence title;

    /** The intent started when the button is tapped. */
    Intent intent;

    /** Set when the icon comes from a resource of another package. */
    Intent.ShortcutIconResource iconResource;

    boolean customIcon;

    boolean filtered;

    /**
     * Reached only through getIconBitmap and setIconBitmap; onAddToDatabase does not write it.
     */
    private Drawable icon;

    ApplicationInfo() {
        // Stays the item type unless setActivity is called.
        itemType = CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_SHORTCUT;
    }

    /**
     * Makes the intent a launcher intent for the given activity.
     */
    final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        // setFlags replaces any flags already on the intent, so only launchFlags remain.
        intent.setFlags(launchFlags);
        itemType = CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_APPLICATION;
    }

    Drawable getIconBitmap() {
        return icon;
    }

    void setIconBitmap(Drawable icon) {
        this.icon = icon;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(CarHomeConfiguration.BaseCarHomeColumns.TITLE, title != null ? title.toString() : null);
        // toUri(0) is the same encoding CarHomeProvider uses for the application rows of the
        // default layout.
        values.put(CarHomeConfiguration.BaseCarHomeColumns.INTENT, intent != null ? intent.toUri(0) : null);
        // With a resource icon, the package and full resource name are stored so the icon can be
        // found again; otherwise only the package icon type is written, and the icon columns stay
        // unset.
        if (iconResource != null) {
            values.put(CarHomeConfiguration.BaseCarHomeColumns.ICON_TYPE,
                    CarHomeConfiguration.BaseCarHomeColumns.ICON_TYPE_RESOURCE);
            values.put(CarHomeConfiguration.BaseCarHomeColumns.ICON_PACKAGE, iconResource.packageName);
            values.put(CarHomeConfiguration.BaseCarHomeColumns.ICON_RESOURCE, iconResource.resourceName);
        } else {
            values.put(CarHomeConfiguration.BaseCarHomeColumns.ICON_TYPE,
                    CarHomeConfiguration.BaseCarHomeColumns.ICON_TYPE_PACKAGE);
        }
    }

    @Override
    void unbind() {
        super.unbind();
        if (icon != null) {
            // Clears the drawable's link back to the view that last drew it.
            icon.setCallback(null);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "[ApplicationInfo], title:" + title + " intent:" + intent;
    }
}
