package com.zalbevo.powernzb;

interface NNTPDownloadListener {
	void notifyQueuesChanged();
}
