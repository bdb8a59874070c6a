package com.zalbevo.powernzb;

/**
 * Implemented by each tab of PowerNzbActivity, which hands on the download service and the back
 * key.
 */
public interface TabFragmentInterface {
	public void connectDLService(NNTPDownloadApi api);
	public void disconnectDLService();
	/**
	 * Gets every Back press while its tab is shown.
	 */
	public void onBackPressed();
}
