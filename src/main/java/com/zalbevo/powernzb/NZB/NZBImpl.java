/*
 * Keeps NZB file entries in an ArrayList in the order they were added. toString prints them one
 * per line under an "[NZB]" header.
 */
package com.zalbevo.powernzb.NZB;

import java.util.ArrayList;
import java.util.List;

public class NZBImpl implements NZB {

	private List files = null;
	public NZBImpl() {
		this.files = new ArrayList();
	}
	
	/**
	 * Returns the live list rather than a copy, so changes the caller makes to it show up here.
	 */
	public List getFiles() {
		return files;
	}

	public void addFile(NzbFile file) {
		files.add(file);
	}

	public String toString() {
		String toReturn = "[NZB]";
		for(int i = 0; i < files.size(); i++) {
			toReturn += "\n\t" + files.get(i);
		}
		return toReturn;
	}
	
}
