/*
 * Shows the download service's scratch queue as a list under a header with the item count, plus a
 * one-entry quick action menu that sends a file on for download. updateView asks the service for
 * the queue size and stores it in listLength_, which the adapter's getCount returns. Each row then
 * fetches its own file from the service by position. Tapping a row makes that file's ID the only
 * entry in serviceActionList_ and opens the menu. Choosing the entry passes the action list to the
 * service and refreshes. The base class's nntpDownloadApi_ is dereferenced when rows are drawn or
 * tapped.
 */
package com.zalbevo.powernzb.ActivityStatus;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.Service.NNTPDownloadService;
import com.zalbevo.powernzb.ServiceQueueActionList;
import com.zalbevo.powernzb.quickaction.ActionItem;
import com.zalbevo.powernzb.quickaction.QuickAction;

import java.util.List;

public class StatusScratchList extends StatusListBase {
	TextView			textView_;
	QuickAction mQuickAction;
	/**
	 * Built with the scratch list constant and reused for every action; only action_ and itemIDs_
	 * change between taps.
	 */
	private ServiceQueueActionList serviceActionList_ = new ServiceQueueActionList(NNTPDownloadService.LIST_SCRATCH);
	
	
	/** For the system's re-creation of the fragment; without a context no view is built. */
	public StatusScratchList() {
	}

	/**
	 * All views are built here, once, from the given context; onCreateView only returns view_.
	 */
	public StatusScratchList(Context cxt) {
		cxt_ = cxt;
		listAdapter_ = new QueuedFileListAdapter(cxt, 0, null);
		
		LinearLayout l = new LinearLayout(cxt);
		l.setOrientation(LinearLayout.VERTICAL);
		
		textView_ = new TextView(cxt);
		textView_.setGravity(Gravity.RIGHT);
		
		
		listView_ = new ListView(cxt);
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{(0xFFF208DF),(0xFFF208DF), 0});
		listView_.setDivider(grad);
		listView_.setDividerHeight(10);
		listView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		listView_.setScrollbarFadingEnabled(false);
		listView_.setAdapter(listAdapter_);
		
		l.addView(textView_);
		l.addView(listView_);
		view_ = l;
		
		/* Create our list selector */
		ActionItem 	moveItem = new ActionItem(6, "Download",   cxt.getResources().getDrawable(R.drawable.ic_qv_download));
		

		
		//create our quickaction menu
		mQuickAction = new QuickAction(cxt);
	
		// This is the only item added, so 6 is the only actionId the click listener can receive.
		mQuickAction.addActionItem(moveItem);
		
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {		
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				// itemIDs_ was filled by the last row tap, so the action applies to that one file.
				serviceActionList_.action_ = actionId;
				//tell the service to take action
				try {
					nntpDownloadApi_.procQueueAction(serviceActionList_);
				} catch (RemoteException e) { //something went wrong if we can not talk to the service!
					Toast.makeText(cxt_,"Could not perform action", Toast.LENGTH_LONG).show();
				}
				// Refreshes whether or not the call failed, so the count shows what the service
				// now reports.
				updateView();
				
			}		
		});
		

		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
						
			}
		});
		
		listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				QueuedFile qf = null;
				try {
					qf = nntpDownloadApi_.getQueueItem(NNTPDownloadService.LIST_SCRATCH, position);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Cleared first, so a failed lookup leaves no older ID behind; with a null file
				// nothing is added and the menu stays hidden.
				serviceActionList_.itemIDs_.clear();
				if(qf != null) {
					serviceActionList_.itemIDs_.add(qf.ID_);
					updateView();
					mQuickAction.show(view);
				}
				
			}
		});
		// If nntpDownloadApi_ is still null here, the length is set to 0 and the list starts
		// empty.
		updateView();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return view_;
	}


	@Override
	public void updateView() {
		if(nntpDownloadApi_!=null) {
			try {
				// Example: a size of 3 makes getCount return 3, the header read "<---- Scratch
				// Queue (3) ", and the rows request positions 0, 1 and 2.
				listLength_ = nntpDownloadApi_.getQueueSize(NNTPDownloadService.LIST_SCRATCH);
			} catch (RemoteException e) {
				listLength_ = 0;  //couldn't get size set to Zero
			}
		}
		else {
			listLength_ = 0; //this could happen if the service is not present!
		}
		// listLength_ is stored before this call because the refreshed list reads its size back
		// through getCount.
		listAdapter_.notifyDataSetChanged();
		
	}
	
	
	/************************** ADAPTOR for LISTs ********************/
	
	private class QueuedFileListAdapter extends ArrayAdapter<QueuedFile> {
		
		public QueuedFileListAdapter(Context context, int textViewResourceId,
				List<QueuedFile> objects) {
			// The objects argument is ignored and an empty array is passed; the row count comes
			// from getCount, not from this array.
			super(context, textViewResourceId, new QueuedFile[] {});
		}
		/*
		 * Our getView which changes for our needs
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)cxt_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated only when the list has no recycled row to reuse, so the text set below
                // overwrites any previous file's values.
                v = vi.inflate(R.layout.file_list_item_complete, null);
            }
				QueuedFile qf = null;
				try {
					qf = nntpDownloadApi_.getQueueItem(NNTPDownloadService.LIST_SCRATCH, position);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				// When the file is null, the row is hidden, so a recycled view shows no other file.
				if(qf != null) {
					TextView tt = (TextView) v.findViewById(R.id.file_list_item_nzb_text);
                	if(qf.nzb_filename_!=null) {
                		tt.setText(qf.nzb_filename_);
                	}
                	else{
                		tt.setText("NULL");
                	}
	                tt = (TextView) v.findViewById(R.id.file_list_item_subject_text);
                	if(qf.fileName_ != null) {
                		// The total size is appended in parentheses, e.g. the file name followed
                		// by " (" plus GD.humanReadableByteCount(totalSize_, true) plus ")".
                		tt.setText(qf.fileName_+" ("+GD.humanReadableByteCount(qf.totalSize_,true)+")");
                	}
                	else if(qf.subject_!=null) {
                    	tt.setText(GD.tryFindFilename(qf.subject_) +" ("+GD.humanReadableByteCount(qf.totalSize_,true)+")");
                	}
                	else {
                		tt.setText("NULL");
                	}
				}
				v.setVisibility(qf != null ? View.VISIBLE : View.INVISIBLE);
			return v;
		}
		@Override
		public int getCount() {
			// Setting the header here keeps it in step with the count each time the list asks for
			// it.
			textView_.setText("<---- Scratch Queue ("+listLength_+") ");
			return listLength_;
		}
		
	}

}
