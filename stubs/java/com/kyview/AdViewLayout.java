/*
 * Stand-in for the ad SDK's banner view (com.kyview.AdViewLayout), which no package registry
 * serves. Ad services are not rebuilt here: this is an empty view that takes the app key and
 * shows nothing, so the screens that place a banner can run.
 */
package com.kyview;

import android.content.Context;
import android.widget.FrameLayout;

public class AdViewLayout extends FrameLayout {

	public AdViewLayout(Context context, String appKey) {
		super(context);
	}
}
