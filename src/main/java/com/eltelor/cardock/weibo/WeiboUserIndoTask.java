package com.eltelor.cardock.weibo;

import android.content.Context;
import android.os.AsyncTask;

import com.eltelor.settingbase.SettingBase;
import com.weibo.net.Weibo;

import org.json.JSONObject;

/**
 * Fetches the signed-in user's record and keeps the user's screen name; on a failed fetch the
 * stored name is left as it was.
 */
public class WeiboUserIndoTask extends AsyncTask<String, Void, String> {

	private final Context mContext;

	public WeiboUserIndoTask(Context context) {
		mContext = context;
	}

	/**
	 * The user's record as JSON (screen_name, profile_image_url), asked with the stored token.
	 */
	public static String getUserInfo(Context context, Weibo weibo, String id) throws Exception {
		// The token is read at call time and is null when signed out.
		String token = AuthDialogListener.getPrefs(context).getString(SettingBase.KEY_WEIBO_Access_Token, null);
		return weibo.getUser(token, id);
	}

	@Override
	protected String doInBackground(String... ids) {
		try {
			// ids[0] is the user id. Any failure, from the network or a missing field, yields
			// null.
			return new JSONObject(getUserInfo(mContext, Weibo.getInstance(), ids[0])).getString("screen_name");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String name) {
		if (name != null) {
			// This runs on the main thread. A null name keeps the stored one.
			AuthDialogListener.getPrefs(mContext).edit().putString(SettingBase.KEY_WEIBOUserName, name).commit();
		}
	}
}
