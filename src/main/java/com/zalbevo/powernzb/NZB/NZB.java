/*
 * Describes a parsed NZB document as an ordered list of file entries that callers can append to.
 */
package com.zalbevo.powernzb.NZB;

import java.util.List;

public interface NZB {

	public List<NzbFile> getFiles();
	
	public void addFile( NzbFile file);
}
