/*
 * Hosts the two nzbx screens in a view flipper with fade animations: the search form at index 0
 * and the results list at index 1. A search from the form is sent to the list, which is then
 * shown. Back steps from the list to the form, and from the form up to the owning interface. Menu
 * creation and item selection go to whichever child is displayed, and the menu is invalidated
 * after each switch so it is rebuilt for that child.
 */
package com.zalbevo.powernzb.ActivitySearch.nzbx;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.ActivitySearch.OpenNZBInterface;
import com.zalbevo.powernzb.ActivitySearch.ViewInputInterface;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.utils.SafeViewFlipper;
import com.zalbevo.powernzb.utils.SaveNZBFromWeb;

public class NzbxTopView implements ViewInputInterface 
{
	final String LOG = "NewzbinTopView";

	public View view_;
	Context ctx;
	OpenNZBInterface top_;

	
	/**
	 * These indexes hold only because the constructor adds the search view first and the list view
	 * second.
	 */
	final int SEARCH_VIEW 		= 0;
	final int SEARCH_LIST_VIEW 	= 1;
	private SafeViewFlipper viewFlipper;
	
	NzbxSearchView searchView;
	NzbxSearchListView searchListView;
	SaveNZBFromWeb saveNZB_;
	
	public NzbxTopView(Context c, OpenNZBInterface top) 
	{
		top_ = top;
		viewFlipper = new SafeViewFlipper(c);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(c,R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(c,R.anim.fade_out));

		// The search view calls back into search() only from user actions, after this constructor
		// has finished, so searchListView is assigned by then.
		searchView = new NzbxSearchView(c,this);
		viewFlipper.addView( searchView.view_ );
		
		searchListView = new NzbxSearchListView(c,this);
		viewFlipper.addView( searchListView.view_ );
	
		view_ = viewFlipper;
		saveNZB_ = new SaveNZBFromWeb(c,top);
	}
	
	public void search(String searchText)
	{
		// The list starts the search before it becomes visible, then the menu is rebuilt for the
		// list.
		searchListView.search(searchText);
		viewFlipper.setDisplayedChild(SEARCH_LIST_VIEW);
		top_.invalidateMenu();
	}
	public void openNZB(String url)
	{
		saveNZB_.openNZB(url);
	}
	
	
	
	/* ViewInputInterface */
	
	public void onResume() 
	{
	}
	public void onPause() 
	{
	}
	
	public void onBackPressed() 
	{
		// From the list (index 1) this goes back to the form (index 0); on the form, the host is
		// asked to go back instead.
		if( viewFlipper.getDisplayedChild()>0 )
		{
			viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild() - 1); // TODO keep track of child indexes and add a custom anim
			top_.invalidateMenu();
		}
		else
		{
			top_.goBack();
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(viewFlipper.getDisplayedChild() == SEARCH_VIEW)
			return searchView.onOptionsItemSelected(item);
		else if(viewFlipper.getDisplayedChild() == SEARCH_LIST_VIEW)
			return searchListView.onOptionsItemSelected(item);
		
		// Reached only if the displayed index is neither constant, leaving the item to the caller.
		return false;
	}
	
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) 
	{
		if( viewFlipper.getDisplayedChild() == SEARCH_VIEW )
		{
			searchView.onCreateOptionsMenu(menu,inflater);
		}
		else if( viewFlipper.getDisplayedChild() == SEARCH_LIST_VIEW )
		{
			searchListView.onCreateOptionsMenu(menu,inflater);
		}
	}


}
