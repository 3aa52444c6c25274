/*
 * Loads the car-dock home screen's favorites on a background thread and hands them to the launcher
 * on the UI thread. It also reacts to package broadcasts, writes item positions and contents back
 * through the content resolver, and keeps a table of recorded location tracks. mDesktopItems,
 * mDesktopItemsLoaded, the current loader and its thread are shared between the caller's thread
 * and the loader thread. loadUserItems stops any running loader and starts a new one, and
 * abortLoaders stops one and records the interruption. The track methods follow a cycle:
 * createNewTrackRecord opens a running track, updateTrackData appends one JSON line per location,
 * getTrackData collects rows not yet uploaded, and clearTrackData empties a row and marks it
 * uploaded.
 */
package com.eltelor.cardock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.eltelor.cardock.CarHomeConfiguration.Favorites;
import com.eltelor.cardock.CarHomeConfiguration.Tracks;
import com.eltelor.cardock.utils.Utilities;
import com.eltelor.settingbase.SettingBase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 利用现有数据库进行展开.
 */
public class CarHomeModel extends BroadcastReceiver {
    static final boolean DEBUG_LOADERS = false;
    private static final String TAG = "HomeLoaders";

    /**
     * Milliseconds loadUserItems waits for a stopped loader thread before it starts a new one; the
     * wait ends early once the old thread exits.
     */
    private static final long APPLICATION_NOT_RESPONDING_TIMEOUT = 5000;

    /**
     * Set by initialize. onReceive casts the referent to CarHome, so the registered callbacks must
     * be a CarHome; once the referent is collected, broadcasts still change the database but reach
     * no launcher.
     */
    public WeakReference mCallbacks;

    /**
     * Loads the desktop items from the database in the background.
     */
    private DesktopItemsLoader mDesktopItemsLoader;
    /**
     * Thread running mDesktopItemsLoader; loadUserItems joins it before replacing the loader.
     */
    private Thread mDesktopLoaderThread;

    /**
     * Replaced by a fresh list at the start of each loader run and filled on the loader thread;
     * removeDesktopItem and unbind also use it.
     */
    private ArrayList<ItemInfo> mDesktopItems;
    /**
     * Set to true by the loader only when it finishes without being stopped; cleared when a new
     * load starts or abortLoaders stops a running one.
     */
    private boolean mDesktopItemsLoaded;

    /**
     * Shared counter that gives each loader a distinct mId, starting at 1.
     */
    private static final AtomicInteger sWorkspaceLoaderCount = new AtomicInteger(1);
    /**
     * True after abortLoaders stopped a running loader; loadUserItems resets it before deciding
     * whether to load again.
     */
    private boolean loadingInterrupted = false;
    /**
     * Supplies package icons for application favorites whose iconType is ICON_TYPE_PACKAGE.
     */
    private IconCache mIconCache;

    /**
     * Builds the ComponentName from the context and class, so the version looked up is that of the
     * context's package; returns null when the package lookup throws NameNotFoundException.
     */
    public static String getVersionName(Context context, Class cls) {
        String ret = null;
        try {
            ComponentName cn = new ComponentName(context, cls);
            PackageInfo pi = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return ret;
    }

    /**
     * Returns "0" when the component's package is not installed, so callers in the loader get null
     * only when the package declares no version name.
     */
    public static String getVersionName(Context context, ComponentName cn) {
        String ret = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return ret;
    }

    /**
     * Only the icon cache is kept; the application argument is not stored.
     */
    CarHomeModel(CarHomeApplication app, IconCache iconCache) {
        mIconCache = iconCache;
    }

    /**
     * Empty marker type; onReceive casts the registered value to CarHome.
     */
    public interface Callbacks {
    }

    /**
     * The weak reference keeps the model from holding a destroyed launcher alive.
     */
    public void initialize(Callbacks callbacks) {
        try {
            mCallbacks = new WeakReference(callbacks);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Package broadcasts: the favorites whose intent targets the package are handed to the
     * launcher; a removed package that is not being replaced also loses their rows.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The package name is the data URI's scheme-specific part: "package:com.example.app" gives
        // "com.example.app". Broadcasts with no data or an empty name are ignored.
        final String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        // An update delivers a removal with EXTRA_REPLACING set to true; only a removal without it
        // counts as an uninstall that deletes rows.
        final boolean removed = Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        final ArrayList apps = new ArrayList();
        // Scans every favorites row, reading only the id and the stored intent URI.
        final Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI,
                new String[]{"_id", "intent"}, null, null, null);
        try {
            while (c.moveToNext()) {
                // Action tokens and widgets have no component and are skipped.
                try {
                    final String intentUri = c.getString(1);
                    final Intent target = intentUri != null ? Intent.parseUri(intentUri, 0) : null;
                    // Matches by the package of the intent's explicit component; intents without a
                    // component never match.
                    if (target != null && target.getComponent() != null
                            && packageName.equals(target.getComponent().getPackageName())) {
                        final ApplicationInfo info = new ApplicationInfo();
                        info.id = c.getLong(0);
                        info.intent = target;
                        apps.add(info);
                        // The row is deleted while the cursor is still open, and the item is still
                        // added to apps so the launcher can drop it from view.
                        if (removed) {
                            deleteItemFromDatabase(context, info);
                        }
                    }
                } catch (URISyntaxException e) {
                }
            }
        } finally {
            c.close();
        }
        // Without a live launcher the database work above is already done, but no view update
        // happens.
        final CarHome launcher = mCallbacks != null ? (CarHome) mCallbacks.get() : null;
        if (launcher == null) {
            return;
        }
        // A replacing removal is passed with removed false; any action other than removal or
        // addition is reported as an update.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            launcher.bindAppsRemoved(apps, removed);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            launcher.bindAppsAdded(apps);
        } else {
            launcher.bindAppsUpdated(apps);
        }
    }

    public boolean isLoadingInterrupted() {
        return loadingInterrupted;
    }

    /**
     * Shares the model's lock with the loader's publishing block, so the stop flag is set either
     * before that block checks it, in which case nothing is delivered, or after it. A loader that
     * is not running leaves every flag untouched.
     */
    synchronized void abortLoaders() {
        if (mDesktopItemsLoader != null && mDesktopItemsLoader.isRunning()) {
            Log.i(TAG, "  --> aborting workspace loader");
            mDesktopItemsLoader.stop();
            loadingInterrupted = true;
            mDesktopItemsLoaded = false;
        }
    }

    /**
     * Same authority string the loader and createNewTrackRecord read when they acquire the
     * provider client.
     */
    static String getProviderAuthority(Context context) {
        Resources resources = context.getResources();
        return resources.getString(R.string.provider_authority);
    }

    /**
     * Needs both a list and a completed, unstopped load; a list that is still being filled has the
     * flag false.
     */
    boolean isDesktopLoaded() {
        return mDesktopItems != null && mDesktopItemsLoaded;
    }

    /**
     * When launching with a desktop already loaded, the current list is kept. Every other call
     * stops the running loader, which checks its stop flag between rows, waits up to
     * APPLICATION_NOT_RESPONDING_TIMEOUT for it, and then starts a new loader whether or not the
     * old thread has exited. localeChanged makes the new loader refresh stored titles first.
     */
    void loadUserItems(boolean isLaunching, CarHome launcher, boolean localeChanged) {
        loadingInterrupted = false;
        if (!isLaunching || !isDesktopLoaded()) {
            if (mDesktopItemsLoader != null && mDesktopItemsLoader.isRunning()) {
                mDesktopItemsLoader.stop();
                try {
                    mDesktopLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mDesktopItemsLoaded = false;
            mDesktopItemsLoader = new DesktopItemsLoader(launcher, localeChanged, isLaunching);
            mDesktopLoaderThread = new Thread(mDesktopItemsLoader, "Desktop Items Loader");
            mDesktopLoaderThread.start();
        }
    }

    /**
     * Rewrites the stored title of each application favorite to the current label of its activity.
     * For example, a stored "Settings" becomes "Einstellungen" after a switch to German. Only
     * ACTION_MAIN intents with an explicit component are checked. Writes go to the no-notification
     * URI, so observers are not triggered for each row.
     */
    private static void updateShortcutLabels(CarHomeProvider resolver, PackageManager packageManager) {
        final Cursor c = resolver.query(Favorites.CONTENT_URI, new String[]{"_id", "title",
                        "intent", "itemType"}, null, null, null);

        // getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks a
        // column, before any row is read.
        final int idIndex = c.getColumnIndexOrThrow("_id");
        final int intentIndex = c.getColumnIndexOrThrow("intent");
        final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
        final int titleIndex = c.getColumnIndexOrThrow("title");

        try {
            while (c.moveToNext()) {
                try {
                    int itemType = c.getInt(itemTypeIndex);
                    if (itemType != Favorites.ITEM_TYPE_APPLICATION) {
                        continue;
                    }
                    String intentUri = c.getString(intentIndex);
                    if (intentUri != null) {
                        final Intent intent = Intent.parseUri(intentUri, 0);
                        // Favorites whose intent is not a main-action intent keep their stored
                        // title.
                        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                            final ComponentName componentName = intent.getComponent();
                            if (componentName != null) {
                                final ActivityInfo info = packageManager.getActivityInfo(componentName, 0);
                                final String title = c.getString(titleIndex);
                                final String label = getLabel(packageManager, info);
                                // Writes only when the title differs, so unchanged rows cost no
                                // update.
                                if (title == null || !title.equals(label)) {
                                    final ContentValues values = new ContentValues();
                                    values.put("title", label);
                                    // A row whose intent cannot be parsed, or whose activity no
                                    // longer exists, is left as it is by the catch clauses below,
                                    // and the scan continues.
                                    resolver.update(Favorites.CONTENT_URI_NO_NOTIFICATION, values, "_id=?", new String[]{String.valueOf(c.getLong(idIndex))});
                                }
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Produces the display label for a favorite from the activity's loadLabel result, converted to
     * a String.
     */
    private static String getLabel(PackageManager manager, ActivityInfo activityInfo) {
        String label = activityInfo.loadLabel(manager).toString();
        if (label == null) {
            label = manager.getApplicationLabel(activityInfo.applicationInfo).toString();
            if (label == null) {
                label = activityInfo.name;
            }
        }
        return label;
    }

    /**
     * Reads the favorites table and hands the desktop items to the launcher.
     */
    private class DesktopItemsLoader implements Runnable {
        /**
         * Read once at the start of run; the launcher must still be alive then, because its
         * resolver and resources are used at once.
         */
        private final WeakReference<CarHome> mLauncher;
        /**
         * Written by stop() on the caller's thread and read by the loader thread before each row
         * and before publishing; volatile makes the write visible across threads.
         */
        private volatile boolean mStopped;
        /**
         * True from the first line of run until its end; a loader whose thread has not yet entered
         * run reports false.
         */
        private volatile boolean mRunning;
        /**
         * Distinct per loader, taken from sWorkspaceLoaderCount.
         */
        private final int mId;
        private final boolean mLocaleChanged;
        private final boolean mIsLaunching;

        DesktopItemsLoader(CarHome launcher, boolean localeChanged, boolean isLaunching) {
            mIsLaunching = isLaunching;
            mLauncher = new WeakReference(launcher);
            mLocaleChanged = localeChanged;
            mId = sWorkspaceLoaderCount.getAndIncrement();
        }

        /**
         * Sets the stop flag only. The thread finishes its current row, leaves the loop, closes
         * its resources and skips publishing.
         */
        void stop() {
            mStopped = true;
        }

        boolean isRunning() {
            return mRunning;
        }

        public void run() {
            mRunning = true;

            // Runs the load at the default thread priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            CarHome launcher = mLauncher.get();
            // Acquires the provider client by authority. getLocalContentProvider returns the
            // provider object only when it lives in this process, and the cast below relies on
            // that.
            final ContentProviderClient client = launcher
                    .getContentResolver()
                    .acquireContentProviderClient(
                            launcher.getResources().getString(
                                    R.string.provider_authority));
            CarHomeProvider carHomeProvider = (CarHomeProvider) client.getLocalContentProvider();
            final PackageManager manager = launcher.getPackageManager();

            // Runs before the favorites query, so titles read below already carry the labels for
            // the new locale.
            if (mLocaleChanged) {
                // refresh the stored labels for the new locale
                updateShortcutLabels(carHomeProvider, manager);
            }

            // The field points at the new list while it fills, but isDesktopLoaded stays false
            // until publishing.
            mDesktopItems = new ArrayList<ItemInfo>();
            ArrayList desktopItems = mDesktopItems;

            final Cursor c = carHomeProvider.query(
                    Favorites.CONTENT_URI, null, null, null, null);

            try {
                // Column indexes are resolved once per load rather than per row.
                final int idIndex = c.getColumnIndexOrThrow("_id");
                final int intentIndex = c.getColumnIndexOrThrow("intent");
                final int titleIndex = c.getColumnIndexOrThrow("title");
                final int iconTypeIndex = c.getColumnIndexOrThrow("iconType");
                final int iconIndex = c.getColumnIndexOrThrow("icon");
                final int iconPackageIndex = c.getColumnIndexOrThrow("iconPackage");
                final int iconResourceIndex = c.getColumnIndexOrThrow("iconResource");
                final int containerIndex = c.getColumnIndexOrThrow("container");
                final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
                final int appWidgetIdIndex = c.getColumnIndexOrThrow(
                        "appWidgetId");
                final int screenIndex = c.getColumnIndexOrThrow("screen");
                final int cellXIndex = c.getColumnIndexOrThrow("cellX");
                final int cellYIndex = c.getColumnIndexOrThrow("cellY");
                // fail early when one of the remaining columns is missing
                c.getColumnIndexOrThrow("spanX");
                c.getColumnIndexOrThrow("spanY");
                c.getColumnIndexOrThrow("uri");
                c.getColumnIndexOrThrow("displayMode");


                // The stop flag is tested before each row, so a stop takes effect within one row.
                while (!mStopped && c.moveToNext()) {
                    ItemInfo item = null;
                    try {
                        // Per-row package and version; rows with both, and a title, are reported
                        // to the launcher's mAPIController.
                        String mPackageName = null;
                        String mVersion = null;
                        int itemType = c.getInt(itemTypeIndex);
                        final String title = c.getString(titleIndex);
                        switch (itemType) {
                            case Favorites.ITEM_TYPE_APPLICATION:
                                String intentDescription = c.getString(intentIndex);
                                Intent intent;
                                try {
                                    // An intent URI that cannot be parsed skips the row entirely,
                                    // with no item and no report.
                                    intent = Intent.parseUri(intentDescription, 0);
                                } catch (java.net.URISyntaxException e) {
                                    continue;
                                }
                                // toShortString yields a form such as "{com.example/.Main}" for
                                // the class com.example.Main.
                                if (intent != null && intent.getComponent() != null) {
                                    mVersion = getVersionName(launcher, intent.getComponent());
                                    mPackageName = intent.getComponent().toShortString();
                                }
                                item = getApplicationInfo(c, manager, intent, launcher,
                                        iconTypeIndex, iconPackageIndex, iconResourceIndex, iconIndex);
                                // Null means the intent no longer resolves to an activity. The app
                                // is reported with version "0" and the row is skipped, but it
                                // stays in the database. Otherwise the stored title and intent
                                // replace the values getApplicationInfo set.
                                if (item == null) {
                                    if (mPackageName != null && mVersion != null && title != null) {
                                        launcher.mAPIController.putApplicationInfo(mPackageName, title, "0");
                                    }
                                    continue;
                                }
                                ((ApplicationInfo) item).title = title;
                                ((ApplicationInfo) item).intent = intent;
                                break;
                            case Favorites.ITEM_TYPE_SHORTCUT:
                                String shortcutIntentDescription = c.getString(intentIndex);
                                Intent shortcutIntent;
                                try {
                                    shortcutIntent = Intent.parseUri(shortcutIntentDescription, 0);
                                } catch (java.net.URISyntaxException e) {
                                    continue;
                                }
                                if (shortcutIntent != null && shortcutIntent.getComponent() != null) {
                                    mVersion = getVersionName(launcher, shortcutIntent.getComponent());
                                    mPackageName = shortcutIntent.getComponent().toShortString();
                                }
                                // A shortcut item is returned even when its target does not
                                // resolve; it is then marked invisible instead of being dropped.
                                item = getApplicationInfoShortcut(c, manager, launcher,shortcutIntent,
                                        iconTypeIndex, iconPackageIndex, iconResourceIndex, iconIndex);
                                // An invisible shortcut is reported with version "0" and still
                                // placed on the desktop with its stored title and intent.
                                if (item == null || !item.isVisible()) {
                                    if (mPackageName != null && mVersion != null && title != null) {
                                        launcher.mAPIController.putApplicationInfo(mPackageName, title, "0");
                                    }
                                    if (item == null) {
                                        continue;
                                    }
                                }
                                ((ApplicationInfo) item).title = title;
                                ((ApplicationInfo) item).intent = shortcutIntent;
                                break;
                            case Favorites.ITEM_TYPE_ACTION:
                                // The action token comes from the intent column; setToken below
                                // replaces the token getActionInfo took from the iconPackage
                                // column.
                                String actionToken = c.getString(intentIndex);
                                item = getActionInfo(c, launcher, iconTypeIndex, iconPackageIndex, iconResourceIndex, iconIndex);
                                ((ActionInfo) item).title = title;
                                ((ActionInfo) item).setToken(actionToken);
                                break;
                            case Favorites.ITEM_TYPE_APPWIDGET:
                                // Widgets carry only their app widget id; position fields are
                                // filled in below.
                                final int appWidgetId = c.getInt(appWidgetIdIndex);
                                item = getWidgetItemInfo(launcher, appWidgetId);
                                break;
                        }
                        // A stored 0 makes the item non-removable, and any other value makes it
                        // removable. If no case matched the itemType, item is still null here; the
                        // resulting exception is caught below, and the row is logged and dropped.
                        int removeIndex = c.getColumnIndexOrThrow("removable");
                        if (c.getInt(removeIndex) == 0) {
                            item.removable = false;
                        } else {
                            item.removable = true;
                        }

                        // Copies the row's id, container, screen and cell into the item.
                        if (item != null) {
                            item.id = c.getLong(idIndex);
                            int container = c.getInt(containerIndex);
                            item.container = container;
                            item.screen = c.getInt(screenIndex);
                            item.cellX = c.getInt(cellXIndex);
                            item.cellY = c.getInt(cellYIndex);
                            // Only rows in CONTAINER_CARDOCKDESKTOP enter the desktop list; rows
                            // in other containers are built but not kept.
                            switch (container) {
                                case Favorites.CONTAINER_CARDOCKDESKTOP:
                                    desktopItems.add(item);
                                    break;
                            }
                        }
                        // Successful rows are reported with their real version, so a shortcut
                        // handled above can be reported a second time here.
                        if (mVersion != null && title != null && mPackageName != null) {
                            launcher.mAPIController.putApplicationInfo(mPackageName, title, mVersion);
                        }
                    } catch (Exception e) {
                        // Any failure in a single row is logged, and the loop moves on to the next
                        // row.
                        Log.i("LOG_TAG", "Desktop items loading interrupted:", e);
                    }
                }

            } finally {
                // Closes the cursor, then the provider's database, then releases the client; all
                // three share one try.
                try {
                    c.close();
                    carHomeProvider.closeDB();
                    client.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Locks the model, the lock abortLoaders takes, so the stop check and publishing
            // cannot interleave with an abort.
            synchronized (CarHomeModel.this) {
                if (!mStopped) {
                    // The UI thread gets a copy, so later removeDesktopItem calls on mDesktopItems
                    // do not change the list being bound.
                    final ArrayList<ItemInfo> fdesktopItems =
                            new ArrayList<ItemInfo>(desktopItems);
                    if (!mStopped) {
                        // Delivery is posted to the launcher's main thread, where views may be
                        // touched.
                        launcher.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                launcher.onDesktopItemsLoaded(fdesktopItems);
                            }
                        });
                    }
                    // Set when delivery is posted, not when the launcher has finished binding.
                    mDesktopItemsLoaded = true;
                }
            }

            // Cleared after the publishing block, so abortLoaders can still see the loader as
            // running until here.
            mRunning = false;
        }
    }

    /**
     * Detaches the icons of the loaded items from their views; the items stay in the list.
     */
    void unbind() {
        unbindDrawables(mDesktopItems);
    }

    /**
     * Relies on itemType being set. Application and shortcut items get theirs from the builders
     * below; action and widget items are passed over. Clearing the callback stops an icon drawable
     * from referring back to an old view.
     */
    private void unbindDrawables(ArrayList<ItemInfo> desktopItems) {
        if (desktopItems != null) {
            final int count = desktopItems.size();
            for (int i = 0; i < count; i++) {
                ItemInfo item = desktopItems.get(i);
                switch (item.itemType) {
                    case Favorites.ITEM_TYPE_APPLICATION:
                    case Favorites.ITEM_TYPE_SHORTCUT:
                        ((ApplicationInfo) item).getIconBitmap().setCallback(null);
                        break;
                }
            }
        }
    }

    /**
     * Removes the item from the in-memory list only; the database row is removed with
     * deleteItemFromDatabase.
     */
    void removeDesktopItem(ItemInfo itemInfo) {
        mDesktopItems.remove(itemInfo);
    }

    /**
     * Builds the ApplicationInfo for an application favorite; null when the
     * intent no longer resolves to an activity.
     */
    private ApplicationInfo getApplicationInfo(final Cursor c,
                                               final PackageManager manager,
                                               final Intent intent,
                                               final Context context,
                                               final int iconTypeIndex,
                                               final int iconPackageIndex,
                                               final int iconResourceIndex,
                                               final int iconIndex) {
        // With no flags, resolveActivity returns null when no activity matches the intent, which
        // yields a null result.
        final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
        final ApplicationInfo info;

        if (resolveInfo == null) {
            info = null;
        } else {
            final ComponentName componentName = intent.getComponent();
            if (componentName == null) {
                Log.i("//TODO:", "componentName" + componentName);
            }
            info = new ApplicationInfo();
            final ActivityInfo activityInfo = resolveInfo.activityInfo;
            // The row's iconType selects the icon source; every failure falls back to the platform
            // default activity icon.
            final int type = c.getInt(iconTypeIndex);

            switch (type) {
                case Favorites.ICON_TYPE_RESOURCE:
                    // Resource icons store a package name and a resource name; with a null type
                    // and null package, getIdentifier needs the full "package:type/name" form.
                    final String packageName = c.getString(iconPackageIndex);
                    final String resourceName = c.getString(iconResourceIndex);
                    try {
                        Resources resources = manager.getResourcesForApplication(packageName);
                        // An unknown name yields id 0, getDrawable then throws, and the catch
                        // installs the default icon.
                        final int id = resources.getIdentifier(resourceName, null, null);
                        info.setIconBitmap(Utilities.createIconThumbnail(resources.getDrawable(id), context));
                    } catch (Exception e) {
                        info.setIconBitmap(manager.getDefaultActivityIcon());
                    }
                    break;

                case Favorites.ICON_TYPE_BITMAP:
                    // A null blob makes data.length throw, and the catch installs the default
                    // icon.
                    final byte[] data = c.getBlob(iconIndex);
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        info.setIconBitmap(new FastBitmapDrawable(Utilities.createBitmapThumbnail(bitmap, context)));
                    } catch (Exception e) {
                        info.setIconBitmap(manager.getDefaultActivityIcon());
                    }
                    break;

                // Package icons come from the icon cache keyed by component; a cache miss gives
                // the default icon.
                case Favorites.ICON_TYPE_PACKAGE:
                    final Drawable icon = mIconCache.getIcon(componentName, resolveInfo);
                    if (icon == null) {
                        info.setIconBitmap(manager.getDefaultActivityIcon());
                    } else {
                        info.setIconBitmap(icon);
                    }
                    break;


                default:
                    info.setIconBitmap(context.getPackageManager().getDefaultActivityIcon());
            }

            // The activity label serves as the title here; the loader later overwrites it with the
            // stored title.
            if (info.title == null || info.title.length() == 0) {
                info.title = activityInfo.loadLabel(manager);
            }

            if (info.title == null) {
                info.title = "";
            }
            // Marks the item as an application so unbindDrawables treats its icon.
            info.itemType = Favorites.ITEM_TYPE_APPLICATION;
        }
        return info;
    }

    private ActionInfo getActionInfo(
            final Cursor c,
            final Context context,
            final int iconTypeIndex,
            final int iconPackageIndex,
            final int iconResourceIndex,
            final int iconIndex) {
        final ActionInfo info = new ActionInfo();
        info.itemType = Favorites.ITEM_TYPE_ACTION;
        // The iconPackage column doubles as the initial token and, for resource icons, as the
        // resource's package; the loader replaces the token afterwards.
        info.setToken(c.getString(iconPackageIndex));

        final int type = c.getInt(iconTypeIndex);

        PackageManager packageManager;

        // Uses the same icon rules as getApplicationInfo but stores the result with setDrawable.
        switch (type) {
            case Favorites.ICON_TYPE_RESOURCE:
                final String packageName = c.getString(iconPackageIndex);
                final String resourceName = c.getString(iconResourceIndex);
                packageManager = context.getPackageManager();
                try {
                    Resources resources = packageManager.getResourcesForApplication(packageName);
                    final int id = resources.getIdentifier(resourceName, null, null);
                    info.setDrawable(Utilities.createIconThumbnail(resources.getDrawable(id), context));
                } catch (Exception e) {
                    info.setDrawable(packageManager.getDefaultActivityIcon());
                }
                break;

            case Favorites.ICON_TYPE_BITMAP:
                final byte[] data = c.getBlob(iconIndex);
                try {
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    info.setDrawable(new FastBitmapDrawable(Utilities.createBitmapThumbnail(bitmap, context)));
                } catch (Exception e) {
                    packageManager = context.getPackageManager();
                    info.setDrawable(packageManager.getDefaultActivityIcon());
                }
                break;

            default:
                info.setDrawable(context.getPackageManager().getDefaultActivityIcon());
        }

        return info;
    }

    /**
     * Builds an application item without relying on the stored iconType. The icon comes from the
     * cache, then the cursor's blob, then the platform default; the title comes from the activity
     * label, then the cursor, then the component class name. Returns null only when the intent has
     * no explicit component. The cursor may be null.
     */
    public ApplicationInfo getApplicationInfo(PackageManager packageManager, Intent intent, Context context,
                                         Cursor c, int iconIndex, int titleIndex) {
        Drawable icon = null;
        final ApplicationInfo info = new ApplicationInfo();
        final ComponentName componentName = intent.getComponent();
        if (componentName == null) {
            return null;
        }
        // When nothing resolves, the icon cache is skipped and the cursor or default icon is used.
        final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        if (resolveInfo != null) {
            icon = mIconCache.getIcon(componentName, resolveInfo);
        }
        // the db
        if (icon == null) {
            // getIconFromCursor also returns null for a negative index, so callers can pass -1
            // when no icon column exists.
            if (c != null) {
                icon = getIconFromCursor(c, iconIndex);
            }
        }
        // the fallback icon
        if (icon == null) {
            // The fallback is the platform's default app icon scaled to thumbnail size.
            Drawable defDrawable = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            icon = Utilities.createIconThumbnail(defDrawable, context);
        }
        info.setIconBitmap(icon);

        // from the resource
        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            info.title = activityInfo.loadLabel(packageManager);
        }
        // from the db
        if (info.title == null) {
            // With a null cursor, a missing label falls through to the class name.
            if (c != null) {
                info.title = c.getString(titleIndex);
            }
        }
        // from the intent
        if (info.title == null) {
            info.title = componentName.getClassName();
        }
        // Items built here are always removable, unlike loader items, which take the stored flag.
        info.itemType = Favorites.ITEM_TYPE_APPLICATION;
        info.removable = true;
        return info;
    }


    private ApplicationInfo getApplicationInfoShortcut(final Cursor c,
                                                       final PackageManager manager, Context context, final Intent intent,
                                                       final int iconTypeIndex, final int iconPackageIndex,
                                                       final int iconResourceIndex, final int iconIndex) {
        // An intent without an explicit component, such as one that views a web address, counts as
        // installed and stays visible.
        boolean installed = true;
        final ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
            if (resolveInfo != null) {
                installed = true;
            } else {
                installed = false;
            }
        }
        final ApplicationInfo info = new ApplicationInfo();
        // Visibility records whether the target activity resolves; the loader reports invisible
        // shortcuts but still shows them.
        info.setVisible(installed);
        info.itemType = Favorites.ITEM_TYPE_SHORTCUT;

        // Icon sources follow the same rules as for applications. In addition, the resource
        // reference or the custom-bitmap flag is kept on the item.
        final int type = c.getInt(iconTypeIndex);
        switch (type) {
            case Favorites.ICON_TYPE_RESOURCE:
                final String packageName = c.getString(iconPackageIndex);
                final String resourceName = c.getString(iconResourceIndex);
                // Variables declared in a switch case share the whole switch scope, so the bitmap
                // case below reuses this name and assigns it before use.
                PackageManager packageManager = context.getPackageManager();
                try {
                    Resources resources = packageManager.getResourcesForApplication(packageName);
                    final int id = resources.getIdentifier(resourceName, null, null);
                    info.setIconBitmap(Utilities.createIconThumbnail(resources.getDrawable(id), context));
                } catch (Exception e) {
                    info.setIconBitmap(packageManager.getDefaultActivityIcon());
                }

                // The resource reference is stored alongside the decoded icon, so the shortcut can
                // be written back with its original icon source.
                info.iconResource = new Intent.ShortcutIconResource();
                info.iconResource.packageName = packageName;
                info.iconResource.resourceName = resourceName;
                info.customIcon = false;
                break;

            case Favorites.ICON_TYPE_BITMAP:
                final byte[] data = c.getBlob(iconIndex);
                try {
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    info.setIconBitmap(new FastBitmapDrawable(Utilities.createBitmapThumbnail(bitmap, context)));
                } catch (Exception e) {
                    packageManager = context.getPackageManager();
                    info.setIconBitmap(packageManager.getDefaultActivityIcon());
                }
                // Bitmap icons are marked filtered and custom; the resource and default branches
                // leave customIcon false.
                info.filtered = true;
                info.customIcon = true;
                break;

            default:
                info.setIconBitmap(context.getPackageManager().getDefaultActivityIcon());
                info.customIcon = false;
                break;
        }

        return info;
    }

    /**
     * Widget items carry only the id and the removable flag; the loader fills in their position.
     */
    public ItemInfo getWidgetItemInfo(Context context, int appWidgetId) {
        final WidgetInfo info = new WidgetInfo();
        info.removable = true;
        info.appWidget_ID = appWidgetId;
        return info;
    }

    /**
     * Decodes the blob at full size, with no thumbnail step. Returns null for a null cursor, a
     * negative index, or a decode that throws, for example when the blob is null.
     */
    Drawable getIconFromCursor(Cursor c, int iconIndex) {
        Drawable icon = null;
        if (c != null && iconIndex >= 0) {
            final byte[] data = c.getBlob(iconIndex);
            try {
                icon = new FastBitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return icon;
    }


    /**
     * Always inserts. insert true writes through the notifying URI, and false through the one that
     * does not notify.
     */
    static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container,
                                        int screen, int cellX, int cellY, boolean insert) {
        addItemToDatabase(context, item, container, screen, cellX, cellY, insert);
    }

    /**
     * Adds the item when it has no container yet, otherwise moves it.
     */
    static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container,
                                        int screen, int cellX, int cellY) {
        // A container of -1 marks an item that has no row yet; it is inserted without
        // notification, and any other item is moved.
        if (item.container == -1L) {
            addItemToDatabase(context, item, container, screen, cellX, cellY, false);
        } else {
            moveItemInDatabase(context, item, container, screen, cellX, cellY);
        }
    }


    static void moveItemInDatabase(Context context, ItemInfo item, long container,
                                   int screen, int cellX, int cellY) {
        // Items without a database id are ignored, and their in-memory position is left unchanged.
        if (item.id < 0) return;
        // The object's fields are updated before the write, so the in-memory item matches the row.
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;

        final ContentValues values = new ContentValues();
        final ContentResolver cr = context.getContentResolver();

        values.put("container", item.container);
        values.put("cellX", item.cellX);
        values.put("cellY", item.cellY);
        values.put("screen", item.screen);

        // Only container, cell and screen are written; the rest of the row is untouched.
        cr.update(Favorites.getContentUri(item.id, false), values, null, null);
    }


    static boolean shortcutExists(Context context, String title, Intent intent) {
        final ContentResolver cr = context.getContentResolver();
        // Matches the exact title and the exact intent URI string, so the same target with
        // different extras does not count as existing.
        Cursor c = cr.query(Favorites.CONTENT_URI,
                new String[]{"title", "intent"}, "title=? and intent=?",
                new String[]{title, intent.toUri(0)}, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Puts the new item in container 0 at cell 0,0 on the screen given by cellInfo; its id comes
     * from the insert result.
     */
    ShortcutInfo addShortcut(Context context, Intent intent,
                             CellLayout.CellInfo cellInfo, boolean insert) {
        final ShortcutInfo info = infoFromShortcutIntent(context, intent);
        addItemToDatabase(context, info, 0L,
                cellInfo.screen, 0, 0, insert);
        return info;
    }

    public ShortcutInfo infoFromShortcutContentValues(Context context, ContentValues values) {
        return new ShortcutInfo();
    }

    private ShortcutInfo infoFromShortcutIntent(Context context, Intent data) {
        return new ShortcutInfo();
    }

    ShortcutInfo addShortcut(Context context, ContentValues values,
                             CellLayout.CellInfo cellInfo, boolean insert) {
        final ShortcutInfo info = infoFromShortcutContentValues(context, values);
        // Skips the insert when no item was built.
        if (info != null) {
            addItemToDatabase(context, info, 0L,
                    cellInfo.screen, 0, 0, insert);
        }
        return info;
    }

    /**
     * Same placement as addShortcut: container 0, cell 0,0, on the screen given by cellInfo.
     */
    ActionInfo addAction(Context context, ContentValues values, CellLayout.CellInfo cellInfo, boolean insert) {
        final ActionInfo info = infoFromActionContentValues(context, values);
        addItemToDatabase(context, info, 0L,
                cellInfo.screen, 0, 0, insert);
        return info;
    }

    public ActionInfo infoFromActionContentValues(Context context, ContentValues values) {
        return new ActionInfo();
    }

    static void addItemToDatabase(Context context, ItemInfo item, long container, int screen, int cellX, int cellY, boolean insert) {
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        final ContentValues values = new ContentValues();
        final ContentResolver cr = context.getContentResolver();
        // The item writes its own columns into values; position fields are set first so they are
        // included.
        item.onAddToDatabase(values);
        // insert true writes through the notifying URI, and false through the one that does not
        // notify.
        Uri result = cr.insert(insert ? CarHomeConfiguration.Favorites.CONTENT_URI : CarHomeConfiguration.Favorites.CONTENT_URI_NO_NOTIFICATION, values);
        if (result != null) {
            // The new id is path segment 1 of the returned URI: for a path "/table/42", the
            // segments are "table" and "42", so the id becomes 42. A null result leaves the id
            // unchanged.
            item.id = Integer.parseInt(result.getPathSegments().get(1));
        }
    }

    /**
     * Rewrites every column the item supplies, without touching its position fields on the object.
     */
    static void updateItemInDatabase(Context context, ItemInfo item) {
        final ContentValues values = new ContentValues();
        final ContentResolver cr = context.getContentResolver();
        item.onAddToDatabase(values);
        cr.update(Favorites.getContentUri(item.id, false), values, null, null);
    }

    /**
     * Deletes the row only; in-memory lists keep the item until removeDesktopItem is called.
     */
    static void deleteItemFromDatabase(Context context, ItemInfo item) {
        final ContentResolver cr = context.getContentResolver();
        cr.delete(Favorites.getContentUri(item.id, false), null, null);
    }

    /**
     * Clears the running flag on all tracks, then inserts a new running track whose start and end
     * times are both the current time in seconds. The track type is taken from preferences. The
     * insert goes straight to SQLite, bypassing provider notifications. Returns the new row id, or
     * -1 when SQLite rejects the insert.
     */
    static long createNewTrackRecord(Context context, String trackFileName) {
        String trackAuth = context.getResources().getString(R.string.provider_authority);
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(trackAuth);
        CarHomeProvider carHomeProvider = (CarHomeProvider) client.getLocalContentProvider();
        updateOldTracksStatus(carHomeProvider);
        ContentValues cv = new ContentValues();
        cv.put("running", "1");
        if (trackFileName != null) {
            cv.put("trackfile", trackFileName);
        }
        long tm = System.currentTimeMillis() / 1000;
        cv.put("starttime", tm);
        cv.put("endtime", tm);
        String defaultTrackingProfile = "1";

        SharedPreferences m_prefs = context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
        String trackType = m_prefs.getString("settings.tracktype", defaultTrackingProfile);
        // A stored "2" is kept, and any other value becomes "1": for example, "3" is written as
        // "1".
        if (trackType != null && !trackType.equals("2")) {
            trackType = defaultTrackingProfile;
        }
        cv.put("tracktype", trackType);
        long records = 0;
        // The database is closed and the client released right after the insert.
        SQLiteDatabase tk = carHomeProvider.getOpenHelper().getWritableDatabase();
        records = tk.insert("tracks", null, cv);
        tk.close();
        client.release();
        return records;
    }

    /**
     * Sorting by _id makes the last row the highest id. Returns null when the table is empty;
     * otherwise only the id and endtime, read as an int, are returned.
     */
    public static ContentValues getLastInsertTrack(CarHomeProvider resolver) {
        ContentValues ret = null;
        Cursor cursor = resolver.query(Tracks.CONTENT_URI, null, null, null, "_id");
        if (cursor.moveToLast()) {
            ret = new ContentValues();
            long index = cursor.getLong(cursor.getColumnIndex("_id"));
            int endtime = cursor.getInt(cursor.getColumnIndex("endtime"));
            ret.put("_id", index);
            ret.put("endtime", endtime);
        }
        cursor.close();
        return ret;
    }

    /**
     * Every track still marked running is set to not running, without notifying observers.
     */
    public static void updateOldTracksStatus(CarHomeProvider resolver) {
        final ContentValues values = new ContentValues();
        values.put("running", "0");
        String updateWhereClause = "running=?";
        String[] updateWhereArgs = new String[]{"1"};
        resolver.update(Tracks.CONTENT_URI_NO_NOTIFICATION, values, updateWhereClause, updateWhereArgs);
    }

    /**
     * Checks each track of type 1. If its file exists but is empty, both the file and the row are
     * deleted; if the file is missing, only the row is deleted; a non-empty file keeps both. A
     * null file name makes new File throw, and the catch keeps that row.
     */
    public static void DeleteEmyptyNormalTracks(CarHomeProvider resolver) {
        Cursor cursor;
        String[] projection = new String[]{
                "_id",
                "trackfile",
                "tracktype"
        };
        String selectionClause = "tracktype=1";
        String[] selectionArgs = null;
        cursor = resolver.query(CarHomeConfiguration.Tracks.CONTENT_URI, projection, selectionClause, selectionArgs, null);

        final int idColumn = cursor.getColumnIndexOrThrow("_id");
        final int trackfileColumn = cursor.getColumnIndexOrThrow("trackfile");

        try {
            while (cursor.moveToNext()) {
                try {
                    long trackId = cursor.getLong(idColumn);
                    String mTrackfile = cursor.getString(trackfileColumn);
                    File trackFullName = new File(mTrackfile);
                    if (trackFullName.exists()) {
                        if (trackFullName.length() == 0) {
                            trackFullName.delete();
                            String delelteWhereClause = "_id=?";
                            String[] updateWhereArgs = new String[]{"" + trackId};
                            resolver.delete(Tracks.CONTENT_URI_NO_NOTIFICATION, delelteWhereClause, updateWhereArgs);
                        }
                    } else {
                        String delelteWhereClause = "_id=?";
                        String[] updateWhereArgs = new String[]{"" + trackId};
                        resolver.delete(Tracks.CONTENT_URI_NO_NOTIFICATION, delelteWhereClause, updateWhereArgs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * One location as a single JSON object on its own line, with the time quoted as a string.
     */
    public static synchronized String onePositionLine(Location loc) {
        return "{\"data\": {\"kind\":\"latitude#location\",\"timestampMs\":\"" + loc.getTime() +
                "\",\"latitude\":" + loc.getLatitude() + ",\"longitude\":" + loc.getLongitude() +
                ",\"altitude\":" + loc.getAltitude() + ",\"accuracy\":" + loc.getAccuracy() + "}}\n";
    }

    /**
     * Compact single-line form used by updateTrackData. For example, provider gps, time 1000, lat
     * 1.5, lng 2.5, alt 0.0, acc 3.0, spd 0.0, ang 90.0 gives {"d":
     * {"k":"gps","t":"1000","lat":1.5,"lng":2.5,"alt":0.0,"acc":3.0,"spd":0.0,"ang":90.0}}
     * followed by a newline.
     */
    public static synchronized String oPLS(Location loc) {
        return "{\"d\": {\"k\":\"" + loc.getProvider() + "\",\"t\":\"" + loc.getTime() +
                "\",\"lat\":" + loc.getLatitude() + ",\"lng\":" + loc.getLongitude() +
                ",\"alt\":" + loc.getAltitude() + ",\"acc\":" + loc.getAccuracy() +
                ",\"spd\":" + loc.getSpeed() + ",\"ang\":" + loc.getBearing() + "}}\n";
    }

    /**
     * Appends one oPLS line to the track's data and marks the track not uploaded. Returns true
     * only when exactly one row changed, so an unknown id or a failure gives false. A null
     * location gives false without touching the database.
     */
    static boolean updateTrackData(Context context, CarHomeProvider resolver,
                                   long TrackId, Location loc, String mTrackSummary) {
        if (loc == null) {
            return false;
        }
        long changes = 0;
        SQLiteDatabase db = null;
        String tracktype = null;
        String trackname = null;
        String trackdesc = null;
        String sqlUpdateString = null;
        try {
            SharedPreferences mPrefs = context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
            // When the preference is set, this update also copies the track definition from
            // preferences and then clears the preference, so only one update carries it.
            boolean trackdefineChanged = mPrefs.getBoolean("settings.trackdefineChange", false);
            if (!trackdefineChanged) {
                long currentSec = System.currentTimeMillis() / 1000;
                // The end time is stored as whole seconds, truncated to int.
                int endTime = (int) currentSec;
                // ifnull turns a NULL trackdata into an empty string, so the first append works;
                // the id and end time are concatenated, and the new line and summary are bound as
                // arguments.
                sqlUpdateString = "update tracks set trackdata=ifnull(trackdata, '') || ?, tracksummary=?, uploaded=0, endtime=" + endTime + " where _id=" + TrackId;
                db = resolver.getOpenHelper().getWritableDatabase();
                db.execSQL(sqlUpdateString, new String[]{oPLS(loc), mTrackSummary});
            } else {
                tracktype = mPrefs.getString("settings.tracktype", "1");
                trackname = mPrefs.getString("settings.trackname", null);
                trackdesc = mPrefs.getString("settings.trackdesc", null);
                // This branch writes type, name and description, sets changed=1, and leaves
                // endtime as it was.
                sqlUpdateString = "update tracks set trackdata=ifnull(trackdata, '') || ?, tracktype=?, name=?, desc=?, changed=1, uploaded=0, tracksummary=?  where _id=" + TrackId;
                db = resolver.getOpenHelper().getWritableDatabase();
                db.execSQL(sqlUpdateString, new String[]{oPLS(loc), tracktype, trackname, trackdesc, mTrackSummary});
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean("settings.trackdefineChange", false);
                edit.commit();
            }
            // CHANGES() reports the rows changed by the last statement on this connection, which
            // is the update above.
            SQLiteStatement statement = db.compileStatement("SELECT CHANGES()");
            try {
                changes = statement.simpleQueryForLong();
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (changes == 1) {
                return true;
            } else {
                try {
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }

    /**
     * Collects rows with uploaded=0 whose trackdata is longer than 10 characters, with id, data,
     * name, description, summary and the changed flag.
     */
    public static List<ContentValues> getTrackData(CarHomeProvider resolver) {
        Cursor cursor = resolver.query(Tracks.CONTENT_URI, new String[]{"_id", "trackdata", "name", "desc", "tracksummary", "changed", "uploaded"},
                "uploaded" + "=?", new String[]{"0"}, null);
        List<ContentValues> ret = new ArrayList<ContentValues>();
        final int trackDataColumn = cursor.getColumnIndexOrThrow("trackdata");
        final int idColumn = cursor.getColumnIndexOrThrow("_id");
        final int nameColumn = cursor.getColumnIndexOrThrow("name");
        final int descColumn = cursor.getColumnIndexOrThrow("desc");
        final int tracksummaryColumn = cursor.getColumnIndexOrThrow("tracksummary");
        final int changeColumn = cursor.getColumnIndexOrThrow("changed");
        try {
            while (cursor.moveToNext()) {
                try {
                    String trackdata = cursor.getString(trackDataColumn);
                    // A single oPLS line is already longer than 10 characters, so any row holding
                    // at least one point qualifies.
                    if (trackdata != null && trackdata.length() > 10) {
                        ContentValues oneRow = new ContentValues();
                        oneRow.put("_id", cursor.getLong(idColumn));
                        oneRow.put("trackdata", trackdata);
                        oneRow.put("name", cursor.getString(nameColumn));
                        oneRow.put("desc", cursor.getString(descColumn));
                        oneRow.put("tracksummary", cursor.getString(tracksummaryColumn));
                        oneRow.put("changed", cursor.getInt(changeColumn));
                        ret.add(oneRow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return ret;
    }

    /**
     * Negative ids are ignored. The row's data becomes an empty string, with changed=0 and
     * uploaded=1, so getTrackData skips it until updateTrackData appends a new point and resets
     * uploaded to 0.
     */
    public static void clearTrackData(CarHomeProvider resolver, long trackId) {
        if (trackId < 0) {
            return;
        }
        SQLiteDatabase db = null;
        String sqlUpdateString = null;
        try {
            sqlUpdateString = "update tracks set trackdata=?, changed=0, uploaded=1 where _id=" + trackId;
            db = resolver.getOpenHelper().getWritableDatabase();
            db.execSQL(sqlUpdateString, new String[]{""});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
