/*
 * The header fields are set once in the constructor and never change. The message list starts
 * empty, and getMessages returns that list itself, so callers fill it in place.
 */
package com.zalbevo.powernzb.RSS;

import java.util.ArrayList;
import java.util.List;

/**
 * An RSS channel's header and the messages read from it.
 */
public class Feed {

	final String title;
	final String link;
	final String description;
	final String language;
	final String copyright;
	final String pubDate;

	final List<FeedMessage> entries_ = new ArrayList<FeedMessage>();

	public Feed(String title, String link, String description, String language,
			String copyright, String pubDate) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.language = language;
		this.copyright = copyright;
		this.pubDate = pubDate;
	}

	public List<FeedMessage> getMessages() {
		return entries_;
	}
}
