package com.zalbevo.powernzb.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;

import java.util.ArrayList;

/**
 * A popup of action items (icon and title) shown beside a tapped view. Picking an item tells the
 * listener its position and action id and closes the popup.
 */
public class QuickAction {
	static final String LOG = "QuickAction";

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	ArrayList<ActionItem> actionItems_ = new ArrayList<ActionItem>();
	OnActionItemClickListener itemClickListener_;
	PopupWindow popup_;
	LinearLayout tracks_;
	LayoutInflater inflater_;

	public QuickAction(Context ctx) {
		inflater_ = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater_.inflate(R.layout.quickaction_popup, null);
		tracks_ = (LinearLayout) root.findViewById(R.id.quickaction_tracks);
		// Focusable, so the popup takes key input and Back closes it.
		popup_ = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside the popup close it
		popup_.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup_.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		// The item's index at the time it is added. The click listener captures it, and items are
		// never removed here, so it stays the row's position.
		final int pos = actionItems_.size();
		final int actionId = item.actionId_;
		actionItems_.add(item);

		View v = inflater_.inflate(R.layout.quickaction_item, null);
		((ImageView) v.findViewById(R.id.quickaction_icon)).setImageDrawable(item.icon_);
		((TextView) v.findViewById(R.id.quickaction_title)).setText(item.title_);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (GD.DEBUG) Log.d(LOG, "item " + pos + " action " + actionId);
				// The listener runs before dismiss, so any dismiss listener is called after
				// onItemClick.
				itemClickListener_.onItemClick(QuickAction.this, pos, actionId);
				popup_.dismiss();
			}
		});
		tracks_.addView(v);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener_ = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popup_.setOnDismissListener(listener);
	}

	/** Shows the popup just below the anchor, at its left edge. */
	public void show(View anchor) {
		popup_.showAsDropDown(anchor);
	}
}
