/*
 * Holds the provider contract as one shared column interface plus two table classes. Favorites
 * inherits the common item columns and adds grid placement and widget columns, while Tracks stands
 * alone and declares its own columns, including _id. Each table has two fixed URIs that differ
 * only in the notify query parameter, and Favorites can also build a URI for a single row by
 * appending an id.
 */
package com.eltelor.cardock;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and content URIs for the com.eltelor.cardock.config provider. Values are persisted in
 * rows, so renaming a column or renumbering a constant changes the meaning of existing data.
 */
public class CarHomeConfiguration {
    /**
     * Columns shared by item rows. Favorites inherits these together with BaseColumns, so it gets
     * _ID without declaring it.
     */
    public static interface BaseCarHomeColumns extends BaseColumns {
        public static final String TITLE = "title";
        public static final String INTENT = "intent";
        public static final String ITEM_TYPE = "itemType";
        public static final String ICON = "icon";
        public static final String ICON_PACKAGE = "iconPackage";
        public static final String ICON_RESOURCE = "iconResource";
        public static final String ICON_TYPE = "iconType";
        public static final String TITLE_TYPE = "";
        public static final String TITLE_RESOURCE = "";
        public static final String TITLE_PACKAGE = "";

        /**
         * Codes stored in the ICON_TYPE column.
         */
        public static final int ICON_TYPE_RESOURCE = 0;
        public static final int ICON_TYPE_BITMAP = 1;
        public static final int ICON_TYPE_PACKAGE = 2;

        /**
         * Codes for the TITLE_TYPE column, 0 for a literal string and 1 for a resource.
         */
        public static final int TITLE_TYPE_STRING = 0;
        public static final int TITLE_TYPE_RESOURCE = 1;

        /**
         * Codes stored in ITEM_TYPE. The value 3 is not used in this interface.
         */
        public static final int ITEM_TYPE_APPLICATION = 0;
        public static final int ITEM_TYPE_SHORTCUT = 1;
        public static final int ITEM_TYPE_ACTION = 2;
        public static final int ITEM_TYPE_APPWIDGET = 4;
    }

    public static class Favorites implements BaseCarHomeColumns {
        static final Uri CONTENT_URI = Uri
                .parse("content://com.eltelor.cardock.config/favorites?notify=true");

        /**
         * Identical to CONTENT_URI except for notify=false.
         */
        static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
                .parse("content://com.eltelor.cardock.config/favorites?notify=false");

        static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://com.eltelor.cardock.config/favorites/" + id
                    + "?notify=" + notify);
        }

        /**
         * Appends the string id as given, with no escaping, so an id holding / or ? would change
         * the path or the query.
         */
        static Uri getContentUri(String id, boolean notify) {
            return Uri.parse("content://com.eltelor.cardock.config/favorites/" + id
                    + "?notify=" + notify);
        }

        @Deprecated
        static final String IS_SHORTCUT = "isShortcut";
        static final String CONTAINER = "container";

        /**
         * A negative container value, so it cannot match a non-negative row id.
         */
        static final int CONTAINER_CARDOCKDESKTOP = -100;
        /**
         * Hides the inherited BaseCarHomeColumns.ITEM_TYPE_APPWIDGET, which also holds 4.
         */
        static final int ITEM_TYPE_APPWIDGET = 4;
        /**
         * Widget item types start at 1000, well above the 0 to 4 codes of the shared interface.
         */
        static final int ITEM_TYPE_WIDGET_CLOCK = 1000;
        static final int ITEM_TYPE_WIDGET_SEARCH = 1001;
        static final int ITEM_TYPE_WIDGET_PHOTO_FRAME = 1002;

        static final String APPWIDGET_ID = "appWidgetId";
        static final String SCREEN = "screen";
        static final String CELLX = "cellX";
        static final String CELLY = "cellY";
        static final String SPANX = "spanX";
        static final String SPANY = "spanY";
        static final String DISPLAY_MODE = "displayMode";

        static final String ITEM_REMOVABLE = "removable";
        static final String URI = "uri";
    }

    /**
     * Does not implement BaseColumns, so it declares _ID itself.
     */
    public static class Tracks {

        static final Uri CONTENT_URI_NO_NOTIFICATION = Uri
                .parse("content://com.eltelor.cardock.config/tracks?notify=false");

        static final Uri CONTENT_URI = Uri
                .parse("content://com.eltelor.cardock.config/tracks?notify=true");

        static final String _ID = "_id";
        static final String NAME = "name";
        static final String DESC = "desc";
        static final String TRACKFILE = "trackfile";
        static final String TRACKDATA = "trackdata";
        static final String RUNNING = "running";
        static final String UPLOADED = "uploaded";
        static final String TRACKTYPE = "tracktype";
        static final String CHANGED = "changed";
        static final String STARTTIME = "starttime";
        static final String ENDTIME = "endtime";
        static final String TRACKSUMMARY = "tracksummary";

    }
}
