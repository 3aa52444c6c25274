/*
 * Stand-in for the sign-in SDK's entry point (com.weibo.net.Weibo), which no package registry
 * serves. Sign-in services are not rebuilt: this stand-in signs nobody in on its own. Unless a
 * caller (a test) has set the account the service would answer with, authorize() reports a
 * cancelled sign-in and getUser() fails; with an account set, authorize() hands back its token,
 * expiry and user id, and getUser() answers that user's record for that token only.
 */
package com.weibo.net;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class Weibo {

	/** Told how a sign-in ended: the values are access_token, expires_in (seconds) and uid. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	private static Weibo instance;

	private Bundle account;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/**
	 * The account the service answers the next sign-ins with (access_token, expires_in, uid,
	 * screen_name, profile_image_url); null, the default, refuses them. Only a test sets it.
	 */
	public synchronized void setAccount(Bundle account) {
		this.account = account;
	}

	public synchronized void authorize(Activity activity, DialogListener listener) {
		if (account == null) {
			listener.onCancel();
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", account.getString("access_token"));
		values.putString("expires_in", account.getString("expires_in"));
		values.putString("uid", account.getString("uid"));
		listener.onComplete(values);
	}

	/** The user's record as JSON: id, screen_name and profile_image_url. */
	public synchronized String getUser(String token, String uid) throws IOException {
		if (account == null || token == null || !token.equals(account.getString("access_token"))
				|| uid == null || !uid.equals(account.getString("uid"))) {
			throw new IOException("sign-in service refused the request");
		}
		try {
			JSONObject user = new JSONObject();
			user.put("id", uid);
			user.put("screen_name", account.getString("screen_name"));
			user.put("profile_image_url", account.getString("profile_image_url"));
			return user.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
