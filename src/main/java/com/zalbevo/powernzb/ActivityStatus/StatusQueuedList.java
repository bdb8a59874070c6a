package com.zalbevo.powernzb.ActivityStatus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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

/**
 * 
 * This is the status of the Queued files view.
 * Shows the service's queue number 1, the download queue.
 */
public class StatusQueuedList extends StatusListBase {
	final String LOG = "StatusQueuedList";
	
	QuickAction mQuickAction;
	/**
	 * The action list is fixed to queue 1. It holds at most one selected item ID, and the clicked
	 * action is set on it before each send.
	 */
	private ServiceQueueActionList serviceActionList_ = new ServiceQueueActionList(NNTPDownloadService.LIST_PROCESSING);
	
	TextView			textView_;
	
	/** For the system's re-creation of the fragment; without a context no view is built. */
	public StatusQueuedList() {
	}

	public StatusQueuedList(Context cxt) {
		cxt_ = cxt;
		// No backing list is given to the adapter. getCount and getView read the count and items
		// from the service instead.
		listAdapter_ = new QueuedFileListAdapter(cxt, 0, null);
		
		LinearLayout l = new LinearLayout(cxt);
		l.setOrientation(LinearLayout.VERTICAL);
		
		textView_ = new TextView(cxt);
		textView_.setGravity(Gravity.CENTER_HORIZONTAL);
		
		
		listView_ = new ListView(cxt);
		// Draws a 10px divider that fades from blue to transparent.
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{(0xFF0080FF),(0xFF0080FF), 0});
		listView_.setDivider(grad);
		listView_.setDividerHeight(10);
		listView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		listView_.setScrollbarFadingEnabled(false);
		listView_.setAdapter(listAdapter_);
		
		l.addView(textView_);
		l.addView(listView_);
		view_ = l;
		
		
		/* Create our list selector */
		ActionItem 	upItem = new ActionItem(1, "Up",   cxt.getResources().getDrawable(R.drawable.ic_qv_up));
		ActionItem 	topItem = new ActionItem(2, "Top",   cxt.getResources().getDrawable(R.drawable.ic_qv_top));
		ActionItem 	downItem = new ActionItem(3, "Down",   cxt.getResources().getDrawable(R.drawable.ic_qv_down));
		ActionItem 	bottomItem = new ActionItem(4, "Bottom",   cxt.getResources().getDrawable(R.drawable.ic_qv_bottom));
		ActionItem 	deleteItem = new ActionItem(5, "Delete",   cxt.getResources().getDrawable(R.drawable.ic_qv_delete));

		
		//create our quickaction menu
		mQuickAction = new QuickAction(cxt);
	
		// Only Top, Bottom and Delete are offered. The Up and Down items are created but never
		// added.
		mQuickAction.addActionItem(topItem);
		mQuickAction.addActionItem(bottomItem);
		mQuickAction.addActionItem(deleteItem);
		
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {		
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				serviceActionList_.action_ = actionId;
				try {
					// nntpDownloadApi_ is not null-checked here. It is only reached after a row
					// click, and a row click needs a non-null api to produce a file.
					nntpDownloadApi_.procQueueAction(serviceActionList_);
				} catch (RemoteException e) { //something went wrong if we can not talk to the service!
					Toast.makeText(cxt_,"Could not perform action", Toast.LENGTH_LONG).show();
				}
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
					// The row position is used directly as the service's queue index. If the queue
					// changed since the last refresh, this may return a different file.
					qf = nntpDownloadApi_.getQueueItem(NNTPDownloadService.LIST_PROCESSING, position);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The selection is cleared even if the lookup fails. In that case, no menu is
				// shown.
				serviceActionList_.itemIDs_.clear();
				if(qf != null) {
					serviceActionList_.itemIDs_.add(qf.ID_);
					updateView();
					mQuickAction.show(view);
				}
				
			}
		});
		
		
		// No api is set yet, so this only sets the length to zero.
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
				// The count is cached in listLength_ until the next updateView. getCount returns
				// this cached value.
				listLength_ = nntpDownloadApi_.getQueueSize(NNTPDownloadService.LIST_PROCESSING);
			} catch (RemoteException e) {
				listLength_ = 0;  //couldn't get size set to Zero
			}
		}
		else {
			listLength_ = 0; //this could happen if the service is not present!
		}
		// Triggers getCount, which also rewrites the header text.
		listAdapter_.notifyDataSetChanged();
	}
	
	public void setText(String text) {
		textView_.setText(text);
	}
	
	/************************** ADAPTOR for LISTs ********************/
    
	private class QueuedFileListAdapter extends ArrayAdapter<QueuedFile> {
		
		public QueuedFileListAdapter(Context context, int textViewResourceId,
				List<QueuedFile> objects) {
			super(context, textViewResourceId, objects);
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
                v = vi.inflate(R.layout.file_list_item, null);
            }
				QueuedFile qf = null;
				try {
					// Each row fetches its file from the service separately. A null result is
					// logged and the row is hidden, so a recycled view shows no other file.
					qf = nntpDownloadApi_.getQueueItem(NNTPDownloadService.LIST_PROCESSING, position);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if(qf != null) {
					
					// This search ends with n set to the matching index, or to max if there is no
					// match. n is not used afterwards.
					int n; //look for the item in serviceActionList_
					int max = serviceActionList_.itemIDs_.size();
					for(n=0;  n<max; n++) { //for every item
						// qf.ID_ is a long, so the Long from itemIDs_ is unboxed and compared by
						// value.
						if(qf.ID_ == serviceActionList_.itemIDs_.get(n)) { //if it's equal
							break;
						}
					}
					
					
					TextView tt = (TextView) v.findViewById(R.id.file_list_item_nzb_text);
                	if(qf.nzb_filename_!=null) {
                		tt.setText(qf.nzb_filename_);
                	}
                	else{
                		tt.setText("NULL");
                	}
	                tt = (TextView) v.findViewById(R.id.file_list_item_subject_text);
                	if(qf.fileName_ != null) {
                		tt.setText(qf.fileName_);
                	}
                	else if(qf.subject_!=null) {
                    	// Used when the service has no file name; a name is derived from the post
                    	// subject instead.
                    	tt.setText(GD.tryFindFilename(qf.subject_));
                	}
                	else {
                		tt.setText("NULL");
                	}
                	
                	if(qf.nbrMissingParts_ > 0) { //if it has missing parts show in red
                		tt.setTextColor(Color.RED);
                	}
                	else { //otherwise normal colour
                		tt.setTextColor(Color.WHITE);
                	}
	                
	                TextView tt1 = (TextView) v.findViewById(R.id.file_list_item_size_text);
                	tt1.setText("("+GD.humanReadableByteCount(qf.completedSize_,true)+"/"+GD.humanReadableByteCount(qf.totalSize_,true)+")");
	                ProgressBar pb = (ProgressBar) v.findViewById(R.id.file_list_item_prog_bar);
                	// Sizes are passed as ints. A transfer at 500 of 2000 bytes shows as a
                	// quarter-full bar.
                	pb.setMax(qf.totalSize_);
                	pb.setProgress(qf.completedSize_);
				}
				else {
					Log.e(LOG, "File got is null!");
				}
				v.setVisibility(qf != null ? View.VISIBLE : View.INVISIBLE);
			return v;
		}
		@Override
		public int getCount() {
			// Refreshes the header count whenever the list asks for its size.
			textView_.setText("<---- Download Queue ("+listLength_+")  ---->");
			return listLength_;
		}		
	}
}
