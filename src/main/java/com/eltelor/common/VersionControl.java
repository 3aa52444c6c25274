package com.eltelor.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds earlier releases of the car dock that were installed under another package name, and
 * offers to uninstall them.
 */
public class VersionControl {

    /**
     * Package names of earlier releases.
     */
    static final String[] OLD_PACKAGES = {"com.eltelor"};

    /**
     * The old packages that are still installed.
     */
    static List<String> getInstalledOldPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> installed = new ArrayList<String>();
        for (String packageName : OLD_PACKAGES) {
            // The running package is skipped, so the app never offers to uninstall itself.
            if (packageName.equals(context.getPackageName())) {
                continue;
            }
            try {
                // This throws NameNotFoundException when the package is not installed.
                pm.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return installed;
    }

    /**
     * True when an earlier release is still installed.
     */
    public static boolean checkPreviousVersion(Context context) {
        return !getInstalledOldPackages(context).isEmpty();
    }

    /**
     * Asks the system to uninstall each earlier release that is still installed.
     */
    public static void removeAllOldPackages(Context context) {
        for (String packageName : getInstalledOldPackages(context)) {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // One uninstall prompt per package, each for the user to confirm. NEW_TASK is for
            // contexts that are not activities.
            context.startActivity(intent);
        }
    }
}
