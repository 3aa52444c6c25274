/*
 * Application-wide state for the car home launcher. On create it resets the trip figures, sets the
 * track start time from the "settings.tracktype" preference, and builds the icon cache, model and
 * mode managers. It also registers the model for package broadcasts and an observer that reloads
 * the workspace on favorites changes, then picks a position file and track row. A thread then
 * prunes old position files. Each setCurrentLocation call updates distance, speed, direction and
 * average speed and broadcasts them, and startNewTrack resets them and opens a new track.
 */
package com.eltelor.cardock;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.eltelor.cardock.info.LiveMessage;
import com.eltelor.cardock.launcher.NightModeLevelManager;
import com.eltelor.cardock.launcher.RecordAction;
import com.eltelor.cardock.launcher.VideoModeLevelManager;
import com.eltelor.common.Utils;
import com.eltelor.settingbase.SettingBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CarHomeApplication extends Application {

    SharedPreferences mPrefs;

    /**
     * Size limit, compared against File.length sums, for all files in POSITION_BUCKET_NAME
     * together; FileManagerThread deletes the oldest files past it.
     */
    public final static long TotalVideoFileSizeLimit = 6000000;

    /**
     * Evaluated once when the class loads, from the external storage directory of that moment.
     */
    public final static String POSITION_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/com.eltelor.media/positions";

    /**
     * Preference key for the stored track start time in milliseconds; track type "1" stores -1
     * here so each launch starts fresh.
     */
    private static final String Key_trackStartTime = "Key_trackStartTime";

    private CarHomeModel mModel;
    private IconCache mIconCache;

    protected Intent mCarAppsIntent;

    private int mTintingColor;
    private ColorFilter mTintingColorFilter;

    public static String CAR_DOCK_EXTRA;

    private NightModeLevelManager mDayNightModeManager;

    private VideoModeLevelManager mVideoModeLevelManager;

    private static final String TAG = "CarHomeApplication";
    /**
     * -1 means no track row yet; onCreate, getTrackId and getTrackFilenameForceCreate create one
     * while it is negative.
     */
    private long track_id = -1;
    private String mTrackFilename;

    private Location startLocation = null;
    private Location preLocation = null;
    private Location currentLocation = null;
    /**
     * -1 marks an unset start; setElapsedTime and tourSummary fill it with the current time when
     * they find it negative.
     */
    private long startRecordTime = -1;
    private long preRecordTime = -1;
    private float speed = 0f;
    private float maxSpeed = 0;
    private float avgSpeed = 0;
    public float totalDistance = 0;
    /**
     * -1 means no bearing has been seen yet; otherwise it is degrees in the range from 0 up to but
     * not including 360.
     */
    float direction = -1; // 0~360

    private String userId = null;
    /**
     * Keys sort in reverse case-insensitive order, so firstKey is the greatest message id and
     * lastKey the smallest; for example "b" comes before "a".
     */
    private TreeMap<String, LiveMessage> liveMessage = new TreeMap<String, LiveMessage>(
            new ReverseCaseInsensitiveComparator());

    private static final class ReverseCaseInsensitiveComparator implements
            Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            return -s1.compareToIgnoreCase(s2);
        }

    }

    public void forceReloadWorkspace() {
        try {
            // Casts the model's current callbacks to CarHome and reloads the user items; any
            // exception is printed and swallowed, so the observer that calls this keeps working.
            mModel.loadUserItems(false, (CarHome) mModel.mCallbacks.get(),
                    true);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change under the favorites URI, including descendants, triggers a full workspace
            // reload.
            forceReloadWorkspace();
        }

    }

    /**
     * The Handler is created during field initialisation, so onChange is dispatched on the looper
     * of the thread that constructs the Application.
     */
    private ContentObserver mFavoritesObserver = new ContentChangeObserver(
            new Handler());

    public NightModeLevelManager getDayNightModeManager() {
        return mDayNightModeManager;
    }

    public VideoModeLevelManager getVideoModeLevelManager() {
        return mVideoModeLevelManager;
    }

    IconCache getIconCache() {
        return mIconCache;
    }

    CarHomeModel getModel() {
        return mModel;
    }

    public int getTintingColor() {
        return mTintingColor;
    }

    public ColorFilter getTintingColorFilter() {
        return mTintingColorFilter;
    }

    public void clear() {
        // Resets only the trip figures; preRecordTime, the track id and the track filename keep
        // their values.
        startLocation = null;
        preLocation = null;
        currentLocation = null;
        startRecordTime = -1;
        currentRecordTime = -1;
        elapsedRecordTime = -1;
        speed = 0f;
        maxSpeed = 0;
        avgSpeed = 0;
        totalDistance = 0;
        direction = -1; // 0~360
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clear();
        mPrefs = getSharedPreferences(SettingBase.class.getName(),
                Context.MODE_PRIVATE);

        String trackType = mPrefs.getString("settings.tracktype", "1");
        Editor editor = mPrefs.edit();
        // Type "1" starts timing at each launch and stores -1. Other types resume the stored start
        // time, so elapsed time spans launches, and they store the current time only when none was
        // saved.
        if (trackType.equals("1")) {
            startRecordTime = System.currentTimeMillis();
            editor.putLong(Key_trackStartTime, -1);
        } else {
            startRecordTime = mPrefs.getLong(Key_trackStartTime, -1);
            if (startRecordTime < 0) {
                startRecordTime = System.currentTimeMillis();
                editor.putLong(Key_trackStartTime, startRecordTime);
            }
        }
        editor.commit();

        mIconCache = new IconCache(this);

        // The model takes the icon cache, so the cache is built first.
        mModel = new CarHomeModel(this, mIconCache);

        mDayNightModeManager = new NightModeLevelManager(this);

        if (RecordAction.figureoutIfVideoRecordingAvailable(this)) {
            mVideoModeLevelManager = new VideoModeLevelManager(this);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(mModel, filter);
        Uri uri = CarHomeConfiguration.Favorites.getContentUri(
                CarHomeModel.getProviderAuthority(getBaseContext()), true);
        getContentResolver().registerContentObserver(uri, true,
                mFavoritesObserver);

        // In a fresh process both are unset, so a position path and a track id are chosen here.
        if (mTrackFilename == null || track_id < 0) {
            createPositionPath();
            createTrackIdFromDB();
        }

        // Pruning reads and deletes files, so it runs off the main thread.
        Thread managerFileThread = new Thread(new FileManagerThread());
        managerFileThread.start();

    }

    private class FileManagerThread implements Runnable {

        @Override
        public void run() {
            try {
                File[] listOfFiles = new File(POSITION_BUCKET_NAME).listFiles();
                long fileSizes = 0;
                TreeMap<Long, File> allFiles = new TreeMap<Long, File>();
                // listFiles returns null when the directory is missing or unreadable; the loop
                // condition treats that as no files.
                for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
                    if (listOfFiles[i].isFile()) {
                        File f = listOfFiles[i];
                        fileSizes += f.length();
                        // The TreeMap orders files by lastModified, so iteration runs oldest
                        // first. Two files with the same timestamp share a key and only the later
                        // one stays in the map, though both sizes were counted.
                        allFiles.put(f.lastModified(), f);
                    }
                }

                // Delete the oldest files until the total size is below the limit
                if (fileSizes > TotalVideoFileSizeLimit) {
                    long removeSize = 0;
                    Set<Long> keys = allFiles.keySet();
                    for (Long l : keys) {
                        File f = allFiles.get(l);
                        removeSize += f.length();
                        f.delete();
                        // Example: with a total of 7000000 and an oldest file of 1500000, deleting
                        // it leaves 5500000, which is below 6000000, so the loop stops.
                        if (fileSizes - removeSize < TotalVideoFileSizeLimit) {
                            break;
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

    }

    private String createName(long dateTaken) {
        Date date = new Date(dateTaken);
        // The date pattern comes from a string resource, so the file name is the start time
        // formatted by that pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                getString(R.string.position_file_name_format));

        return dateFormat.format(date);
    }

    public String getTrackFilename() {
        return mTrackFilename;
    }

    public long getTrackId() {
        // Creates the path and track row on first use after start or after clearTrackValueAtQuit.
        if (track_id < 0) {
            createPositionPath();
            createTrackIdFromDB();
        }
        return track_id;
    }

    private void createTrackIdFromDB() {
        String trackType = mPrefs.getString("settings.tracktype", "1");
        // Type "2" keeps one track across launches: it reuses the stored id when positive,
        // otherwise it creates a row and stores its id.
        if (trackType != null && trackType.equals("2")) {
            long storedId = mPrefs.getLong("settings.storedTrackID", -1);
            if (storedId > 0) {
                track_id = storedId;
            } else {
                track_id = CarHomeModel.createNewTrackRecord(getBaseContext(),
                        mTrackFilename);
                Editor editor = mPrefs.edit();
                editor.putLong("settings.storedTrackID", track_id);
                editor.commit();
            }
        } else {
            // 1 * 60 * 30 is 1800 seconds, matching the seconds-based endtime below.
            int threshold = 1 * 60 * 30;// 30min
            // The provider is reached in-process through getLocalContentProvider and cast to
            // CarHomeProvider; the client is released right after the query.
            ContentProviderClient cp = getContentResolver()
                    .acquireContentProviderClient(
                            getResources().getString(
                                    R.string.provider_authority));
            ContentValues lastTrack = CarHomeModel
                    .getLastInsertTrack((CarHomeProvider) cp
                            .getLocalContentProvider());
            cp.release();
            if (lastTrack != null) {
                int lasttrackEndTIme = lastTrack.getAsInteger("endtime");// in
                // seconds
                if (System.currentTimeMillis() / 1000 - lasttrackEndTIme < threshold) {
                    track_id = lastTrack.getAsLong("_id");
                    return;
                }
            }
            // Reached when there is no earlier track or the last one ended 30 minutes ago or more.
            track_id = CarHomeModel.createNewTrackRecord(getBaseContext(),
                    mTrackFilename);
        }
    }

    public String getTrackFilenameForceCreate() {
        if (mTrackFilename == null || track_id < 0) {
            createPositionPath();
            createTrackIdFromDB();
        }
        return mTrackFilename;
    }

    public void clearTrackValueAtQuit() {
        // Unsetting both makes the next getTrackId or getTrackFilenameForceCreate pick a new file
        // and track.
        track_id = -1;
        mTrackFilename = null;
    }

    public String tourSummary() {
        String output = null;
        // Returns null until both a start and a current location exist. The JSON is built by
        // concatenation, with starttimestampMs as a quoted string and the other values as bare
        // numbers.
        if (startLocation != null && currentLocation != null) {

            if (startRecordTime < 0) {
                startRecordTime = System.currentTimeMillis();
            }

            output = "{\"data\": {\"starttimestampMs\":\""
                    + startRecordTime
                    + "\",\"elapsedtimestampMs\":"
                    + elapsedRecordTime
                    + ",\"startlatitude\":"
                    + startLocation.getLatitude()
                    + ",\"startlongitude\":"
                    + startLocation.getLongitude()
                    + ",\"startaltitude\":"
                    + startLocation.getAltitude()
                    + ",\"endlatitude\":"
                    + currentLocation.getLatitude()
                    + ",\"endlongitude\":"
                    + currentLocation.getLongitude()
                    + ",\"endaltitude\":"
                    + currentLocation.getAltitude()
                    + ",\"maxSpeed\":"
                    + maxSpeed
                    + ",\"avgSpeed\":"
                    + avgSpeed
                    + ",\"totalDistance\":"
                    + totalDistance
                    + "}}\n";
        }
        return output;
    }

    public void setCurrentLocation(Location loc) {

        // The first fix of a trip becomes the start location.
        if (startLocation == null) {
            startLocation = loc;
        }

        if (currentLocation != null) {
            preLocation = currentLocation;
            // The previous fix's time is saved before setElapsedTime overwrites currentRecordTime.
            preRecordTime = currentRecordTime;
        }

        currentLocation = loc;

        // The elapsed time must be set before calculateGPS, because calculateAverage divides by
        // it.
        setElapsedTime();

        calculateGPS();
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    long currentRecordTime = -1;
    long elapsedRecordTime = -1;

    void setElapsedTime() {
        currentRecordTime = System.currentTimeMillis();
        if (startRecordTime < 0) {
            startRecordTime = System.currentTimeMillis();
        }
        // Elapsed time is in milliseconds since the trip start.
        elapsedRecordTime = currentRecordTime - startRecordTime;
    }

    void calculateGPS() {
        // Distance is updated before the average, because calculateAverage reads totalDistance.
        calculateDistance();
        calculateSpeed();
        calculateDirection();
        calculateAverage();

        Intent intent = new Intent("eltelor.GPS.changed");
        // Without a current location the broadcast is still sent, but it carries no extras.
        if (currentLocation != null) {
            intent.putExtra("eltelor.GPS.extra.nosignal", false);
            intent.putExtra("eltelor.GPS.extra.time", currentRecordTime);
            intent.putExtra("eltelor.GPS.extra.distance", totalDistance);
            intent.putExtra("eltelor.GPS.extra.speed", speed);
            intent.putExtra("eltelor.GPS.extra.maxspeed", maxSpeed);
            intent.putExtra("eltelor.GPS.extra.direction", direction);
            intent.putExtra("eltelor.GPS.extra.elapsedTime",
                    elapsedRecordTime);
            intent.putExtra("eltelor.GPS.extra.avgspeed", avgSpeed);
        }
        sendBroadcast(intent);
    }

    void calculateDistance() {
        // Distance is added only when the previous fix reported a speed; distanceTo returns
        // metres.
        if (preLocation != null && currentLocation != null
                && preLocation.hasSpeed()) {
            totalDistance += currentLocation.distanceTo(preLocation);
        }
    }

    void calculateSpeed() {
        if (currentLocation != null) {
            if (currentLocation.hasSpeed()) {
                // Location speed is in metres per second; maxSpeed only grows until clear or
                // startNewTrack resets it.
                speed = currentLocation.getSpeed();
                if (maxSpeed < speed) {
                    maxSpeed = speed;
                }
            }
        }
    }

    void calculateDirection() {
        if (currentLocation != null) {
            if (currentLocation.hasBearing()) {
                // Adding 360 before the modulo keeps the result in range; for example, a bearing
                // of 360 becomes 0.
                direction =
                    ((currentLocation.getBearing() + 360f) % 360f);
            }
        }
    }

    void calculateAverage() {
        if (elapsedRecordTime != 0) {
            // Metres times 1000 divided by milliseconds gives metres per second; for example, 1500
            // m over 300000 ms gives 5.
            avgSpeed = (totalDistance * 1000 / (float) elapsedRecordTime);
        }
    }

    void startNewTrack() {
        mTrackFilename = null;
        String trackType = mPrefs.getString("settings.tracktype", "1");
        // currentLocation is kept, so the next fix can add its distance from the last fix of the
        // previous track.
        startRecordTime = System.currentTimeMillis();
        // The new track's figures start from its first position, as after clear().
        startLocation = null;
        maxSpeed = 0;
        avgSpeed = 0;
        totalDistance = 0;

        Editor editor = mPrefs.edit();
        if (trackType.equals("1")) {
            editor.putLong(Key_trackStartTime, -1);
        } else {
            // Non-"1" types store the new start time so it is resumed after a relaunch.
            editor.putLong(Key_trackStartTime, startRecordTime);
        }
        track_id = -1;
        // Clearing the stored id makes createTrackIdFromDB create a new row for type "2" instead
        // of reusing the old one.
        editor.putLong("settings.storedTrackID", -1);
        editor.commit();
        // The filename is null and track_id is -1 here, so createPositionPath always makes a new
        // name.
        createPositionPath();
        // createTrackIdFromDB would give type "1" the last track back if it ended under 30
        // minutes ago, so a new track of that type gets its new row here.
        if (trackType.equals("2")) {
            createTrackIdFromDB();
        } else {
            track_id = CarHomeModel.createNewTrackRecord(getBaseContext(), mTrackFilename);
        }
    }

    private void createPositionPath() {
        // A new name is made only when the filename or the track id is unset; mkdirs creates the
        // bucket directory if it is missing.
        if (mTrackFilename == null || track_id < 0) {
            long dateTaken = System.currentTimeMillis();
            String title = createName(dateTaken);
            String posFilename = title + ".pos";
            String filePath = POSITION_BUCKET_NAME + "/" + posFilename;

            File positionDir = new File(POSITION_BUCKET_NAME);
            positionDir.mkdirs();
            mTrackFilename = filePath;

            Log.v(TAG, "Current position filename: " + mTrackFilename);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, not on production
        // devices.
        unregisterReceiver(mModel);
        getContentResolver().unregisterContentObserver(mFavoritesObserver);

        // The video manager exists only when recording was found available in onCreate.
        if (mVideoModeLevelManager != null) {
            try {
                unregisterReceiver(mVideoModeLevelManager
                        .getVideoStatusReceiver());
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    CarHomeModel setLauncher(CarHome launcher) {
        // Hands the launcher to the model and returns the same model instance.
        mModel.initialize(launcher);
        return mModel;
    }

    protected void setupTintingColorFilter(int color) {
        mTintingColor = color;
        // With an add of 0 the filter only multiplies each channel by the colour's channel over
        // 255; white leaves colours unchanged and 0x00FF00 keeps only green.
        mTintingColorFilter = new LightingColorFilter(mTintingColor, 0x000000);
    }

    public String getUserId_2() {
        // Locally generated ids start with "U" and are re-read from the preferences
        if (userId == null || userId.startsWith("U")) {
            SharedPreferences mPrefs = getSharedPreferences(
                    SettingBase.class.getName(), Context.MODE_PRIVATE);

            // Ids not starting with "U" are cached after the first read. When nothing is stored,
            // the id becomes "U" plus 12 random characters, 13 in all, and it is saved.
            userId = mPrefs.getString("settings.bs.KEY_USERID", null);
            if (userId == null) {
                userId = "U" + Utils.getRandomString(12);
                Editor edit = mPrefs.edit();
                edit.putString("settings.bs.KEY_USERID", userId);
                edit.commit();
            }
        }
        return userId;

    }

    public TreeMap<String, LiveMessage> getLiveMessages() {
        // Returns the live map itself, so changes made by callers affect this application's list.
        return liveMessage;
    }

    public void addLiveMessages(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {

            // Old entries are trimmed only when the map already holds more than 9, down to room
            // for the new ones within 9; removing lastKey drops the lowest ids.
            if (jsonArray.length() + liveMessage.size() > 9) {
                if (liveMessage.size() > 9) {
                    for (int i = jsonArray.length() + liveMessage.size()
                            - 9; i > 0 && !liveMessage.isEmpty(); i--) {
                        liveMessage.remove(liveMessage.lastKey());
                    }
                }
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Each entry is parsed on its own: a failing entry is printed and skipped
                    // while the rest are still added, and an existing mid is replaced.
                    LiveMessage oneLive = new LiveMessage(
                            jsonArray.getJSONObject(i));
                    liveMessage.put(oneLive.mid, oneLive);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
