/*
 * Turns one JSON message object into a record of fields, with a nested User built from its "user"
 * object. Missing string keys come through optString as empty strings. A missing or non-object
 * "user" throws out of the constructor. The created_at text is cleaned up and parsed into
 * create_at_date, which stays null if parsing fails.
 */
package com.eltelor.cardock.info;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveMessage {

	/**
	 * Values to compare against mType, which is read from the "mtype" key.
	 */
	public static final String MTypeTraffic = "0";
	public static final String MTypeWeather = "1";

	/**
	 * Not final because the constructor rewrites it while normalising the date text; after
	 * construction it holds the cleaned text.
	 */
	public String created_at;
	public final String id;
	public final String mid;
	public final String mType;
	public final String text;
	public final String source;
	public final String thumbnail_pic;
	public final String bmiddle_pic;
	public final String original_pic;
	public final String geo;
	public final User user;

	/**
	 * Stays null when created_at could not be parsed.
	 */
	public Date create_at_date = null;

	/**
	 * Starts false and is not set anywhere in this class.
	 */
	public boolean played = false;

	/**
	 * Throws for a null object and for one whose values array comes out empty, so a message always
	 * carries at least one field.
	 */
	public LiveMessage(JSONObject json_message) throws Exception {
		if (json_message == null)
			throw new Exception("Empty Json");
		JSONArray names = json_message.names();
		JSONArray values = json_message.toJSONArray(names);
		if (values.length() == 0)
			throw new Exception("Empty Json array");
		created_at = json_message.optString("created_at");
		SimpleDateFormat formater = new SimpleDateFormat(
				"EEE MMM d HH:mm:ss zzzz yyyy", Locale.ENGLISH);
		try {
			created_at = created_at.trim();
			// Collapses runs of spaces so they match the pattern's single spaces. It then prefixes
			// a bare 0800 offset with the plus sign the zone field needs, so "17:46:55  0800"
			// becomes "17:46:55 +0800".
			created_at = created_at.replaceAll(" +", " ");
			created_at = created_at.replaceAll(" 0800", " +0800");
			create_at_date = formater.parse(created_at);
		} catch (Exception e) {
			e.printStackTrace();
			create_at_date = null;
		}
		id = json_message.optString("id");
		mid = json_message.optString("mid");
		mType = json_message.optString("mtype");
		text = json_message.optString("text");
		source = json_message.optString("source");
		thumbnail_pic = json_message.optString("thumbnail_pic");
		bmiddle_pic = json_message.optString("bmiddle_pic");
		original_pic = json_message.optString("original_pic");
		geo = json_message.optString("geo");

		// get throws when "user" is absent, and the cast throws when it is not an object, so every
		// built message has a user.
		JSONObject json_user = (JSONObject) json_message.get("user");

		user = new User(json_user.optString("id"),
				json_user.optString("screen_name"),
				json_user.optString("name"), json_user.optString("province"),
				json_user.optString("city"), json_user.optString("location"),
				json_user.optString("profile_image_url"),
				json_user.optString("profile_url"),
				json_user.optString("domain"), json_user.optString("gender"),
				json_user.optString("created_at"),
				json_user.optBoolean("verified"),
				json_user.optString("verified_type"),
				json_user.optString("avatar_large"),
				json_user.optString("lang"));
	}

	/**
	 * Inner, non-static class, so each User belongs to an enclosing LiveMessage. Its fields are
	 * copied from the "user" object, and a missing "verified" reads as false.
	 */
	public class User {

		public final String id;
		public final String screen_name;
		public final String name;
		public final String province;
		public final String city;
		public final String location;
		public final String profile_image_url;
		public final String profile_url;
		public final String domain;
		public final String gender;
		public final String created_at;
		public final boolean verified;
		public final String verified_type;
		public final String avatar_large;
		public final String lang;

		public User(String id, String screen_name, String name,
				String province, String city, String location,
				String profile_image_url, String profile_url, String domain,
				String gender, String created_at, boolean verified,
				String verified_type, String avatar_large, String lang) {
			this.id = id;
			this.screen_name = screen_name;
			this.name = name;
			this.province = province;
			this.city = city;
			this.location = location;
			this.profile_image_url = profile_image_url;
			this.profile_url = profile_url;
			this.domain = domain;
			this.gender = gender;
			this.created_at = created_at;
			this.verified = verified;
			this.verified_type = verified_type;
			this.avatar_large = avatar_large;
			this.lang = lang;
		}
	}

}
