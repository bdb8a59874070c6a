package com.zalbevo.powernzb.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ViewFlipper;

import com.zalbevo.powernzb.GD;

/**
 * A ViewFlipper that survives being detached: older platforms throw IllegalArgumentException from
 * onDetachedFromWindow when its receiver is already gone; flipping is then stopped by hand.
 */
public class SafeViewFlipper extends ViewFlipper {
	static final String LOG = "SafeViewFlipper";

	public SafeViewFlipper(Context context) {
		super(context);
	}

	public SafeViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			if (GD.DEBUG) Log.d(LOG, "onDetachedFromWindow: " + e.toString());
			// The platform's teardown did not finish, so the automatic flipping is stopped here
			// instead.
			stopFlipping();
		}
	}
}
