package com.eltelor.cardock.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.eltelor.cardock.R;
import com.eltelor.settingbase.SettingBase;
import com.weibo.net.Weibo;

/**
 * Weibo sign-in: a completed sign-in keeps the token, its expiry time, the user id and, once
 * fetched, the user name under the SettingBase keys the rest of the app reads.
 */
public class AuthDialogListener implements Weibo.DialogListener {

	private final Activity mActivity;

	public AuthDialogListener(Activity activity) {
		mActivity = activity;
	}

	/**
	 * All sign-in state lives in the one SettingBase preferences file.
	 */
	static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(SettingBase.class.getName(), Context.MODE_PRIVATE);
	}

	/**
	 * Signed in means a token is kept and its expiry time (milliseconds) has not passed.
	 */
	public static boolean isLogined(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String token = prefs.getString(SettingBase.KEY_WEIBO_Access_Token, null);
		// The expiry is an absolute wall-clock time. A missing one reads as 0, which counts as
		// signed out.
		return token != null && prefs.getLong(SettingBase.KEY_WEIBO_Expires_In, 0) > System.currentTimeMillis();
	}

	public static void weiboLogin(Activity activity) {
		Weibo.getInstance().authorize(activity, new AuthDialogListener(activity));
	}

	public static void weiboLogout(Activity activity) {
		// Removing all four keys signs out and drops the name of the previous user.
		SharedPreferences.Editor editor = getPrefs(activity).edit();
		editor.remove(SettingBase.KEY_WEIBO_Access_Token);
		editor.remove(SettingBase.KEY_WEIBO_Expires_In);
		editor.remove(SettingBase.KEY_WEIBOUserID);
		editor.remove(SettingBase.KEY_WEIBOUserName);
		editor.commit();
	}

	/**
	 * expires_in is in seconds from now; a missing or unreadable value counts as already expired.
	 */
	@Override
	public void onComplete(Bundle values) {
		// Long.parseLong(null) also throws NumberFormatException, so a missing value leaves 0.
		long expiresIn = 0;
		try {
			expiresIn = Long.parseLong(values.getString("expires_in"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String uid = values.getString("uid");
		SharedPreferences.Editor editor = getPrefs(mActivity).edit();
		editor.putString(SettingBase.KEY_WEIBO_Access_Token, values.getString("access_token"));
		// 86400 s gives now + 86400000 ms. With 0 the token is stored already expired.
		editor.putLong(SettingBase.KEY_WEIBO_Expires_In, System.currentTimeMillis() + expiresIn * 1000);
		editor.putString(SettingBase.KEY_WEIBOUserID, uid);
		editor.commit();
		Toast.makeText(mActivity, R.string.utils_setting_wb_auth_suc, Toast.LENGTH_SHORT).show();
		// The name is fetched after the commit, so the task reads the new token. The application
		// context outlives this activity.
		new WeiboUserIndoTask(mActivity.getApplicationContext()).execute(uid);
	}

	@Override
	public void onCancel() {
		Toast.makeText(mActivity, R.string.utils_setting_wb_auto_cacel, Toast.LENGTH_SHORT).show();
	}
}
