/*
 * Holds one history entry as Gson fills it from the history slots array, with fields matched by
 * JSON name; toString prints every field except nzo_id.
 */
package com.zalbevo.powernzb.sabAPI;

public class HistorySlot {
	public String status;
	public String size;
	public String category;
	public String nzb_name;
	public long completed;
    public String nzo_id;

	@Override
	public String toString() {
		return "HistorySlot [status=" + status + ", size=" + size
				+ ", category=" + category + ", nzb_name=" + nzb_name
				+ ", completed=" + completed + "]";
	}
}
