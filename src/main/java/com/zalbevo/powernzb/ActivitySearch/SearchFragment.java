package com.zalbevo.powernzb.ActivitySearch;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.ActivityMain.HomeFragment;
import com.zalbevo.powernzb.ActivitySearch.Newznab.NewznabTopView;
import com.zalbevo.powernzb.ActivitySearch.RSS.RSSTopView;
import com.zalbevo.powernzb.ActivitySearch.nzbx.NzbxTopView;
import com.zalbevo.powernzb.ActivitySearch.webview.BrowserView;
import com.zalbevo.powernzb.ActivitySearch.webview.WebpageData;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.PowerNzbActivity.FragmentTypes;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.TabFragmentInterface;
import com.zalbevo.powernzb.sabAPI.SabUpload;
import com.zalbevo.powernzb.utils.WebviewUtils;

import java.util.ArrayList;

/**
 * The Search tab: a list of Newznab, nzbx, RSS, the saved web pages and "edit web pages". A
 * chosen entry's view replaces the list and gets the back key and the menu until it goes back.
 */
public class SearchFragment extends SherlockFragment implements TabFragmentInterface, OpenNZBInterface {
	final String LOG = "SearchFragment";

	/** List rows before the saved web pages; the edit entry follows the pages. */
	final int NEWZNAB = 0;
	final int NZBX = 1;
	final int RSS = 2;
	final int FIRST_WEBPAGE = 3;

	View view_;
	ListView list_;
	FrameLayout frame_;
	ArrayAdapter<String> listAdapter_;
	ArrayList<WebpageData> webpages_ = new ArrayList<WebpageData>();

	ViewInputInterface current_;
	NewznabTopView newznabView_;
	NzbxTopView nzbxView_;
	RSSTopView rssView_;
	BrowserView browserView_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the host never calls onCreateOptionsMenu, and the shown view gets no menu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view_ = inflater.inflate(R.layout.search_view, container, false);
		frame_ = (FrameLayout) view_.findViewById(R.id.search_view_frame);
		list_ = (ListView) view_.findViewById(R.id.search_list);
		listAdapter_ = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		list_.setAdapter(listAdapter_);
		list_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(position);
			}
		});
		// The edit dialog opens over this window: the pages are listed again when it gets the
		// focus back.
		list_.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				if (hasFocus) updateList();
			}
		});
		// A new view hierarchy always starts on the list. Views built before are kept and reused.
		current_ = null;
		updateList();
		return view_;
	}

	/** Lists the fixed entries, the saved web pages and the edit entry. */
	void updateList() {
		webpages_ = WebviewUtils.loadWebviews(getActivity());
		listAdapter_.clear();
		listAdapter_.add(getString(R.string.search_newznab));
		listAdapter_.add(getString(R.string.search_nzbx));
		listAdapter_.add(getString(R.string.search_rss));
		for (WebpageData page : webpages_) {
			listAdapter_.add(page.getTitle());
		}
		listAdapter_.add(getString(R.string.search_edit_webpages));
	}

	void select(int position) {
		if (GD.DEBUG) Log.d(LOG, "select " + position);
		if (position == NEWZNAB) {
			if (newznabView_ == null) newznabView_ = new NewznabTopView(getActivity(), this);
			show(newznabView_, newznabView_.view_);
		} else if (position == NZBX) {
			if (nzbxView_ == null) nzbxView_ = new NzbxTopView(getActivity(), this);
			show(nzbxView_, nzbxView_.view_);
		} else if (position == RSS) {
			if (rssView_ == null) rssView_ = new RSSTopView(getActivity(), this);
			show(rssView_, rssView_.view_);
		} else if (position < FIRST_WEBPAGE + webpages_.size()) {
			if (browserView_ == null) browserView_ = new BrowserView(getActivity(), this);
			// Row and page indexes agree because updateList reloads webpages_ and the list
			// together.
			browserView_.loadPage(webpages_.get(position - FIRST_WEBPAGE));
			show(browserView_, browserView_.view_);
		} else {
			// The edit entry. Pages changed there are listed once this window has the focus again.
			new WebviewUtils(getActivity());
		}
	}

	/** Puts a view in place of the list and hands it the input. */
	void show(ViewInputInterface input, View view) {
		// The frame holds one view at a time.
		frame_.removeAllViews();
		frame_.addView(view);
		list_.setVisibility(View.GONE);
		frame_.setVisibility(View.VISIBLE);
		current_ = input;
		current_.onResume();
		invalidateMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no view shown, the list is reloaded, since pages may have changed while paused.
		if (current_ != null) current_.onResume();
		else updateList();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (current_ != null) current_.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (current_ != null) current_.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shown view gets the item first; items it does not handle go to the default handling.
		if (current_ != null && current_.onOptionsItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}

	/* TabFragmentInterface */

	@Override
	public void connectDLService(NNTPDownloadApi api) {
	}

	@Override
	public void disconnectDLService() {
	}

	/** Back goes to the shown view; from the list it goes to the Home tab. */
	@Override
	public void onBackPressed() {
		if (current_ != null) {
			current_.onBackPressed();
		} else {
			// From the list, back switches the action bar navigation to the Home tab.
			getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(FragmentTypes.HOME.ordinal());
		}
	}

	/* OpenNZBInterface */

	@Override
	public void invalidateMenu() {
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	/** Back from a view to the list. */
	@Override
	public void goBack() {
		if (current_ != null) {
			// The view is paused before it is dropped, because onPause is not passed on once
			// current_ is null.
			current_.onPause();
			current_ = null;
		}
		// Hides the keyboard a search view may have opened.
		hideKeyboard();
		frame_.removeAllViews();
		frame_.setVisibility(View.GONE);
		list_.setVisibility(View.VISIBLE);
		updateList();
		invalidateMenu();
	}

	/** Loads the NZB on the Home tab; with nodialog it is queued with the given category. */
	@Override
	public void openNZB(String file, boolean nodialog, String category) {
		if (GD.DEBUG) Log.d(LOG, "openNZB " + file);
		PowerNzbActivity act = (PowerNzbActivity) getActivity();
		// Switches to the Home tab first, then gives the file to the HomeFragment the activity
		// holds.
		act.getSupportActionBar().setSelectedNavigationItem(FragmentTypes.HOME.ordinal());
		((HomeFragment) act.getFragment(FragmentTypes.HOME)).externalNZB(file, nodialog, category);
	}

	/** Sends the NZB to the current SABnzbd server. */
	@Override
	public void sabNZB(String file, boolean nodialog, String category) {
		if (GD.DEBUG) Log.d(LOG, "sabNZB " + file);
		SabUpload.upload(getActivity(), file, category);
	}

	@Override
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// With flags 0 the keyboard is hidden however it was opened.
		imm.hideSoftInputFromWindow(view_.getWindowToken(), 0);
	}
}
