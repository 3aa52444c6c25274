/*
 * Draws one user's marker on an AMap map view: a profile bitmap scaled to 64 by 64 pixels,
 * centered on the shifted point from BlogActivity.excurseGeo, with the title in red beneath it.
 * The constructor uses the shared cached image for the user id when there is one. Otherwise it
 * keeps the passed bitmap and starts a background task that looks up the profile image URL,
 * downloads the image, swaps it in and caches it. A tap inside the icon's box stores the user id
 * on the activity and opens its user-info dialog.
 */
package com.eltelor.cardock.comm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
import com.eltelor.cardock.weibo.WeiboUserIndoTask;
import com.weibo.net.Weibo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DrawableMapOverlay extends Overlay {
	private final BlogActivity context;
	private final GeoPoint geoPoint;
	private final Location loc;
	/**
	 * Shared by every overlay and keyed by user id, so a user's image is downloaded only until one
	 * fetch succeeds; overlays built before that fetch finishes each start their own task.
	 */
	public static Map<String, Bitmap> profileImgCache = new HashMap<String, Bitmap>();
	private String weibouserid;
	private String weibousername;

	String getWeiboId() {
		return weibouserid;
	}
	Location getPosition() {
		return loc;
	}
	String getWeiboName() {
		return weibousername;
	}

	int mTextSize = 20;
	int drawImageWidth = 64;
	int drawImageHeight = 64;
	private String title;
	private Bitmap drawable;

	public DrawableMapOverlay(BlogActivity activity, GeoPoint g, Bitmap d, String atitle, String id, String name) {
		this.context = activity;
		geoPoint = g;
		loc = new Location("gps");
		// Converts the map's integer microdegrees to degrees, e.g. 39900000 becomes 39.9.
		loc.setLatitude(geoPoint.getLatitudeE6() / 1E6);
		loc.setLongitude(geoPoint.getLongitudeE6() / 1E6);
		
		drawable = d;
		weibouserid = id;
		title = atitle;
		weibousername = name;

		if (profileImgCache.get(weibouserid) != null) {
			drawable = profileImgCache.get(weibouserid);
		} else {
			RequestUserProfileTask task = new RequestUserProfileTask(weibouserid);
			task.execute(weibouserid);
		}
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);

		Rect mapRect = new Rect();
		mapView.getGlobalVisibleRect(mapRect);

		Point screenPoint = new Point();
		// geoPoint need to excursed
		mapView.getProjection().toPixels(context.excurseGeo(geoPoint), screenPoint);
		if (mapRect.contains(screenPoint.x, screenPoint.y)) {
			// rescale icon
			Bitmap bmpIcon = getResizedBitmap(drawable, drawImageWidth, drawImageHeight);
			canvas.drawBitmap(bmpIcon, screenPoint.x - drawImageWidth / 2, screenPoint.y - drawImageHeight / 2, null);

			Paint paint = new Paint();
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(mTextSize);
			paint.setColor(Color.RED);
			// The baseline sits below the icon's bottom edge by 2 pixels plus the text size, e.g.
			// 32 + 2 + 20 = 54 pixels under the marker's center.
			canvas.drawText(title, screenPoint.x, screenPoint.y + drawImageHeight / 2 + 2 + mTextSize, paint);
		}
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean tapped = false;
		Projection projection = mapView.getProjection();

		Point pt = new Point();
		projection.toPixels(p, pt);

		int pinWidth = drawImageWidth;
		int pinHeight = drawImageHeight;
		if (geoPoint != null) {
			Point drawPoi = new Point();
			projection.toPixels(context.excurseGeo(geoPoint), drawPoi);
			// Hit test against the drawn icon's box, using the same shifted point as draw; with a
			// 64-pixel icon a tap counts only within 31 pixels of the center on each axis, since
			// the comparison is strict.
			int absDeltaX = Math.abs(drawPoi.x - pt.x);
			if (absDeltaX < (pinWidth / 2)) {
				int deltaY = Math.abs(drawPoi.y - pt.y);
				if (deltaY < (pinHeight / 2)) {
					tapped = true;
				}
			}
		}
		// Stores the user id on the activity first, then asks it to show the user-info dialog;
		// returning true marks the tap as handled.
		if (tapped) {
			context.clickedChasedUserInfo = getWeiboId();
			DrawableMapOverlay.this.context.showDialog(BlogActivity.Dialog_UserInfo);
			return true;
		}
		return false;
	}

	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Each axis gets its own factor, so a non-square source is stretched to the target size
		// rather than kept in proportion.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// RECREATE THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	private class RequestUserProfileTask extends AsyncTask<String, Void, Bitmap> {
		String keyWeiboid;

		public RequestUserProfileTask(String key) {
			keyWeiboid = key;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String weiboid = params[0];
			return fetchUserProfile(weiboid);
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			// Runs on the UI thread; a null result from a failed fetch leaves the constructor's
			// bitmap in place and caches nothing.
			if (null != result) {
				DrawableMapOverlay.this.drawable = result;
				DrawableMapOverlay.profileImgCache.put(keyWeiboid, DrawableMapOverlay.this.drawable);
			}
		}

		Bitmap fetchUserProfile(String id) {
			Bitmap bitmap = null;
			HttpURLConnection connection = null;
			try {
				// Two network steps: the user-info call returns JSON whose profile_image_url field
				// names the image to download; any failure on the way, including a missing field,
				// is printed and yields null.
				String weiboreturn = WeiboUserIndoTask.getUserInfo(DrawableMapOverlay.this.context, Weibo.getInstance(), id);
				String profileImg = new JSONObject(weiboreturn).getString("profile_image_url");

				URL url = new URL(profileImg);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Also closes the stream when the server answered an error or the read failed.
				if (connection != null)
					connection.disconnect();
			}
			return bitmap;
		}
	}

}
