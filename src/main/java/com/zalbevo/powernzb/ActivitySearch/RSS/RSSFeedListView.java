/*
 * Shows the messages of one RSS channel in a list and passes a tapped message to the top view's
 * selectRSSMessage. loadRSSChannel starts a background task that downloads and parses the channel
 * URL. When that task ends on the UI thread, it replaces the shared rssFeed_ field and refreshes
 * the adapter. The adapter and the click handler both read rssFeed_ by position, so a clicked row
 * maps to the message drawn in it.
 */
package com.zalbevo.powernzb.ActivitySearch.RSS;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.RSS.Feed;
import com.zalbevo.powernzb.RSS.FeedMessage;
import com.zalbevo.powernzb.RSS.RSSChannel;
import com.zalbevo.powernzb.RSS.RSSFeedParser;
import com.zalbevo.powernzb.common.ParSourceFile;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class RSSFeedListView {
	final String LOG = "RSSListView";
	
	RSSTopView top_;

	Context ctx_;
	View view_;
	ListView listView_;
	RSSListListAdapter listAdapter_;

	/**
	 * Feed whose messages back both the rows and item clicks; null until a channel is loaded,
	 * which getCount treats as an empty list.
	 */
	Feed rssFeed_;
	ListView list_;
	
	public RSSFeedListView(Context ctx, RSSTopView top) {
		ctx_ = ctx;
		top_ = top;

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view_ = inflater.inflate(R.layout.rss_feed_view, null);

		listView_ = (ListView) view_.findViewById(R.id.rss_feed_view_list_view);
		// No backing list is passed: getCount and getView read rssFeed_ directly, so rows come
		// from the feed rather than from ArrayAdapter's own list.
		listAdapter_ = new RSSListListAdapter(ctx, 0, null);
		listView_.setAdapter(listAdapter_);
		listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position indexes rssFeed_'s message list in the same order getView draws the
				// rows.
				top_.selectRSSMessage(rssFeed_.getMessages().get(position));

			}
		});

	}

	public void loadRSSChannel(RSSChannel chan) {
		// A fresh placeholder feed replaces the previous channel's feed at once, so the old
		// messages do not stay on screen while the download runs.
		rssFeed_ = new Feed("na", "na", "na", "na", "na", "na");
		// execute returns immediately; the lines below refresh the list with the placeholder, and
		// the parsed feed arrives later in onPostExecute.
		new DLFileThread().execute(chan);
		
		listView_.setSelection(0);
		listAdapter_.notifyDataSetChanged();
	}

	public void onResume() {
		updateView();
	}

	public void onPause() {

	}

	public void updateView() {
		listAdapter_.notifyDataSetChanged();
	}

	public boolean onOptionsItemSelected(Activity act, MenuItem item) {
		return false;
	}

	public boolean onPrepareOptionsMenu(Activity act, Menu menu) {
		return false;
	}

	private class RSSListListAdapter extends ArrayAdapter<ParSourceFile> {
		public RSSListListAdapter(Context context, int textViewResourceId,
				List<ParSourceFile> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is filled again as it is; a new row is inflated only when the list
			// has none to give.
			View v = convertView;
		

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) ctx_
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = inflater.inflate(R.layout.rss_feed_view_list_row, null);

			}

			TextView tv;

			tv = (TextView) v.findViewById(R.id.rss_feed_view_title);
			tv.setText(rssFeed_.getMessages().get(position).getTitle());

			tv = (TextView) v.findViewById(R.id.rss_feed_view_preview);
			// The description is parsed as HTML and turned back into plain text, so the preview
			// shows no markup tags.
			tv.setText(Html.fromHtml(rssFeed_.getMessages().get(position).getDescription()).toString());
			
			tv = (TextView) v.findViewById(R.id.rss_feed_view_date);
			tv.setText(rssFeed_.getMessages().get(position).getData());

		

			return v;
		}

		@Override
		public int getCount() {
			return (rssFeed_ == null ? 0 : rssFeed_.getMessages().size());
		}
	}

	/**
	 * Downloads and parses the RSS feed in the background.
	 */
	private class DLFileThread extends AsyncTask<RSSChannel, Integer, Long> {

		private ProgressDialog progressBar;
		String filename = null;

		public DLFileThread() {
		}

		String errorstring;
		boolean error = false;
		Feed feed = null;

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts, and dismissed in onPostExecute
			// whether or not an error occurred.
			progressBar = ProgressDialog.show(ctx_, "Please wait...",
					"Retrieving");
		}

		@Override
		protected Long doInBackground(RSSChannel... chan) {
			RSSFeedParser parser;
			try {
				// A bad URL ends the task here (the feed is opened by readFeed); the returned
				// value is ignored, only error and errorstring are read afterwards.
				parser = new RSSFeedParser(chan[0].getUrl(),false, false);
			} catch (MalformedURLException e1) {
				error = true;
				errorstring = e1.toString();
				return 0L;
			} catch (IOException e1) {
				error = true;
				errorstring = e1.toString();
				return 0L;
			}

			try {
				if(GD.DEBUG){
					Log.d(LOG, "Performing read feed");
				}
				// rssFeed_ is replaced on the UI thread once the task ends, and only when parsing
				// succeeds; on IOException the placeholder feed stays and the error is reported.
				feed = parser.readFeed();
				
			} catch (IOException e) {
				error = true;
				errorstring = e.toString();
			}

			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Long result) {
			progressBar.dismiss();

			// error, errorstring and feed are written on the background thread; AsyncTask makes
			// them visible here on the UI thread.
			if (error) {
				Toast.makeText(ctx_, "Error Retrieving: " + errorstring,
						Toast.LENGTH_LONG).show();
			} else {
				rssFeed_ = feed;
			}
			// The refresh runs in both cases, so after an error the list redraws the placeholder
			// feed.
			listAdapter_.notifyDataSetChanged();
		}
	}
}
