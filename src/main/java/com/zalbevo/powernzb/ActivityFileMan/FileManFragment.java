/*
 * Hosts three pages in a ViewPager (par repair, file browser and unrar) and routes each file
 * picked in the browser to the page or action that handles it, chosen by file extension. The page
 * views are built once in onCreate and handed to a ListPagerAdapter that only attaches and
 * detaches them, so a page keeps its state while the user swipes. Lifecycle, visibility and
 * page-change events are passed on to the page objects. Back presses are handled first by the
 * pager and then by the file browser.
 */
package com.zalbevo.powernzb.ActivityFileMan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalbevo.powernzb.Analytics;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.TabFragmentInterface;
import com.zalbevo.powernzb.utils.FileJoiner;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileManFragment extends SherlockFragment implements TabFragmentInterface {
	PowerNzbActivity top_ ;
	private ListPagerAdapter viewPagerAdapter;
	ViewPager viewPager; // this is the container for the others
	final String LOG="ActivityFileManPager";

	
	FilesFragmentView fileManView ;
	ParFragmentView parView ;
	UnrarFragmentView unrarView ;
	
	
	/**
	 * These indices must match the order in which onCreate adds views to the views list: par at 0,
	 * files at 1 and unrar at 2.
	 */
	final int FILEMAN_VIEW = 1;
	final int RAR_VIEW = 2;
	final int PAR_VIEW = 0;

	ArrayList<View> views ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		top_ = (PowerNzbActivity) getActivity();
		views  =new ArrayList<View>();
		
		// The order of these adds fixes each page's pager position, so changing it means changing
		// the index constants above too.
		parView = new ParFragmentView(this);
		views.add(parView.view_);
		
		fileManView = new FilesFragmentView(this);
		views.add(fileManView.view_);
		
		unrarView = new UnrarFragmentView(this);
		views.add(unrarView.view_);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		viewPager = new ViewPager(top_);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		viewPagerAdapter = new ListPagerAdapter(views);
		viewPager.setAdapter(viewPagerAdapter);

		// The pager opens on the file browser, the middle page, so the par and unrar pages lie on
		// either side of it.
		viewPager.setCurrentItem(FILEMAN_VIEW);
		
 		return viewPager;		
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// All pages are refreshed when the tab becomes visible again, because files may have
			// changed while it was hidden.
			parView.updateView();
			fileManView.updateView();
			unrarView.updateView();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		parView.onResume();
		fileManView.onResume();
		unrarView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		parView.onPause();
		unrarView.onPause();
	}

	/**
	 * Refreshes the file list view.
	 */
	public void fileManUpdate() { fileManView.updateView(); }
	
	/** Called back by the FilesFragmentView when a file is selected. */
	public void fileManCallback(File f) {
		if (GD.DEBUG) {  Log.d(LOG,"fileManCallback"); }
		
		// Matching is done on the lowercased full path, so for example "Show.Part01.RAR" goes to
		// the unrar page; rar and zip files share that page.
		if (f.toString().toLowerCase(Locale.US).endsWith(".rar")   || f.toString().toLowerCase(Locale.US).endsWith(".zip")) {
			// file name ends with rar or zip, so uncompress it.
			Analytics.postEvent("button-unrar");
			
			unrarView.extractFile(f);
			// In tablet mode the pager is not moved, but the work has still been handed to the
			// page.
			if (!GD.tabletMode)
				viewPager.setCurrentItem(RAR_VIEW,true);
			
		} else if(f.toString().toLowerCase().endsWith(".par2")) {
			// file name ends with par2, so repair it
			Analytics.postEvent("button-par");
			
			parView.parFile(f);
			if (!GD.tabletMode)
				viewPager.setCurrentItem(PAR_VIEW,true);
			
		} else	if(f.toString().toLowerCase().endsWith(".000") || f.toString().toLowerCase().endsWith(".001")) {
			// assume a file string of parts that need joining together
			new FileJoiner(top_ , f.toString() , true);
			
		} else {
			
			// something else, let's try launching it
			try {
				
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
				// Any other extension is opened in an external viewer chosen by mime type; if no
				// activity can handle it, the exception is only logged and nothing else happens.
				String type = GD.getMimeType(f.toString());
				myIntent.setDataAndType(Uri.fromFile(f), type);
				startActivity(myIntent);
			} catch (Exception e) {
				String mess = e.getMessage();
				if (GD.DEBUG) { Log.d(LOG, "Extension not recognised: "+mess); }
			}

		}
		
	} 
	
	/**
	 * The pages are fixed views built by the fragment, so this adapter only attaches and detaches
	 * them and never rebuilds a page; getCount is always the size of the list.
	 */
	private class ListPagerAdapter extends PagerAdapter {
		long time_last=0;
		
		public ArrayList<View> views ;

		public ListPagerAdapter(ArrayList<View> views) {
			this.views=views;
			
		}

		@Override
		public int getCount() { return views.size(); }

		@Override
		public Object instantiateItem(View collection, int position) {
			// Each position maps to the same View every time, and that View is itself the page key
			// that isViewFromObject checks.
			View v=views.get(position);

			((ViewPager) collection).addView(v, 0);

			return v;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public void finishUpdate(View arg0) {
			if (GD.DEBUG) { Log.d(LOG,"finishUpdate "+arg0.getTag()); }
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and the fragment reselects the files page each time its
			// view is created.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	
	// page change listener - refresh all pages when the selected page changes
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(final int position) {
			if (GD.DEBUG) {  Log.d(LOG,"onPageSelected"); }
					// All three pages are refreshed on any page change, not only the page being
					// selected.
					parView.updateView();
					fileManView.updateView();
					unrarView.updateView();
		}
	}

	@Override
	public void connectDLService(NNTPDownloadApi dlAPI) {
	}

	@Override
	public void disconnectDLService() {
	}
	
	/**
	 * While the par or unrar page is showing, back returns to the files page; on the files page it
	 * moves the browser up one directory.
	 */
	@Override
	public void onBackPressed() {
		// anything on the fileman window has higher priority than main window (ie side menu etc
		// so intercept those events
		if (viewPager.getCurrentItem() == RAR_VIEW || viewPager.getCurrentItem() == PAR_VIEW) {
			// move back to files man window
			viewPager.setCurrentItem(FILEMAN_VIEW);
		} else {
			fileManView.onBackPressed();
		}
	}
	
}
