package com.eltelor.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

/**
 * Small helpers shared by the app: device description, stream reading, random ids, and
 * starting other apps.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * 62 characters, each equally likely with nextInt(62).
     */
    private static final String RANDOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator serves all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Describes the device and its system, and logs it.
     */
    public static String OSInfo() {
        // Also written to the log on every call.
        String info = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL + ", " + Build.DISPLAY;
        Log.i(TAG, info);
        return info;
    }

    /**
     * A short system description for the server: Android version and device model.
     */
    public static String getShortOSIntro() {
        return "Android " + Build.VERSION.RELEASE + " " + Build.MODEL;
    }

    /**
     * Reads the whole stream as UTF-8 text; each line ends with a newline. The stream is left
     * open for the caller to close.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Line ends are normalised and a final newline is always added: "a\r\nb" becomes
                // "a\nb\n". After a read error, the text read so far is returned.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Letters and digits, chosen at random, of the given length.
     */
    public static String getRandomString(int length) {
        // Length 0 gives an empty string; a negative length throws from the StringBuilder
        // constructor.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * True when some installed activity can handle the intent.
     */
    public static boolean isCallable(PackageManager packageManager, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        return !packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Opens the market page of the package, where the user can install it.
     */
    public static void installAppFromMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK lets a context that is not an activity start this.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No market app to install " + packageName, e);
        }
    }
}
