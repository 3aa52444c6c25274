/*
 * Exercises the configuration content provider through the application's ContentResolver. It
 * checks the default favorites layout written into a new database, per-row URIs for insert, query,
 * update and delete, change notifications, default track columns, and rebuilding or reopening the
 * database. setUp also keeps the in-process provider object so tests can call its database methods
 * directly. The favorites helper flattens the favorites table into a map, so a whole layout can be
 * compared in one equality check.
 */
package com.eltelor.cardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CarHomeProviderTest {
    /**
     * Base for hand-built URIs; its authority is the one setUp acquires the provider by, so parsed
     * URIs reach the same provider.
     */
    private static final String AUTH = "content://com.eltelor.cardock.config/";
    private ContentResolver cr;
    private CarHomeProvider provider;

    @Before
    public void setUp() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        // getLocalContentProvider hands back the provider object living in this process, which is
        // why the cast works and why tests can call deleteDatabase, onCreate, closeDB and
        // getOpenHelper on it.
        provider = (CarHomeProvider) cr.acquireContentProviderClient("com.eltelor.cardock.config")
                .getLocalContentProvider();
    }

    /** token or component -> "screen,x,y,type,removable,title". */
    private Map<String, String> favorites() throws Exception {
        Map<String, String> rows = new HashMap<String, String>();
        Cursor c = cr.query(CarHomeConfiguration.Favorites.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            String intent = c.getString(c.getColumnIndexOrThrow("intent"));
            int type = c.getInt(c.getColumnIndexOrThrow("itemType"));
            // Rows of itemType 2 hold a bare token in the intent column, so the token itself is
            // the key. Other rows hold a URI-form intent that is parsed and keyed by the
            // component's short class name, for example ".settings.Settings".
            String key = type == 2 ? intent : Intent.parseUri(intent, 0).getComponent().getShortClassName();
            // Rows that share a key overwrite each other in the map, so rows.size() counts
            // distinct keys rather than rows.
            rows.put(key, c.getInt(c.getColumnIndexOrThrow("screen")) + "," + c.getInt(c.getColumnIndexOrThrow("cellX"))
                    + "," + c.getInt(c.getColumnIndexOrThrow("cellY")) + "," + type + ","
                    + c.getInt(c.getColumnIndexOrThrow("removable")) + "," + c.getString(c.getColumnIndexOrThrow("title")));
        }
        c.close();
        return rows;
    }

    @Test
    public void newDatabaseHoldsTheDefaultLayout() throws Exception {
        Map<String, String> rows = favorites();
        // The twelve keys are the nine tokens checked below plus the three activity rows asserted
        // after them: Settings, the track settings activity and the Bluetooth launch settings.
        assertEquals(12, rows.size());
        for (String token : new String[]{"exit", "navigate", "nightmode", "music", "map", "place",
                "videorecord", "reserved", "lecarfriends"}) {
            // The pattern demands single-digit screen and cell values, itemType 2, removable 0 and
            // a non-empty title. A token with no row makes rows.get return null, and the test
            // fails with a NullPointerException instead of an assertion message.
            assertTrue(token, rows.get(token).matches("\\d,\\d,\\d,2,0,.+"));
        }
        // Navigate sits on screen 0 at cell (0,0).
        assertEquals("0,0,0,2,0,Navigate", rows.get("navigate"));
        // activities are titled with their manifest label; Settings cannot be removed
        assertEquals("1,2,0,0,0,Settings", rows.get(".settings.Settings"));
        // Unlike Settings, the track settings activity is stored with removable set to 1, on
        // screen 2 at cell (0,0).
        assertEquals("2,0,0,0,1,Track settings", rows.get(".comm.TrackConfigActivity"));
        assertTrue(rows.containsKey(".settings.BluetoothLaunchSettings"));

        // The selection matches the token row because token rows store the bare token in the
        // intent column.
        Cursor c = cr.query(CarHomeConfiguration.Favorites.CONTENT_URI, new String[]{"iconType", "iconPackage", "iconResource"},
                "intent=?", new String[]{"navigate"}, null);
        assertTrue(c.moveToFirst());
        // An iconType of 0 comes with a package name and a package-qualified drawable resource
        // name.
        assertEquals(0, c.getInt(0));
        assertEquals("com.eltelor.cardock", c.getString(1));
        assertEquals("com.eltelor.cardock:drawable/ic_navigate", c.getString(2));
        c.close();
    }

    @Test
    public void rowUrisInsertQueryUpdateAndDeleteOneRow() {
        ContentValues v = new ContentValues();
        v.put("title", "A");
        // -100 is the same container value the home screen tests select workspace rows by.
        v.put("container", -100);
        // Inserting through the no-notification URI still returns a row URI of the form
        // favorites/<id>. Two identical rows are inserted so that the delete below can be shown to
        // touch only one of them.
        Uri a = cr.insert(CarHomeConfiguration.Favorites.CONTENT_URI_NO_NOTIFICATION, v);
        Uri b = cr.insert(CarHomeConfiguration.Favorites.CONTENT_URI_NO_NOTIFICATION, v);
        assertEquals("favorites", a.getPathSegments().get(0));
        // The second path segment is the new row's id.
        long id = Long.parseLong(a.getPathSegments().get(1));

        v.put("title", "B");
        // The same row is updated through the long-id overload of getContentUri and read back
        // through the String-id overload, so both must address that one row.
        assertEquals(1, cr.update(CarHomeConfiguration.Favorites.getContentUri(id, false), v, null, null));
        Cursor c = cr.query(CarHomeConfiguration.Favorites.getContentUri(String.valueOf(id), false),
                new String[]{"title"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("B", c.getString(0));
        c.close();

        // Deleting the same row URI twice returns 1 and then 0. A row URI affects at most its own
        // row, and a row that is already gone is not an error.
        assertEquals(1, cr.delete(CarHomeConfiguration.Favorites.getContentUri(id, false), null, null));
        assertEquals(0, cr.delete(CarHomeConfiguration.Favorites.getContentUri(id, false), null, null));
        // Row b was inserted with identical values and still exists, so the delete was limited to
        // a's id.
        c = cr.query(b, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test(expected = UnsupportedOperationException.class)
    public void rowUriRefusesASelection() {
        // A row URI combined with a selection is refused with UnsupportedOperationException; the
        // selection is neither applied nor ignored.
        cr.delete(Uri.parse(AUTH + "favorites/1"), "title=?", new String[]{"x"});
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTableIsRefused() {
        // A path that names no known table throws IllegalArgumentException, even for a read-only
        // query.
        cr.query(Uri.parse(AUTH + "other"), null, null, null, null);
    }

    @Test
    public void changesNotifyUnlessNotifyIsFalse() {
        // The shadow records, in order, every URI the resolver was asked to notify.
        ShadowContentResolver shadow = shadowOf(cr);
        ContentValues v = new ContentValues();
        v.put("running", 1);
        // Insert and update through the no-notification URI record nothing.
        cr.insert(CarHomeConfiguration.Tracks.CONTENT_URI_NO_NOTIFICATION, v);
        cr.update(CarHomeConfiguration.Tracks.CONTENT_URI_NO_NOTIFICATION, v, null, null);
        assertEquals(0, shadow.getNotifiedUris().size());

        Uri row = cr.insert(CarHomeConfiguration.Tracks.CONTENT_URI, v);
        // An insert through the notifying URI notifies the new row's URI, not the table URI.
        assertEquals(row, shadow.getNotifiedUris().get(0).uri);
        // nothing matched, nothing changed: no notification
        cr.delete(CarHomeConfiguration.Tracks.CONTENT_URI, "_id=?", new String[]{"-5"});
        assertEquals(1, shadow.getNotifiedUris().size());
        // Deleting with no selection removes the rows inserted above. Because rows changed, this
        // adds the second notification.
        cr.delete(CarHomeConfiguration.Tracks.CONTENT_URI, null, null);
        assertEquals(2, shadow.getNotifiedUris().size());
    }

    @Test
    public void newTrackRowsStartNotRunningNorUploaded() {
        ContentValues v = new ContentValues();
        v.put("trackfile", "/x.pos");
        cr.insert(CarHomeConfiguration.Tracks.CONTENT_URI, v);
        // Only trackfile was supplied, so finding exactly one row shows that uploaded, running and
        // changed all default to 0 on insert.
        Cursor c = cr.query(CarHomeConfiguration.Tracks.CONTENT_URI, null, "uploaded=? and running=? and changed=?",
                new String[]{"0", "0", "0"}, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void deleteDatabaseThenOnCreateRebuildsTheDefaults() throws Exception {
        Map<String, String> defaults = favorites();
        ContentValues v = new ContentValues();
        v.put("title", "mine");
        cr.insert(CarHomeConfiguration.Favorites.CONTENT_URI, v);
        // The stored data is changed in three ways: an extra favorite, a removed default token and
        // a new track. The rebuild has to undo each of them.
        cr.delete(CarHomeConfiguration.Favorites.CONTENT_URI, "intent=?", new String[]{"exit"});
        ContentValues track = new ContentValues();
        track.put("name", "trip");
        assertTrue(cr.insert(CarHomeConfiguration.Tracks.CONTENT_URI, track) != null);

        // deleteDatabase followed by onCreate must recreate the schema and rewrite the defaults.
        // The map comparison covers position, type, removable flag and title for every key.
        provider.deleteDatabase();
        provider.onCreate();
        assertEquals(defaults, favorites());
        Cursor c = cr.query(CarHomeConfiguration.Tracks.CONTENT_URI, null, null, null, null);
        // Tracks are not seeded, so the rebuilt table holds no rows.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void cursorOutlivesCloseDbAndTheDatabaseReopens() {
        // The query goes straight to the provider rather than through the resolver, and the cursor
        // is only read after closeDB.
        Cursor c = provider.query(CarHomeConfiguration.Favorites.CONTENT_URI, null, null, null, null);
        provider.closeDB();
        int n = 0;
        while (c.moveToNext()) {
            n++;
        }
        c.close();
        // All 12 default rows are still readable, so a cursor already handed out survives closeDB.
        assertEquals(12, n);
        // callers also close the helper's database themselves
        provider.getOpenHelper().getWritableDatabase().close();
        ContentValues v = new ContentValues();
        v.put("name", "t");
        // The insert succeeds after the helper's database was closed from outside, so the provider
        // opens the database again when it needs it.
        assertTrue(cr.insert(CarHomeConfiguration.Tracks.CONTENT_URI, v) != null);
    }
}
