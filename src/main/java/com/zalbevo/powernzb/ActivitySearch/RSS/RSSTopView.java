/*
 * Shows the RSS part of the search tab as three pages in one flipper: the channel list, one
 * channel's messages and a single message. The channel list calls selectRSSChannel and the feed
 * list calls selectRSSMessage; each loads the next page before flipping to it. Back steps down one
 * page at a time until the channel list, where control returns to the hosting fragment. Life cycle
 * calls reach all three pages, while menu calls reach only the channel list.
 */
package com.zalbevo.powernzb.ActivitySearch.RSS;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.ActivitySearch.OpenNZBInterface;
import com.zalbevo.powernzb.ActivitySearch.ViewInputInterface;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.RSS.FeedMessage;
import com.zalbevo.powernzb.RSS.RSSChannel;
import com.zalbevo.powernzb.utils.SafeViewFlipper;

/**
 * Hosts the channel list, a channel's message list and one message in a flipper. The back key
 * steps back one page; menus come from the channel list only.
 */
public class RSSTopView implements ViewInputInterface {
	final String LOG = "RSSTopView";

	public View view_;
	private SafeViewFlipper viewFlipper;
	OpenNZBInterface top_;

	RSSChannelListView channelView;
	RSSFeedListView feedView;
	RSSMessageView messageView;

	/** Flipper child indexes, in the order the views are added. */
	final int CHANNEL_VIEW = 0;
	final int FEED_VIEW = 1;
	final int MESSAGE_VIEW = 2;

	public RSSTopView(Context ctx, OpenNZBInterface top) {
		top_ = top;
		viewFlipper = new SafeViewFlipper(ctx);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(ctx, R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(ctx, R.anim.fade_out));

		// Views must be added in the order of the index constants, because the displayed child is
		// compared with those constants.
		channelView = new RSSChannelListView(ctx, this);
		viewFlipper.addView(channelView.view_);

		feedView = new RSSFeedListView(ctx, this);
		viewFlipper.addView(feedView.view_);

		// The message view is given the hosting fragment rather than this object.
		messageView = new RSSMessageView(ctx, top);
		viewFlipper.addView(messageView.view_);

		view_ = viewFlipper;
	}

	public void selectRSSChannel(RSSChannel chan) {
		feedView.loadRSSChannel(chan);
		// The page is loaded before it is shown, and the menu is rebuilt because it depends on
		// which page is displayed.
		viewFlipper.setDisplayedChild(FEED_VIEW);
		top_.invalidateMenu();
	}

	public void selectRSSMessage(FeedMessage message) {
		messageView.loadRSSMessage(message);
		viewFlipper.setDisplayedChild(MESSAGE_VIEW);
		top_.invalidateMenu();
	}

	/* ViewInputInterface */

	@Override
	public void onResume() {
		channelView.onResume();
		feedView.onResume();
		messageView.onResume();
	}

	@Override
	public void onPause() {
		channelView.onPause();
		feedView.onPause();
		messageView.onPause();
	}

	@Override
	public void onBackPressed() {
		// From the message page (2), back shows the feed page (1); on the channel page (0), the
		// fragment returns to its list instead.
		if (viewFlipper.getDisplayedChild() > CHANNEL_VIEW) {
			viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild() - 1);
			top_.invalidateMenu();
		} else {
			top_.goBack();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (viewFlipper.getDisplayedChild() == CHANNEL_VIEW) {
			return channelView.onOptionsItemSelected(item);
		}
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (viewFlipper.getDisplayedChild() == CHANNEL_VIEW) {
			channelView.onCreateOptionsMenu(menu, inflater);
		}
	}
}
