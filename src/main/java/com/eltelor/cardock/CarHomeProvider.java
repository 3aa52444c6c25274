/*
 * Serves two SQLite tables through content uris. SqlArguments turns each uri and selection into a
 * table name, a where clause and arguments, or rejects them. query, insert, update and delete run
 * under the provider's lock against the helper's writable database. Successful writes notify
 * observers of the uri unless it carries notify set to anything but true. DatabaseHelper creates
 * both tables when the database file is new, then fills favorites from the default layout XML in
 * the same onCreate.
 */
package com.eltelor.cardock;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.eltelor.cardock.CarHomeConfiguration.Favorites;

import org.xmlpull.v1.XmlPullParser;

/**
 * The com.eltelor.cardock.config provider: the favorites table (the items on the home screens)
 * and the tracks table (recorded trips), both in one SQLite database. A new database is filled
 * with the default layout from res/xml/default_carhome.xml.
 */
public class CarHomeProvider extends ContentProvider {
    private static final String TAG = "CarHomeProvider";

    /**
     * Also the name deleteDatabase removes from the app's database directory.
     */
    static final String DATABASE_NAME = "carhome.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which changes nothing.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_FAVORITES = "favorites";
    static final String TABLE_TRACKS = "tracks";
    /**
     * When absent or "true", observers are notified; any other value, such as "false" or "0",
     * suppresses the notification.
     */
    static final String PARAMETER_NOTIFY = "notify";

    /**
     * The default layout tags that are read; start tags with other names are skipped.
     */
    private static final String TAG_FAVORITE = "favorite";
    private static final String TAG_SHORTCUT = "shortcut";
    private static final String TAG_ACTION = "action";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the file; the first getWritableDatabase does, and it
        // runs DatabaseHelper.onCreate when the file is new.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    public SQLiteOpenHelper getOpenHelper() {
        return mOpenHelper;
    }

    /**
     * Closes the database; the next call opens it again.
     */
    public synchronized void closeDB() {
        mOpenHelper.close();
    }

    /**
     * Drops the whole database file; onCreate() then gives a helper that builds it anew from the
     * default layout.
     */
    public synchronized void deleteDatabase() {
        mOpenHelper.close();
        // The helper is closed first, so it holds no open handle on the file being deleted.
        getContext().deleteDatabase(DATABASE_NAME);
    }

    @Override
    public String getType(Uri uri) {
        // With no selection passed, where is empty only for a table uri: .../favorites gives
        // vnd.android.cursor.dir/favorites, while .../favorites/5 gets "_id=?" and gives
        // vnd.android.cursor.item/favorites.
        SqlArguments args = new SqlArguments(uri, null, null);
        if (TextUtils.isEmpty(args.where)) {
            return "vnd.android.cursor.dir/" + args.table;
        } else {
            return "vnd.android.cursor.item/" + args.table;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(args.table);

        // On a new file this call creates the tables and loads the default layout before the query
        // runs.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor result = qb.query(db, projection, args.where, args.args, null, null, sortOrder);
        // A notifyChange for this uri, as sendNotify sends after writes, then reaches the cursor's
        // observers.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        // Reads the rows now, so a closeDB() from another thread cannot cut the cursor short.
        result.getCount();
        return result;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        SqlArguments args = new SqlArguments(uri, null, null);
        final long rowId = mOpenHelper.getWritableDatabase().insert(args.table, null, initialValues);
        // SQLiteDatabase.insert returns -1 on failure; then nothing is notified and the caller
        // gets null.
        if (rowId <= 0) {
            return null;
        }
        // The new row's uri keeps the notify parameter of the table uri.
        uri = ContentUris.withAppendedId(uri, rowId);
        sendNotify(uri);
        return uri;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().delete(args.table, args.where, args.args);
        // Observers are told only when at least one row changed; a selection matching nothing
        // sends no notification.
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().update(args.table, values, args.where, args.args);
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    /**
     * Observers hear of a change unless the uri says notify=false.
     */
    private void sendNotify(Uri uri) {
        String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
        // Example: .../favorites/7?notify=false is silent, while .../favorites/7 and
        // .../favorites/7?notify=true both notify.
        if (notify == null || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Opens carhome.db, and on first creation builds the schema and default layout.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column names are written out literally, so they must match the Favorites
            // constants used by the inserts in loadFavorites. Rows that omit appWidgetId get -1,
            // and rows that omit removable get 1.
            db.execSQL("CREATE TABLE favorites (" +
                    "_id INTEGER PRIMARY KEY," +
                    "title TEXT," +
                    "intent TEXT," +
                    "container INTEGER," +
                    "screen INTEGER," +
                    "cellX INTEGER," +
                    "cellY INTEGER," +
                    "spanX INTEGER," +
                    "spanY INTEGER," +
                    "itemType INTEGER," +
                    "appWidgetId INTEGER NOT NULL DEFAULT -1," +
                    "isShortcut INTEGER," +
                    "iconType INTEGER," +
                    "iconPackage TEXT," +
                    "iconResource TEXT," +
                    "icon BLOB," +
                    "uri TEXT," +
                    "displayMode INTEGER," +
                    "removable INTEGER NOT NULL DEFAULT 1" +
                    ");");
            // running, uploaded and changed default to 0 when an insert leaves them out.
            db.execSQL("CREATE TABLE tracks (" +
                    "_id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "desc TEXT," +
                    "trackfile TEXT," +
                    "trackdata TEXT," +
                    "running INTEGER NOT NULL DEFAULT 0," +
                    "uploaded INTEGER NOT NULL DEFAULT 0," +
                    "tracktype INTEGER," +
                    "changed INTEGER NOT NULL DEFAULT 0," +
                    "starttime INTEGER," +
                    "endtime INTEGER," +
                    "tracksummary TEXT" +
                    ");");
            // Runs only when the file is new, because SQLiteOpenHelper calls onCreate only then.
            loadFavorites(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one schema version exists so far.
        }

        /**
         * Reads the default layout: each &lt;favorite&gt; is an application of the given package
         * and class, each &lt;shortcut&gt; an intent uri, each &lt;action&gt; a built-in action
         * token; all go to the desktop at their screen and cell.
         */
        private void loadFavorites(SQLiteDatabase db) {
            final PackageManager packageManager = mContext.getPackageManager();
            // One ContentValues is reused for every item and cleared per tag, so one item's INTENT
            // or ICON_PACKAGE cannot leak into the next row.
            final ContentValues values = new ContentValues();
            XmlResourceParser parser = mContext.getResources().getXml(R.xml.default_carhome);
            try {
                AttributeSet attrs = Xml.asAttributeSet(parser);
                int type;
                // Walks every parser event up to the end of the document, acting only on start
                // tags.
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    final String name = parser.getName();
                    if (!TAG_FAVORITE.equals(name) && !TAG_SHORTCUT.equals(name) && !TAG_ACTION.equals(name)) {
                        continue;
                    }
                    // attrs follows the parser, so the attributes come from the current tag.
                    TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.Favorite);
                    values.clear();
                    values.put(Favorites.CONTAINER, Favorites.CONTAINER_CARDOCKDESKTOP);
                    // A missing screen, x or y becomes 0; each default item spans exactly one
                    // cell.
                    values.put(Favorites.SCREEN, a.getInt(R.styleable.Favorite_screen, 0));
                    values.put(Favorites.CELLX, a.getInt(R.styleable.Favorite_x, 0));
                    values.put(Favorites.CELLY, a.getInt(R.styleable.Favorite_y, 0));
                    values.put(Favorites.SPANX, 1);
                    values.put(Favorites.SPANY, 1);
                    // Stored as 1 or 0; when the attribute is absent, the item is removable.
                    values.put(Favorites.ITEM_REMOVABLE, a.getBoolean(R.styleable.Favorite_removable, true) ? 1 : 0);
                    values.put(Favorites.TITLE, a.getString(R.styleable.Favorite_title));
                    // 0 means the tag gives no icon; otherwise getResourceName yields the full
                    // package:type/name stored for later lookup.
                    final int icon = a.getResourceId(R.styleable.Favorite_icon, 0);
                    if (icon != 0) {
                        values.put(Favorites.ICON_TYPE, Favorites.ICON_TYPE_RESOURCE);
                        values.put(Favorites.ICON_PACKAGE, mContext.getPackageName());
                        values.put(Favorites.ICON_RESOURCE, mContext.getResources().getResourceName(icon));
                    } else {
                        values.put(Favorites.ICON_TYPE, Favorites.ICON_TYPE_PACKAGE);
                    }

                    // added is false only when an application favorite's activity cannot be found;
                    // that row is skipped and the loop goes on.
                    boolean added;
                    if (TAG_FAVORITE.equals(name)) {
                        added = addAppShortcut(values, a, packageManager);
                    } else if (TAG_SHORTCUT.equals(name)) {
                        values.put(Favorites.ITEM_TYPE, Favorites.ITEM_TYPE_SHORTCUT);
                        values.put(Favorites.INTENT, a.getString(R.styleable.Favorite_uri));
                        added = true;
                    } else {
                        // The loader reads an action's token from the intent column.
                        values.put(Favorites.ITEM_TYPE, Favorites.ITEM_TYPE_ACTION);
                        values.put(Favorites.INTENT, a.getString(R.styleable.Favorite_action));
                        added = true;
                    }
                    if (added) {
                        db.insert(TABLE_FAVORITES, null, values);
                    }
                    // Recycled for every handled tag, whether or not its row was inserted.
                    a.recycle();
                }
            } catch (Exception e) {
                // Any exception ends the parse; rows already inserted stay in the table.
                Log.w(TAG, "Got exception parsing favorites.", e);
            } finally {
                // Runs on both normal end and exception.
                parser.close();
            }
        }

        /**
         * An application favorite: a launcher intent for its component, titled with the activity
         * label when the layout gives no title. Skipped when the activity is not installed.
         */
        private boolean addAppShortcut(ContentValues values, TypedArray a, PackageManager packageManager) {
            String packageName = a.getString(R.styleable.Favorite_packageName);
            String className = a.getString(R.styleable.Favorite_className);
            try {
                ComponentName cn = new ComponentName(packageName, className);
                // Throws NameNotFoundException when the package or activity is not installed,
                // which leads to the false return below.
                ActivityInfo info = packageManager.getActivityInfo(cn, 0);
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(cn);
                // Same launch flags for every default application favorite.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                values.put(Favorites.INTENT, intent.toUri(0));
                // A title given in the layout wins; a missing title attribute was stored as null,
                // so the activity's label is used instead.
                if (values.getAsString(Favorites.TITLE) == null) {
                    values.put(Favorites.TITLE, info.loadLabel(packageManager).toString());
                }
                values.put(Favorites.ITEM_TYPE, Favorites.ITEM_TYPE_APPLICATION);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Unable to add favorite: " + packageName + "/" + className, e);
                return false;
            }
        }
    }

    /**
     * Table, where and arguments from a uri: content://authority/table, or
     * content://authority/table/id for one row (then no other selection is allowed).
     */
    static class SqlArguments {
        public final String table;
        public final String where;
        public final String[] args;

        SqlArguments(Uri url, String where, String[] args) {
            final int segments = url.getPathSegments().size();
            if (segments < 1 || segments > 2) {
                throw new IllegalArgumentException("Invalid URI: " + url);
            }
            table = url.getPathSegments().get(0);
            // Only the two tables created by DatabaseHelper are accepted.
            if (!TABLE_FAVORITES.equals(table) && !TABLE_TRACKS.equals(table)) {
                throw new IllegalArgumentException("Unknown table: " + url);
            }
            if (segments == 1) {
                this.where = where;
                this.args = args;
            } else if (!TextUtils.isEmpty(where)) {
                throw new UnsupportedOperationException("WHERE clause not supported: " + url);
            } else {
                this.where = "_id=?";
                this.args = new String[]{url.getPathSegments().get(1)};
            }
        }
    }
}
