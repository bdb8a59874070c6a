package com.zalbevo.powernzb.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id handed back when it is picked, its title and icon.
 */
public class ActionItem {
	int actionId_;
	String title_;
	Drawable icon_;

	/**
	 * Stores the values as given, without checking them.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		actionId_ = actionId;
		title_ = title;
		icon_ = icon;
	}
}
