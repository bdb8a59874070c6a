/*
 * Holds the state shared by the status list fragments: the adapter, list view and root view each
 * subclass builds, the queue length its adapter reports, and the download API that updateView
 * reads from.
 */
package com.zalbevo.powernzb.ActivityStatus;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.QueuedFile;

public abstract  class StatusListBase extends SherlockFragment{

	public ArrayAdapter<QueuedFile> listAdapter_;
	public ListView listView_;
	public View view_;
	public int listLength_ = 0;
	Context cxt_;
	NNTPDownloadApi nntpDownloadApi_ = null;
	public void setDownloadApi(NNTPDownloadApi d)
	{
		nntpDownloadApi_ = d;
	}
	
	public abstract void updateView();
	
}
