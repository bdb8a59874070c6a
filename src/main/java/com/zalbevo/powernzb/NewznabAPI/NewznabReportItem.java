package com.zalbevo.powernzb.NewznabAPI;

import android.app.Dialog;
import android.widget.TextView;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;

/**
 * One result of a Newznab search, read from an item of the indexer's RSS answer: title, details
 * page (link_click), category, date text (status), NZB address (url), size in bytes and the
 * publish date in milliseconds.
 */
public class NewznabReportItem {
	/**
	 * All fields start as "" or 0 rather than null, so populateView always has text to set.
	 */
	String title_ = "";
	String link_click_ = "";
	String category_ = "";
	String status_ = "";
	String url_ = "";
	long size_ = 0;
	long pubDate_ = 0;

	public String getTitle() {
		return title_;
	}

	public void setTitle(String title) {
		title_ = title;
	}

	public String getLink_click() {
		return link_click_;
	}

	public void setLink_click(String link_click) {
		link_click_ = link_click;
	}

	public String getCategory() {
		return category_;
	}

	public void setCategory(String category) {
		category_ = category;
	}

	public String getStatus() {
		return status_;
	}

	public void setStatus(String status) {
		status_ = status;
	}

	public String getUrl() {
		return url_;
	}

	public void setUrl(String url) {
		url_ = url;
	}

	/**
	 * Bytes; populateView turns it into a readable size.
	 */
	public long getSize() {
		return size_;
	}

	public void setSize(long size) {
		size_ = size;
	}

	/**
	 * Milliseconds; populateView does not show it, the date row shows status_ instead.
	 */
	public long getPubDate() {
		return pubDate_;
	}

	public void setPubDate(long pubDate) {
		pubDate_ = pubDate;
	}

	/** Fills the report dialog (newznab_report_view) with this item. */
	public void populateView(Dialog dialog) {
		((TextView) dialog.findViewById(R.id.newznab_report_title_text)).setText(title_);
		((TextView) dialog.findViewById(R.id.newznab_report_category_text)).setText(category_);
		((TextView) dialog.findViewById(R.id.newznab_report_size_text)).setText(GD.humanReadableByteCount(size_, true));
		((TextView) dialog.findViewById(R.id.newznab_report_date_text)).setText(status_);
		((TextView) dialog.findViewById(R.id.newznab_report_link_text)).setText(link_click_);
	}
}
