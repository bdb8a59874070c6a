package com.zalbevo.powernzb;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The help text, shown from the Home screen's help button.
 */
public class HelpDialog {
	/**
	 * OK has no listener, so tapping it only closes the dialog.
	 */
	public static void show(Activity act) {
		new AlertDialog.Builder(act)
			.setTitle(R.string.help_title)
			.setMessage(R.string.help_text)
			.setPositiveButton(R.string.settings_ok, null)
			.show();
	}
}
