package com.zalbevo.powernzb.RSS;

import java.io.Serializable;

/**
 * A saved RSS channel: the name shown in the list and the feed's address.
 */
public class RSSChannel implements Serializable {

	/**
	 * Saved channels read back only while this stays 1 and the fields are compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Both are null until set.
	 */
	String title;
	String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
