/*
 * Checked exception that keeps its message in a field and returns it from getMessage.
 */
package com.zalbevo.powernzb.YENC;

public class DecodingException extends Exception {

	private static final long serialVersionUID = 1L;

	String _m = null;

	public DecodingException(String msg) {
		this._m = msg;
	}

	@Override
	public String getMessage() {
		return this._m;
	}
}
