/*
 * Builds the Newznab search form: an indexer label, an expandable category list, a query box and a
 * search history. chooseIndexer resets the selection to ALL and loads the indexer's categories,
 * either from a cache keyed by the host's hash code or online through GetCapsTask. A synthetic ALL
 * entry with an empty id is put at position 0 after each load, so list positions map directly onto
 * indexerCaps.categories. Group and child clicks overwrite the single selectedCategory object. A
 * search records the query in a history file of recent entries, then hands indexer, query and
 * category to the top view.
 */
package com.zalbevo.powernzb.ActivitySearch.Newznab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NewznabAPI.NewznabCaps;
import com.zalbevo.powernzb.NewznabAPI.NewznabCategory;
import com.zalbevo.powernzb.NewznabAPI.NewznabServer;
import com.zalbevo.powernzb.NewznabAPI.NewznabSubCategory;
import com.zalbevo.powernzb.NewznabAPI.Utils;
import com.zalbevo.powernzb.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.holoeverywhere.app.AlertDialog;

public class NewznabSearchView {

	final String LOG = "NewzbinSearchView";
	NewznabServer indexer_;
	Context ctx_;
	NewznabTopView top_;
	View view_;
	EditText searchEditText_;
	TextView indexerNameTextView_;
	TextView selectedCategoryTextView_;
	ExpandableListView categoryListView_;
	MyCustomAdapter categoryListAdapter_;
	NewznabCaps indexerCaps = new NewznabCaps();
	/**
	 * Holds the current choice; its id is empty for ALL and its name is shown in the category text
	 * view.
	 */
	NewznabSubCategory selectedCategory = new NewznabSubCategory();
	ArrayList<String> searchHistory;

	public NewznabSearchView(Context ctx, NewznabTopView top) {
		ctx_ = ctx;
		top_ = top;
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view_ = inflater.inflate(R.layout.newznab_search_view, null);

		loadHistory();

		// grab views and add button listeners/tasks
		indexerNameTextView_ = (TextView) view_.findViewById(R.id.newznab_indexer_textview);
		selectedCategoryTextView_ = (TextView) view_.findViewById(R.id.newznab_current_category_textview);
		categoryListView_ = (ExpandableListView) view_.findViewById(R.id.newznab_category_listview);

		categoryListAdapter_ = new MyCustomAdapter(ctx);
		categoryListView_.setAdapter(categoryListAdapter_);

		categoryListView_.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Group positions index indexerCaps.categories directly, so position 0 selects the
				// inserted ALL entry.
				selectedCategory.name = indexerCaps.categories.get(groupPosition).name;
				selectedCategory.id = indexerCaps.categories.get(groupPosition).id;
				updateSelectedCatText();
				// Returning false lets the list still expand or collapse the group as usual.
				return false;
			}
		});

		categoryListView_.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// Child selections show both levels, e.g. "Movies > HD", but use only the
				// subcategory id.
				selectedCategory.name = indexerCaps.categories.get(groupPosition).name + " > "
						+ indexerCaps.categories.get(groupPosition).subcats.get(childPosition).name;
				selectedCategory.id = indexerCaps.categories.get(groupPosition).subcats.get(childPosition).id;
				updateSelectedCatText();

				return false;
			}
		});

		searchEditText_ = (EditText) view_.findViewById(R.id.newzbin_search_edittext);
		searchEditText_.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action is consumed; other editor actions fall through
				// to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					top_.top_.hideKeyboard();
					search();
					handled = true;
				}
				return handled;
			}
		});

		ImageView search = (ImageView) view_.findViewById(R.id.newzbin_search_image);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});

		ImageView history = (ImageView) view_.findViewById(R.id.newznab_history_image);
		history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The history is copied in order into an array for the dialog, so the clicked
				// index `which` matches the same entry in searchHistory.
				String[] items = new String[searchHistory.size()];
				for (int n = 0; n < searchHistory.size(); n++)
					items[n] = searchHistory.get(n);

				AlertDialog.Builder builder = new AlertDialog.Builder(ctx_, R.style.Holo_Theme_Dialog_Alert);
				builder.setTitle("Search History");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing a history entry only fills the query box; the user still has to
						// start the search.
						searchEditText_.setText(searchHistory.get(which));
					}
				});
				builder.show();
			}
		});
	}

	public void chooseIndexer(NewznabServer indexer) {
		indexer_ = indexer;
		indexerNameTextView_.setText(indexer_.getName());
		selectedCategory.id = "";
		selectedCategory.name = "ALL";
		updateSelectedCatText();

		// The count comes from the previous indexer's categories, read before getCaps replaces
		// them, so no group stays expanded over the new list.
		int count = categoryListAdapter_.getGroupCount();
		for (int position = 1; position <= count; position++)
			categoryListView_.collapseGroup(position - 1);

		// load caps
		getCaps();
	}

	private void updateSelectedCatText() {
		selectedCategoryTextView_.setText(selectedCategory.name);
	}

	private void getCaps() {
		// Cleared first so that a failed load leaves it null and triggers the online fetch below.
		indexerCaps = null;

		// see if saved categories exist..
		try {
			// The cache key is the decimal string of the host's hashCode, so each indexer host has
			// its own saved categories.
			indexerCaps = Utils.loadNewznabCategories(ctx_, Integer.toString(indexer_.getHost().hashCode()));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// if no saved categories then go online to fetch them
		if (indexerCaps == null) {
			// An empty placeholder lets the adapter and the ALL insertion work while the task
			// runs; the task replaces it when done.
			indexerCaps = new NewznabCaps();
			GetCapsTask getCapsTask = new GetCapsTask();
			getCapsTask.execute(0);
		}

		// insert all option
		NewznabCategory allCat = new NewznabCategory();
		allCat.name = "ALL";
		allCat.id = "";
		// ALL goes into the in-memory copy only; onPostExecute saves before it inserts ALL, so a
		// later load adds it again here.
		indexerCaps.categories.add(0, allCat);
		categoryListAdapter_.notifyDataSetChanged();
	}

	private class GetCapsTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog progressBar;
		String error = null;
		NewznabCaps newCaps;

		protected void onPreExecute() {
			progressBar = ProgressDialog.show(ctx_, "Please wait...", "Fetching categories for Indexer");
		}

		protected Integer doInBackground(Integer... params) {
			// fetch caps
			URL url;
			try {
				url = new URL(indexer_.getFullHost() + "?t=caps&apikey=" + indexer_.getApi());
				newCaps = NewznabCaps.parseXML(url, indexer_.isIgnoreCert());
			} catch (MalformedURLException e) {
				error = e.toString();
				e.printStackTrace();
			} catch (Exception e) {
				// Any failure, including a parse error, is turned into a message for onPostExecute
				// instead of ending the task.
				error = e.toString();
				e.printStackTrace();
			}

			return 0;
		}

		protected void onProgressUpdate(Integer... progress) {}

		protected void onPostExecute(Integer result) {
			progressBar.dismiss();
			// On error the current caps stay as they were, either the placeholder or the last good
			// list.
			if (error != null) {
				Toast.makeText(ctx_, "Error finding categories: " + error, Toast.LENGTH_LONG).show();
			}
			else {
				// store new caps
				indexerCaps = newCaps;

				// save if got some
				if (indexerCaps.categories.size() > 2) // safe guard
					Utils.saveNewznabCategories(ctx_, indexerCaps, Integer.toString(indexer_.getHost().hashCode()));

				// insert all option
				NewznabCategory allCat = new NewznabCategory();
				allCat.name = "ALL";
				allCat.id = "";
				indexerCaps.categories.add(0, allCat);
			}

			// Runs in both branches so the list shows either the new categories or the unchanged
			// ones.
			categoryListAdapter_.notifyDataSetChanged();
		}
	}

	private void search() {
		String searchStr = searchEditText_.getText().toString();

		if (GD.DEBUG)
			Log.d(LOG, "search: " + searchStr);

		// A missing API key blocks the search, and an empty query does nothing at all.
		if (indexer_.getApi().contentEquals("")) {
			Toast.makeText(ctx_, "Please set API in settings", Toast.LENGTH_LONG).show();
		}
		else if (searchStr.length() > 0) {
			// add to search history
			for (Iterator<String> iter = searchHistory.iterator(); iter.hasNext();) {
				String s = iter.next();
				if (s.contentEquals(searchStr))
					iter.remove();
			}
			// Trimming comes before the insert, so the list tops out at 51 entries: e.g. 51
			// entries drop to 50, then the new query makes 51.
			while (searchHistory.size() > 50) // keep limited length
				searchHistory.remove(searchHistory.size() - 1);
			searchHistory.add(0, searchStr);
			saveHistory();

			top_.search(indexer_, searchStr, selectedCategory);
		}
	}

	void loadHistory() {
		File cacheDir = AppSettings.getCacheDirFile(ctx_);
		FileInputStream fis = null;
		try {
			// The same file name is used by saveHistory, so both must change together.
			fis = new FileInputStream(new File(cacheDir, "newzbin_search_hist.dat"));
			ObjectInputStream in = new ObjectInputStream(fis);
			searchHistory = (ArrayList<String>) in.readObject();
			if (GD.DEBUG)
				Log.d(LOG, "newxbin search history loaded ok");
			in.close();
		} catch (IOException | ClassNotFoundException e) {
			// Any read or class failure, including a missing file on first run, starts an empty
			// history, so searchHistory is never left null.
			searchHistory = new ArrayList<String>();
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	void saveHistory() {
		File cacheDir = AppSettings.getCacheDirFile(ctx_);
		// The cache directory is created if needed so that the file can be written on first save.
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		// save search history
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(cacheDir, "newzbin_search_hist.dat"));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(searchHistory);
			out.close();
		} catch (IOException e) {
			Toast.makeText(ctx_, "Error saving Search History list: " + e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	public void onResume() {
		updateView();
	}

	public void onPause() {}

	public void updateView() {}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_newzbin_update_cat:
				// Re-fetches the categories even when a cached copy exists; on success the new
				// list is cached and gets its own ALL entry.
				GetCapsTask getCapsTask = new GetCapsTask();
				getCapsTask.execute(0);
				break;
			case R.id.menu_item_newzbin_browse_cat:
				// An empty query makes the results view browse the selected category rather than
				// search it.
				top_.search(indexer_, "", selectedCategory);
				break;
			case R.id.menu_item_newzbin_delete_history:
				searchHistory.clear();
				saveHistory();
				break;
			default:
				return false;
		}

		return true;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.newznab_search_menu, menu);
	}

	public class MyCustomAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater;

		public MyCustomAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			// Every count and row reads the current indexerCaps, so replacing it and calling
			// notifyDataSetChanged is enough to redraw.
			return indexerCaps.categories.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return indexerCaps.categories.get(groupPosition).subcats.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Items are not returned through the adapter; the click listeners read indexerCaps
			// directly by position.
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are list positions, so they stay valid only while the categories do not change.
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.newznab_category_parent_row, parent, false);

			TextView textView = (TextView) convertView.findViewById(R.id.text_view);
			textView.setText(indexerCaps.categories.get(groupPosition).name);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.newznab_category_child_row, parent, false);

			TextView textView = (TextView) convertView.findViewById(R.id.text_view);
			textView.setText(indexerCaps.categories.get(groupPosition).subcats.get(childPosition).name);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
