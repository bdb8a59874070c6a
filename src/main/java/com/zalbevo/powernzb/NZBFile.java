package com.zalbevo.powernzb;

import java.util.ArrayList;

/**
 * A parsed NZB file as the options dialog shows it: its name, its files and their total size.
 */
public class NZBFile {
	public String nzbFilename_;
	public int nbrFiles_ = 0;
	/**
	 * A long, so totals of 2 GB and more do not overflow.
	 */
	public long totalSizeBytes_ = 0;
	public ArrayList<QueuedFile> fileList_ = new ArrayList<QueuedFile>();
}
