package com.zalbevo.powernzb.NZB;

/** One article of an NZB file: its size, part number and message id (getString). */
public class SegmentImpl implements Segment {

	private int bytes_;
	private int number_;
	private int fileOffset_;
	String messageId_;

	public SegmentImpl(int bytes, int number) {
		bytes_ = bytes;
		number_ = number;
	}

	/**
	 * Returns 0 until setFileOffset is called.
	 */
	public int getBytes() {
		return bytes_;
	}

	public int getFileOffset() {
		return fileOffset_;
	}

	public int getNumber() {
		return number_;
	}

	/**
	 * The message id of the article; there is no setter for it in this class.
	 */
	public String getString() {
		return messageId_;
	}

	public void setFileOffset(int fileOffset) {
		fileOffset_ = fileOffset;
	}
}
