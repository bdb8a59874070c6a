/*
 * Holds one file of a parsed NZB; the parser builds it from the file element's attributes and then
 * adds each group and segment as it reads them.
 */
package com.zalbevo.powernzb.NZB;

import java.util.ArrayList;
import java.util.List;

/** One file element of an NZB: its subject, poster, date (unix seconds), groups and segments. */
public class NzbFileImpl implements NzbFile {

	private String subject_;
	private String poster_;
	private int date_;
	private List<Group> groups_ = new ArrayList<Group>();
	private List<Segment> segments_ = new ArrayList<Segment>();

	public NzbFileImpl(String subject, String poster, int date) {
		subject_ = subject;
		poster_ = poster;
		date_ = date;
	}

	/**
	 * The lists are returned as they are, so changes made by the caller change this file.
	 */
	public List<Group> getGroups() {
		return groups_;
	}

	public void addSegment(Segment segment) {
		segments_.add(segment);
	}

	public void addGroup(Group group) {
		groups_.add(group);
	}

	public int getDate() {
		return date_;
	}

	public String getPoster() {
		return poster_;
	}

	public String getSubject() {
		return subject_;
	}

	public List<Segment> getSegments() {
		return segments_;
	}

	public String toString() {
		return "[File] " + subject_ + " (" + segments_.size() + " segments)";
	}
}
