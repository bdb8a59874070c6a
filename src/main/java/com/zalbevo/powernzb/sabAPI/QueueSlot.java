/*
 * Holds one queue entry as Gson fills it from the queue's slots array, with fields matched by JSON
 * name; sizes, times and percentage are kept as strings, so callers parse them, and toString
 * prints every field.
 */
package com.zalbevo.powernzb.sabAPI;

public class QueueSlot {
	public String status;
	public int index;
	public String eta;
	public String timeleft;
	public String mb;
	public String filename;
	public String priority;
	public String cat;  // category
	public String mbleft;
	public String percentage;
	public String nzo_id;
	public String unpackopts;
    public String size;

	@Override
	public String toString() {
		return "Slot [status=" + status + ", index=" + index + ", eta=" + eta
				+ ", timeleft=" + timeleft + ", mb=" + mb + ", filename="
				+ filename + ", priority=" + priority + ", cat=" + cat
				+ ", mbleft=" + mbleft + ", percentage=" + percentage
				+ ", nzo_id=" + nzo_id + ", unpackopts=" + unpackopts
				+ ", size=" + size + "]";
	}



}
