/*
 * Hosts three Newznab screens in one flipper: indexer list, search form and result list, in that
 * order. Child screens call chooseIndexer and search to pass data forward, and each switch asks
 * the host to rebuild the menu. Back steps one screen toward the list and hands control to the
 * host from the first screen. Menu creation and item clicks go to whichever screen is displayed.
 */
package com.zalbevo.powernzb.ActivitySearch.Newznab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.ActivitySearch.OpenNZBInterface;
import com.zalbevo.powernzb.ActivitySearch.ViewInputInterface;
import com.zalbevo.powernzb.NewznabAPI.NewznabServer;
import com.zalbevo.powernzb.NewznabAPI.NewznabSubCategory;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.utils.SafeViewFlipper;
import com.zalbevo.powernzb.utils.SaveNZBFromWeb;

public class NewznabTopView implements ViewInputInterface {
	Context ctx;
	final String LOG = "NewzbinTopView";
	
	public View view_;
	private SafeViewFlipper viewFlipper;

	NewznabSelectIndexerView indexView;
	NewznabSearchView searchView;
	NewznabSearchListView searchListView;
	
	/**
	 * These indices hold only while the constructor adds the three views in this same order.
	 */
	final int INDEX_VIEW = 0;
	final int SEARCH_VIEW = 1;
	final int SEARCH_LIST_VIEW = 2;
	
	SaveNZBFromWeb saveNZB_;
	
	OpenNZBInterface top_;

	public NewznabTopView(Context ctx, OpenNZBInterface openNZB){
				
		top_ = openNZB;
		
		LayoutInflater vi =  (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		viewFlipper = new SafeViewFlipper(ctx);
		
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(ctx, R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(ctx, R.anim.fade_out));
		 
		// Each child view gets this object so it can call chooseIndexer, search or openNZB later.
		indexView = new NewznabSelectIndexerView(ctx, this);
		viewFlipper.addView(indexView.view_);
		
		searchView = new NewznabSearchView(ctx, this);
		viewFlipper.addView(searchView.view_);
		
		searchListView = new NewznabSearchListView(ctx, this);
		viewFlipper.addView(searchListView.view_);
		
		// The flipper itself is the view the host displays.
		view_ =  viewFlipper;
		
		saveNZB_ = new SaveNZBFromWeb(ctx,openNZB);
	}
	
	public void chooseIndexer(NewznabServer s){
		searchView.chooseIndexer(s);
		// The menu is rebuilt after each switch because onCreateOptionsMenu picks its menu from
		// the displayed child.
		viewFlipper.setDisplayedChild(SEARCH_VIEW);
		top_.invalidateMenu();
	}
	
	public void search(NewznabServer s, String search, NewznabSubCategory category){
		searchListView.search(s, search, category);
		viewFlipper.setDisplayedChild(SEARCH_LIST_VIEW);
		top_.invalidateMenu();
	}

	public void openNZB(String search){
		saveNZB_.openNZB(search);
	}
	
	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onBackPressed() {
		// For example, back from the result list (2) shows the search form (1), from there the
		// indexer list (0), and from 0 goBack is called on the host.
		if(viewFlipper.getDisplayedChild() > INDEX_VIEW){
			viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild()-1);
			top_.invalidateMenu();
		}else{
			top_.goBack();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the displayed screen gets the item; any other child index returns false.
		if(viewFlipper.getDisplayedChild()==INDEX_VIEW){
			return indexView.onOptionsItemSelected(item);				
		}else if(viewFlipper.getDisplayedChild()==SEARCH_VIEW){
			return searchView.onOptionsItemSelected(item);					
		}else if(viewFlipper.getDisplayedChild()==SEARCH_LIST_VIEW){
			return searchListView.onOptionsItemSelected(item);					
		}
		return false;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	if(viewFlipper.getDisplayedChild()==INDEX_VIEW){
			indexView.onCreateOptionsMenu(menu, inflater);				
		}else if(viewFlipper.getDisplayedChild()==SEARCH_VIEW){
			searchView.onCreateOptionsMenu(menu, inflater);				
		}else if(viewFlipper.getDisplayedChild()==SEARCH_LIST_VIEW){
			searchListView.onCreateOptionsMenu(menu, inflater);				
		}
    }
}
