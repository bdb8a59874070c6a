/*
 * Runs an nzbx search in the background and lists the results, sorted by an order kept in app
 * settings. search records the query, starts SearchThread and clears the list. The task fills its
 * own list off the UI thread, then in onPostExecute copies it into searchItems and sorts it. The
 * adapter and the row click handler both read searchItems, so row positions map straight to
 * results. Tapping a row hands that result's NZB to the top view's saveNZB_, and choosing a sort
 * item stores the order and re-sorts at once.
 */
package com.zalbevo.powernzb.ActivitySearch.nzbx;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NewznabAPI.NewznabReportItem;
import com.zalbevo.powernzb.NewznabAPI.NewznabServer;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.common.ParSourceFile;
import com.zalbevo.powernzb.nzbxAPI.APIUtils;
import com.zalbevo.powernzb.nzbxAPI.NzbXSearchResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NzbxSearchListView {
	final String LOG = "NzbxSearchListView";
	
	NzbxTopView top_;
	String currentSearch;
	Context ctx_;
	View view_;
	ListView listView_;
	TextView infoTextView;
	int totalResults;
	NewzbinSearchListAdapter listAdapter_;
	/**
	 * Shared result list; it is changed only on the UI thread, by search, sortList and
	 * onPostExecute.
	 */
	ArrayList<NzbXSearchResult> searchItems = new ArrayList<NzbXSearchResult>();
	
	ListView list_;
	NewznabServer indexer_;
	
	public NzbxSearchListView(Context ctx, NzbxTopView top) {
		ctx_ = ctx;
		top_ = top;

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view_ = inflater.inflate(R.layout.newzbin_search_results_view, null);

		listView_ = (ListView) view_.findViewById(R.id.newznab_search_listview);
		infoTextView = (TextView) view_.findViewById(R.id.newznab_search_info_textview); 
		// No backing list is passed; getCount and getView read searchItems instead.
		listAdapter_ = new NewzbinSearchListAdapter(ctx, 0, null);
		listView_.setAdapter(listAdapter_);
		listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				 // Position indexes searchItems, the same list and order the rows are drawn from.
				 top_.saveNZB_.go(searchItems.get(position).getNzb());
			
			}
		});

	}

	public void search(String search) {
		if(GD.DEBUG){
			Log.d(LOG,"Search = "+search);
		}
		// Must be set before execute: onPreExecute, which runs inside execute, shows it in the
		// dialog, and doInBackground reads this field rather than its argument.
		currentSearch = search;
		new SearchThread().execute(search);
		infoTextView.setText("");
		// The old results go at once; on error the list stays empty and only the info text reports
		// the failure.
		searchItems.clear();
		listView_.setSelection(0);
		listAdapter_.notifyDataSetChanged();
	}

	/**
	 * Opens a cancellable dialog that the report fills in; its download button passes the report's
	 * URL and title to saveNZB_ and then closes the dialog.
	 */
	private void showReportDialog(final NewznabReportItem report, Long id) {
		// custom dialog
		final Dialog dialog = new Dialog(ctx_);
		dialog.setContentView(R.layout.newznab_report_view);
		dialog.setTitle("Item Report");
		dialog.setCancelable(true);

		report.populateView(dialog);

		Button dlbutton = (Button) dialog.findViewById(R.id.newzbin_report_download_button);
		// if button is clicked, download the report and close the dialog
		dlbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				top_.saveNZB_.go(report.getUrl(),report.getTitle());
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	public void onResume() {
		updateView();
	}

	public void onPause() {

	}

	public void updateView() {
		listAdapter_.notifyDataSetChanged();
	}
	
	private void sortList() {

		// An empty or unknown setting matches no branch, so the list keeps the order the search
		// returned, though it is still refreshed.
		final String type = AppSettings.getStringOption(ctx_,
				"search_sort", "");

		if (type.contentEquals("date_new")) {
			Collections.sort(searchItems, new Comparator<NzbXSearchResult>() {
				@Override
				public int compare(NzbXSearchResult s1, NzbXSearchResult s2) {
					// Newest first: a larger postdate sorts earlier, e.g. s1 at 100 and s2 at 200
					// gives 100, placing s2 before s1.
					return (int) (s2.getPostdate()- s1.getPostdate());
				}
			});

		} else if (type.contentEquals("date_old")) {
			Collections.sort(searchItems, new Comparator<NzbXSearchResult>() {
				@Override
				public int compare(NzbXSearchResult s1, NzbXSearchResult s2) {
					return (int) (s1.getPostdate()- s2.getPostdate());
				}
			});
		}else if (type.contentEquals("size_large")) {
			Collections.sort(searchItems, new Comparator<NzbXSearchResult>() {
				@Override
				public int compare(NzbXSearchResult s1, NzbXSearchResult s2) {
					// Sizes are compared in whole KiB, so items within the same KiB tie: 2048 and
					// 3000 bytes both give 2 and compare equal, and Collections.sort, being
					// stable, keeps their prior order.
					return (int) ((s2.getSize() / 1024) - (s1.getSize() / 1024));
				}

			});
		}else if (type.contentEquals("size_small")) {
			Collections.sort(searchItems, new Comparator<NzbXSearchResult>() {
				@Override
				public int compare(NzbXSearchResult s1, NzbXSearchResult s2) {
					return (int) ((s1.getSize() / 1024) - (s2.getSize() / 1024));
				}

			});
		}

		listAdapter_.notifyDataSetChanged();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sort_date_new:
			if(GD.DEBUG){Log.d(LOG,"menu_sort_date_new");}
			// The choice persists in settings, so the results of later searches are sorted the
			// same way in onPostExecute.
			AppSettings.setStringOption(ctx_, "search_sort", "date_new");
			break;
		case R.id.menu_sort_date_old:
			if(GD.DEBUG){Log.d(LOG,"menu_sort_date_old");}
			AppSettings.setStringOption(ctx_, "search_sort", "date_old");
			break;
		case R.id.menu_sort_size_large:
			if(GD.DEBUG){Log.d(LOG,"menu_sort_size_large");}
			AppSettings.setStringOption(ctx_, "search_sort", "size_large");
			break;
		case R.id.menu_sort_size_small:
			if(GD.DEBUG){Log.d(LOG,"menu_sort_size_small");}
			AppSettings.setStringOption(ctx_, "search_sort", "size_small");
			break;
		default:
			// Other ids return false so another menu handler can take the item.
			return false;
		}
		sortList();
		return true;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.indexer_search_result_menu, menu);
	}

	private class NewzbinSearchListAdapter extends ArrayAdapter<ParSourceFile> {
		public NewzbinSearchListAdapter(Context context, int textViewResourceId,
				List<ParSourceFile> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
		

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) ctx_
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = inflater.inflate(R.layout.nzbx_search_list_row, null);
							
			}
			 
			NzbXSearchResult r = searchItems.get(position);

			TextView tv;

			tv = (TextView) v.findViewById(R.id.title_textview);
			tv.setText(r.getName());
			
			tv = (TextView) v.findViewById(R.id.downloads_textview);
			 tv.setText(r.getDownloads());
			 
			 tv = (TextView) v.findViewById(R.id.thumbs_up_textview);
			 tv.setText(r.getVotes().getUpvotes().toString());
			 tv = (TextView) v.findViewById(R.id.thumbs_down_textview);
			 tv.setText(r.getVotes().getDownvotes().toString());
			 
			 tv = (TextView) v.findViewById(R.id.info_textview);
			 String t;
			 DateFormat df = android.text.format.DateFormat.getDateFormat(ctx_);
			 // postdate is scaled by 1000 into the milliseconds that format expects: 1 becomes
			 // 1000.
			 long date = r.getPostdate() * 1000l;
			 long size = r.getSize(); 
			 	// Row info reads as the size, a vertical bar, then the post date in the device's
			 	// date format.
			 	t = GD.humanReadableByteCount(size, true)+
			 			" | "+df.format(date);
			 	
			 	tv.setText(t);

			return v;
		}

		@Override
		public int getCount() {
			return (searchItems == null ? 0 : searchItems.size());
		}
	}

	
	private class SearchThread extends AsyncTask<String, Integer, Long> {

		private ProgressDialog progressBar;

		boolean error = false;
		String errorstring;
		/**
		 * Filled on the background thread and copied into searchItems only on the UI thread, so
		 * searchItems is not touched while the search runs.
		 */
		List<NzbXSearchResult> results = new ArrayList<NzbXSearchResult>();
		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(ctx_,	"Please wait...", "Searching: \""+currentSearch+"\"");
		}

		// AsynchTask - do work on a background (non-UI) thread
		@Override
		protected Long doInBackground(String... search) {
		
			
			// A non-null return is the error message; null means the search succeeded and results
			// holds the items.
			errorstring = APIUtils.getSearch(currentSearch,results);
			
			if(errorstring != null){
				error = true;	
			}
			
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		@Override // also executed on UI thread
		protected void onPostExecute(Long result) {
				progressBar.dismiss(); // Dismiss the progress dialog

			if (error) {
				Toast.makeText(ctx_,
						"Error Searching: " + errorstring, Toast.LENGTH_LONG).show();
				infoTextView.setText("Error searching");
			} else {
				
				searchItems.clear();
				// Copying into the existing list keeps the same object the adapter and click
				// handler read.
				searchItems.addAll(results);
					
				infoTextView.setText("("+searchItems.size()+")");
				// sortList also notifies the adapter, so no separate refresh is needed here.
				sortList();
			}	
		}
	}
}
