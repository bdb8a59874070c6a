package com.zalbevo.powernzb;

/**
 * How a DownloadThread reports to the service: that it is ready for a part, and how many bytes it
 * fetched.
 */
public interface DownloadThreadCallbackInterface {
	public void threadCallback(Thread thread);
	public void downloadSizeCallback(int size);
}
