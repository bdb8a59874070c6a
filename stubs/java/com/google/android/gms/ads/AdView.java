// Stand-in for the AdMob AdView (com.google.android.gms.ads): a plain placeholder band where the
// ad would be. It loads nothing; a request only shows the band's text, and not while paused.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	AdRequest request_;
	boolean paused_ = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFDDDDDD);
		setTextColor(0xFF555555);
		setGravity(Gravity.CENTER);
	}

	public void loadAd(AdRequest request) {
		request_ = request;
		if (!paused_) setText("Ad space");
	}

	public void pause() {
		paused_ = true;
	}

	public void resume() {
		paused_ = false;
		if (request_ != null) setText("Ad space");
	}
}
