package com.zalbevo.powernzb;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The about text, shown from the Home menu.
 */
public class AboutDialog {
	/**
	 * A null listener on OK means the button only closes the dialog.
	 */
	public static void show(Activity act) {
		new AlertDialog.Builder(act)
			.setTitle(R.string.about_title)
			.setMessage(R.string.about_text)
			.setPositiveButton(R.string.settings_ok, null)
			.show();
	}
}
