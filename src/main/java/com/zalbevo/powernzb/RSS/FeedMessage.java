/*
 * Each text field is null until set. files_ starts as an empty list that callers can add to
 * through getFiles, while setFiles swaps in another list, so setFiles(null) makes getFiles return
 * null.
 */
package com.zalbevo.powernzb.RSS;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of an RSS feed; its enclosures are kept as media files.
 */
public class FeedMessage {

	/**
	 * One enclosure: its address and its length, which stays 0 until set.
	 */
	public static class MediaFile {
		public String url;
		public long length;
	}

	String title;
	String description;
	String link;
	String author;
	String guid;
	String data;
	String category;
	List<MediaFile> files_ = new ArrayList<MediaFile>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/** The item's publish date text. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<MediaFile> getFiles() {
		return files_;
	}

	public void setFiles(List<MediaFile> files) {
		files_ = files;
	}
}
