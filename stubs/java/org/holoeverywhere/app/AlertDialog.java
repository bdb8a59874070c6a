// Stand-in for HoloEverywhere's org.holoeverywhere.app.AlertDialog: the android AlertDialog, its
// Builder taking a theme.
package org.holoeverywhere.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder extends android.app.AlertDialog.Builder {

		public Builder(Context context, int theme) {
			super(context, theme);
		}
	}
}
