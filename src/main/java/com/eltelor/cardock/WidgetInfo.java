/*
 * Item record for an app widget. It adds a widget id to the inherited ItemInfo fields and sets its
 * type to the widget code, 4.
 */
package com.eltelor.cardock;

import android.content.ContentValues;

public class WidgetInfo extends ItemInfo {
	/**
	 * Indicates the widget ID of this item in case it is an AppWidget.
	 */
	int appWidget_ID;

	public WidgetInfo() {
		itemType = CarHomeConfiguration.BaseCarHomeColumns.ITEM_TYPE_APPWIDGET;
	}

	public WidgetInfo(WidgetInfo info) {
		super(info);
		appWidget_ID = info.appWidget_ID;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// Runs after the superclass fills its columns, adding the widget id under appWidgetId.
		values.put(CarHomeConfiguration.Favorites.APPWIDGET_ID, appWidget_ID);
	}

	@Override
	public String toString() {
		return super.toString() + "[WidgetInfo], " + "appWidget_ID:" + appWidget_ID;
	}

	@Override
	void unbind() {
		super.unbind();
	}

}
