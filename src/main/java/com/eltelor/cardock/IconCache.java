package com.eltelor.cardock;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.eltelor.cardock.utils.Utilities;

import java.util.HashMap;

/**
 * Activity icons, scaled to the launcher icon size once and kept per component. The loader thread
 * and the UI thread both ask, so access is synchronized.
 */
class IconCache {

    private final Context mContext;
    private final PackageManager mPackageManager;
    private final HashMap<ComponentName, Drawable> mCache = new HashMap<ComponentName, Drawable>();

    IconCache(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    Drawable getIcon(ComponentName component, ResolveInfo resolveInfo) {
        // The lock is held during loading and scaling, so a component is built once, but other
        // lookups wait meanwhile.
        synchronized (mCache) {
            Drawable icon = mCache.get(component);
            if (icon == null) {
                // Only the ResolveInfo of the first request matters; later ones get the cached
                // icon.
                icon = Utilities.createIconThumbnail(resolveInfo.activityInfo.loadIcon(mPackageManager), mContext);
                mCache.put(component, icon);
            }
            return icon;
        }
    }
}
