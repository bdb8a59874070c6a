package com.zalbevo.powernzb.NZB;

/** A newsgroup an NZB file was posted to. */
public class GroupImpl implements Group {

	private String name_;

	public GroupImpl(String name) {
		name_ = name;
	}

	/**
	 * The name is stored as given; NzbParser trims it first.
	 */
	public String getName() {
		return name_;
	}
}
