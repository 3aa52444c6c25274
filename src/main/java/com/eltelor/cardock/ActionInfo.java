/*
 * Holds one launcher action item: a title, an icon drawable, an icon resource id and a token.
 * onAddToDatabase writes these into database values after the base item fields, and unbind
 * releases the drawable's callback.
 */
package com.eltelor.cardock;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;

/**
 * Represents an item in the launcher.
 */
public class ActionInfo extends ItemInfo {

	public CharSequence title;

	/**
	 * The icon drawable
	 */
	private Drawable drawable;

	private int iconResource;

	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public ActionInfo() {
		// The no-argument constructor marks the item as an action type; the package-private one
		// below accepts any item type.
		itemType = CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_ACTION;
	}

	ActionInfo(int type) {
		itemType = type;
	}

	/**
	 * iconResource is not copied, so it stays 0 in the copy and onAddToDatabase writes no
	 * iconResource for it.
	 */
	public ActionInfo(ActionInfo info) {
		super(info);
		title = info.title;
		drawable = info.drawable;
		token = info.token;
	}

	/**
	 * Returns the drawable representing the icon.
	 */
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);

		// Each column is written only when set: a null title or token, or an iconResource of 0 or
		// below, leaves that key out. The token is stored under "intent".
		String titleStr = title != null ? title.toString() : null;
		if (titleStr != null) {
			values.put("title", titleStr);
		}

		if (iconResource > 0) {
			values.put("iconResource", iconResource);
		}

		if(token != null){
			values.put("intent", token);
		}
	}

	public void setDrawable(Drawable d) {
		this.drawable = d;
	}

	@Override
	public String toString() {
		return super.toString() + "[AcitonInfo], title:" + title + " token:" + token;
	}

    @Override
    void unbind() {
        super.unbind();
        if(drawable!=null){
        	// Setting the callback to null stops the drawable from holding a reference to the view
        	// it was drawn in.
        	drawable.setCallback(null);
        }
    }
}
