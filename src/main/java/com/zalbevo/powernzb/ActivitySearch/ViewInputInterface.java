package com.zalbevo.powernzb.ActivitySearch;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * A search view shown by the search fragment; the fragment hands it its life cycle, the back key
 * and the menu.
 */
public interface ViewInputInterface {
	/**
	 * onResume is also called each time the view is shown, and onPause each time it is left.
	 */
	public void onResume();
	public void onPause();
	public void onBackPressed();
	public boolean onOptionsItemSelected(MenuItem item);
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
}
