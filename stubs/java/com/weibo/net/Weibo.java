/*
 * Stand-in for the sign-in SDK's entry point (com.weibo.net.Weibo), which no package registry
 * serves. Sign-in services are not rebuilt: authorize() shows a small dialog that asks for a user
 * name. OK with a name signs that name in: the listener gets a new token, an expiry in seconds and
 * a user id made from the name. Cancel, or OK with an empty name, reports a cancelled sign-in.
 * getUser() answers the signed-in account's record (its id and the typed name as screen name) for
 * that account's token and id only, and refuses any other.
 */
package com.weibo.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

public class Weibo {

	/** Told how a sign-in ended: the values are access_token, expires_in (seconds) and uid. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	/** How long a sign-in lasts, in seconds. */
	private static final long EXPIRES_IN = 24 * 60 * 60;

	private static Weibo instance;

	/** The signed-in account: access_token, uid and screen_name; null before any sign-in. */
	private Bundle account;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public void authorize(Activity activity, final DialogListener listener) {
		final EditText name = new EditText(activity);
		name.setSingleLine();
		name.setHint("User name");
		new AlertDialog.Builder(activity).setTitle("Sign in").setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String typed = name.getText().toString().trim();
						if (typed.length() == 0) {
							listener.onCancel();
						} else {
							listener.onComplete(signIn(typed));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				}).show();
	}

	/** Signs the name in, in place of any earlier account, and returns what the listener is told. */
	private synchronized Bundle signIn(String name) {
		account = new Bundle();
		account.putString("access_token", UUID.randomUUID().toString());
		account.putString("uid", Long.toString(name.hashCode() & 0xffffffffL));
		account.putString("screen_name", name);
		Bundle values = new Bundle();
		values.putString("access_token", account.getString("access_token"));
		values.putString("expires_in", Long.toString(EXPIRES_IN));
		values.putString("uid", account.getString("uid"));
		return values;
	}

	/** The user's record as JSON: id and screen_name. */
	public synchronized String getUser(String token, String uid) throws IOException {
		if (account == null || token == null || !token.equals(account.getString("access_token"))
				|| uid == null || !uid.equals(account.getString("uid"))) {
			throw new IOException("sign-in service refused the request");
		}
		try {
			JSONObject user = new JSONObject();
			user.put("id", uid);
			user.put("screen_name", account.getString("screen_name"));
			return user.toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
