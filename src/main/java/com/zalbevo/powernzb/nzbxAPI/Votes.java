/*
 * Holds a release's up and down vote counts as Number fields, each null until set.
 */
package com.zalbevo.powernzb.nzbxAPI;

public class Votes {
	private Number downvotes;
	private Number upvotes;


	public Number getDownvotes() {
		return downvotes;
	}
	public void setDownvotes(Number downvotes) {
		this.downvotes = downvotes;
	}
	public Number getUpvotes() {
		return upvotes;
	}
	public void setUpvotes(Number upvotes) {
		this.upvotes = upvotes;
	}
	
}
