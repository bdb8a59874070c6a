/*
 * Shows the results of a Newznab search as a list and lets the user open a report for each hit.
 * search() records the query and category, clears the list and starts a SearchThread, which fills
 * a fresh list through APIUtils.search on a background thread. On the UI thread it then swaps that
 * list into searchItems and sorts it by the saved preference. The adapter draws its rows straight
 * from searchItems, so every list swap or sort only needs a notifyDataSetChanged. Tapping a row
 * opens a dialog whose download button passes the item's URL and title to the top view's saveNZB_.
 */
package com.zalbevo.powernzb.ActivitySearch.Newznab;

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
import com.zalbevo.powernzb.NewznabAPI.APIUtils;
import com.zalbevo.powernzb.NewznabAPI.NewznabReportItem;
import com.zalbevo.powernzb.NewznabAPI.NewznabServer;
import com.zalbevo.powernzb.NewznabAPI.NewznabSubCategory;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.common.ParSourceFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewznabSearchListView {

	final String LOG = "NewzbinSearchListView";

	ListView listView_;
	Context ctx_;
	View view_;
	NewznabServer indexer_;
	ListView list_;
	NewzbinSearchListAdapter listAdapter_;
	TextView infoTextView;
	NewznabTopView top_;
	/**
	 * Backing list for both the row adapter and the click handler, so a position in the list view
	 * indexes it directly; it is replaced, not refilled, when a search completes.
	 */
	ArrayList<NewznabReportItem> searchItems = new ArrayList<NewznabReportItem>();
	NewznabSubCategory currentCategory;
	String currentSearch;
	int totalResults;

	public NewznabSearchListView(Context ctx, NewznabTopView top) {
		ctx_ = ctx;
		top_ = top;
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view_ = inflater.inflate(R.layout.newzbin_search_results_view, null);

		listView_ = (ListView) view_.findViewById(R.id.newznab_search_listview);
		infoTextView = (TextView) view_.findViewById(R.id.newznab_search_info_textview);
		// The adapter gets no list of its own: rows come from searchItems through the overridden
		// getCount and getView.
		listAdapter_ = new NewzbinSearchListAdapter(ctx, 0, null);
		listView_.setAdapter(listAdapter_);

		listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				showReportDialog(searchItems.get(position), 0l);
			}
		});

	}

	public void search(NewznabServer indexer, String search, NewznabSubCategory cat) {

		if (GD.DEBUG)
			Log.d(LOG, "Search = " + search);
		// SearchThread reads currentSearch, currentCategory and indexer_ in onPreExecute and
		// doInBackground, so they must be set before execute.
		currentCategory = cat;
		currentSearch = search;
		indexer_ = indexer;

		SearchThread task = new SearchThread();
		task.execute(search);

		// Clearing after execute is fine: onPostExecute runs later on this same UI thread, so the
		// old results cannot overwrite the new ones. If the search fails, the list stays empty.
		infoTextView.setText("");
		searchItems.clear();
		listView_.setSelection(0);
		listAdapter_.notifyDataSetChanged();
	}

	private void showReportDialog(final NewznabReportItem report, Long id) {
		final Dialog dialog = new Dialog(ctx_);
		dialog.setContentView(R.layout.newznab_report_view);
		dialog.setTitle("Item Report");
		dialog.setCancelable(true);

		// The report fills the dialog's own views, so the download button lookup below must come
		// after setContentView.
		report.populateView(dialog);

		Button dlbutton = (Button) dialog.findViewById(R.id.newzbin_report_download_button);
		dlbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = report.getUrl();
				top_.saveNZB_.go(url, report.getTitle());
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void onResume() {
		updateView();
	}

	public void onPause() {}

	public void updateView() {
		listAdapter_.notifyDataSetChanged();
	}

	private void sortList() {
		// An unknown or empty setting matches no branch, so the list keeps the indexer's order but
		// is still refreshed.
		String type = AppSettings.getStringOption(ctx_, "search_sort", "");
		if (type.contentEquals("date_new")) {
			Collections.sort(searchItems, new Comparator<NewznabReportItem>() {
				public int compare(NewznabReportItem s1, NewznabReportItem s2) {
					// Arguments are reversed for newest first, e.g. pubDates 100 and 200 give
					// Long.compare(200, 100) = 1, so the item dated 200 comes first.
					return Long.compare(s2.getPubDate(), s1.getPubDate());
				}
			});
		}
		else if (type.contentEquals("date_old")) {
			Collections.sort(searchItems, new Comparator<NewznabReportItem>() {
				public int compare(NewznabReportItem s1, NewznabReportItem s2) {
					return Long.compare(s1.getPubDate(), s2.getPubDate());
				}
			});
		}
		else if (type.contentEquals("size_large")) {
			Collections.sort(searchItems, new Comparator<NewznabReportItem>() {
				public int compare(NewznabReportItem s1, NewznabReportItem s2) {
					// Sizes are compared in whole KiB, e.g. 2048 and 3000 bytes both become 2 and
					// compare equal, so the stable sort keeps their order.
					return (int) (s2.getSize() / 1024 - s1.getSize() / 1024);
				}
			});
		}
		else if (type.contentEquals("size_small")) {
			Collections.sort(searchItems, new Comparator<NewznabReportItem>() {
				public int compare(NewznabReportItem s1, NewznabReportItem s2) {
					return (int) (s1.getSize() / 1024 - s2.getSize() / 1024);
				}
			});
		}
		listAdapter_.notifyDataSetChanged();
	}

	/**
	 * Each sort item saves the choice before re-sorting, so later searches use it too; unknown ids
	 * return false so the host can handle them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_sort_date_new:
				if (GD.DEBUG)
					Log.d(LOG, "menu_sort_date_new");
				AppSettings.setStringOption(ctx_, "search_sort", "date_new");
				break;
			case R.id.menu_sort_date_old:
				if (GD.DEBUG)
					Log.d(LOG, "menu_sort_date_old");
				AppSettings.setStringOption(ctx_, "search_sort", "date_old");
				break;
			case R.id.menu_sort_size_large:
				if (GD.DEBUG)
					Log.d(LOG, "menu_sort_size_large");
				AppSettings.setStringOption(ctx_, "search_sort", "size_large");
				break;
			case R.id.menu_sort_size_small:
				if (GD.DEBUG)
					Log.d(LOG, "menu_sort_size_small");
				AppSettings.setStringOption(ctx_, "search_sort", "size_small");
				break;
			default:
				return false;
		}
		sortList();
		return true;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.indexer_search_result_menu, menu);
	}

	private class NewzbinSearchListAdapter extends ArrayAdapter<ParSourceFile> {

		public NewzbinSearchListAdapter(Context context, int textViewResourceId, List<ParSourceFile> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are recycled, so both text views are set on every call and no state is left
			// over from a previous item.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.newzbin_search_list_row, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.newzbin_search_title_text);
			tv.setText(searchItems.get(position).getTitle());
			tv = (TextView) v.findViewById(R.id.newzbin_search_info_text);
			tv.setText(GD.humanReadableByteCount(searchItems.get(position).getSize(), true) + " | "
					+ searchItems.get(position).getCategory());

			return v;
		}

		public int getCount() {
			return (searchItems == null) ? 0 : searchItems.size();
		}
	}

	private class SearchThread extends AsyncTask<String, Integer, Long> {
		private ProgressDialog progressBar;
		String errorstring;
		boolean error = false;
		ArrayList<NewznabReportItem> newItems = new ArrayList<NewznabReportItem>();

		protected void onPreExecute() {
			// An empty query means the category is being browsed rather than searched, which only
			// changes the progress message.
			if (currentSearch.contentEquals(""))
				progressBar = ProgressDialog.show(ctx_, "Please wait...", "Browsing: " + currentCategory.name);
			else
				progressBar = ProgressDialog.show(ctx_, "Please wait...", "Searching: \"" + currentSearch
						+ "\" in " + currentCategory.name);
		}

		protected Long doInBackground(String... search) {

			// get items
			errorstring = APIUtils.search(indexer_, search[0], currentCategory.id, newItems);
			// APIUtils.search signals failure by returning an error message; null means newItems
			// holds the results.
			if (errorstring != null) {
				error = true;
			}

			return 0L;
		}

		protected void onProgressUpdate(Integer... progress) {}

		protected void onPostExecute(Long result) {
			progressBar.dismiss();
			if (error) {
				Toast.makeText(ctx_, "Error Searching: " + errorstring, Toast.LENGTH_LONG).show();
				infoTextView.setText("Error searching");
			}
			else {
				// Shows the hit count, e.g. "(25)" for 25 results.
				infoTextView.setText("(" + newItems.size() + ")");
				// The list is swapped rather than copied into, so sorting acts on the new list.
				searchItems = newItems;
				sortList();
			}
		}
	}

}
