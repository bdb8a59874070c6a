package com.zalbevo.powernzb.FileDialog;

/**
 * The selection mode controls mode of the FileDialog returned and reported by the filechooser based on the user and
 * button presses.
 */
public class SelectionMode {
    
    /**
	 * create mode, this means the user chooses validation of an entry filename 
	 */
	public final static int MODE_CREATE = 0;
	
	/**
	 * Open mode, user choosed a existing file to open 
	 */
	public final static int MODE_OPEN = 1;
    
}
