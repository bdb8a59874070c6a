package com.zalbevo.powernzb.ActivitySearch;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * What the search views ask of the fragment that hosts them: menu and navigation, the keyboard,
 * and where a downloaded NZB goes.
 */
public interface OpenNZBInterface {
	public void invalidateMenu();
	public void goBack();
	/**
	 * openNZB loads the file on this device; sabNZB hands it to the SABnzbd server instead.
	 */
	public void openNZB(String file, boolean nodialog, String category);
	public void sabNZB(String file, boolean nodialog, String category);
	public void hideKeyboard();
	public SherlockFragmentActivity getSherlockActivity();
}
