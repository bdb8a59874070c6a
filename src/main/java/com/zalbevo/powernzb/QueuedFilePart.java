package com.zalbevo.powernzb;

import java.io.Serializable;

/**
 * One article (segment) of a queued file: its message id, its decoded size once fetched, and its
 * download state.
 */
public class QueuedFilePart implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Serializable because it is saved with each part.
	 */
	public static class Status implements Serializable {
		private static final long serialVersionUID = 1L;
		public int processing = 0;
		public int complete = 0;
		public int incompletes = 0;
	}

	public String segArticleID;
	public int segSize;
	public Status status = new Status();
}
