/*
 * Describes one file entry of an NZB: its poster, subject and date, the groups it is posted in,
 * and its segments.
 */
package com.zalbevo.powernzb.NZB;

import java.util.List;

public interface NzbFile {
	public List<Group> getGroups();
	public void addSegment( Segment segment);
	public void addGroup( Group group);
	public int getDate();
	public String getPoster();
	public String getSubject();
	public List<Segment> getSegments();
}
