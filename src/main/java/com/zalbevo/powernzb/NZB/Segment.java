/*
 * Describes one numbered piece of a file, with its byte size and a file offset that can be
 * changed.
 */
package com.zalbevo.powernzb.NZB;

public interface Segment {
	int getBytes();
	int getFileOffset();
	int getNumber();
	String getString();
	void setFileOffset(int fileOffset);
}
