package com.zalbevo.powernzb;

import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.ServiceQueueActionList;
import com.zalbevo.powernzb.NNTPDownloadListener;
import com.zalbevo.powernzb.NZB.NZBFileCollection;

interface NNTPDownloadApi {
	int addNZBFile(in NZBFileCollection item);
	int addDownloadItem(int top, in QueuedFile item);
	int addScratchItem(in QueuedFile item);
	long getDownloadedSize();
	void addListener(NNTPDownloadListener l);
	void removeListener(NNTPDownloadListener l);
	String getMessage();
	long getTotalSizeInQueue();
	int getQueueSize(int qu);
	QueuedFile getQueueItem(int qu, int i);
	NZBFileCollection getNZBItem(int i);
	void pause();
	void resume();
	int procQueueAction(in ServiceQueueActionList items);
	void clearQueue(int list);
	void reloadSettings(String file);
	void killMe();
	int getLoadOldQueue();
	void loadOldQueue();
	void deleteOldQueue();
}
