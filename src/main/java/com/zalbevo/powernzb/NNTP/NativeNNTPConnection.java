/*
 * Bridges to the native_download library, loaded when the class is first used. Each instance
 * passes the thread number it was built with to every native call, and results come back in the
 * caller's NntpResponse.
 */
package com.zalbevo.powernzb.NNTP;

import java.io.IOException;
import java.net.SocketException;

public class NativeNNTPConnection {

	native int init(int thread, ServerCredentials server);
	native int decode(int thread,NntpResponse resp, String filename, int coding, int segNbr);
	native int getFilename(int thread,NntpResponse resp);
	native int disconnect(int thread,NntpResponse resp,ServerCredentials server);
	native int downloadSegmentNative(int thread, NntpResponse resp, String group, String articleId);
	
	static {
		System.loadLibrary("native_download");
	}
	
	int thread;
	
	/**
	 * The native return value is dropped; the caller reads the outcome from resp.error and
	 * resp.response.
	 */
	public int decode(NntpResponse resp,String filename, int encoding, int segNbr) {
		decode(thread,resp, filename, encoding, segNbr);
		return 0;
	}
	public NntpResponse getFilename(NntpResponse resp) {
		getFilename(thread,resp);
		return resp;
	}
	public void disconnect(NntpResponse resp, ServerCredentials server) {
		disconnect(thread,resp,server);
	}
	
	public NntpResponse downloadSegment(String group, String articleId, NntpResponse resp) 
		throws SocketException, IOException
	{

		downloadSegmentNative(thread, resp, group, articleId);
		
		// A non-zero error becomes an IOException carrying detail; a reply that is not OK sets
		// response to 0, which DownloadThread treats as a missing article.
		if (resp.error != 0) {
			throw new IOException(resp.detail);
		}
		
		if (resp.isOK != 1)
		{
			resp.response = 0;
		}
		return resp;
	}
	
	NativeNNTPConnection(int thread,ServerCredentials server)
	{
		this.thread=thread;
		init(thread,server);
	}
}
