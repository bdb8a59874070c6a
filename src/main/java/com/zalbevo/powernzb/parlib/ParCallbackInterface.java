/*
 * Receives events Par relays from native code; the int reply returns there.
 */
package com.zalbevo.powernzb.parlib;

public interface ParCallbackInterface {
	public int callBack(int event, String strP1, long longP2, long longP3);
}
