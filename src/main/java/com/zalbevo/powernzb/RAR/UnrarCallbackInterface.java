/*
 * Receives the native unrar messages that Unrar.callBack forwards, and UnrarExtractor implements
 * it.
 */
package com.zalbevo.powernzb.RAR;

public interface UnrarCallbackInterface {
	public int callBack(int msg, long UserData, long P1, long P2);

}
