package com.zalbevo.powernzb.ActivitySearch.nzbx;

/**
 * An nzbx category: the name shown in the list and the key ("@tv-hd") put before the query.
 */
public class NzbxCategory {
	String name_;
	String key_;

	public NzbxCategory(String name, String key) {
		name_ = name;
		key_ = key;
	}

	public String getName() {
		return name_;
	}

	public String getKey() {
		return key_;
	}

	/**
	 * ArrayAdapter lists categories by this, so the list shows names.
	 */
	@Override
	public String toString() {
		return name_;
	}
}
