/*
 * Shows the service's completed-file queue as a header line above a list, with the whole view
 * built in the context constructor. updateView reads the queue length from the download API into
 * listLength_ and tells the adapter the data changed. The adapter then reports that count,
 * rewriting the header as it does, and fetches each row's file from the service by position when
 * the list draws it. No files are held locally, so each redraw shows the service's queue at that
 * moment. setDownloadApi must be called before updateView can show anything but an empty list.
 */
package com.zalbevo.powernzb.ActivityStatus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.Service.NNTPDownloadService;

import java.util.List;

public class StatusCompletedList extends StatusListBase {

	/**
	 * Header above the list; getCount rewrites its text with the current count.
	 */
	TextView textView_;
	
	/** For the system's re-creation of the fragment; without a context no view is built. */
	public StatusCompletedList()
	{
	}

	public StatusCompletedList(Context cxt)
	{
		cxt_  = cxt;
		listAdapter_ = new QueuedFileListAdapter(cxt,0,null);
		LinearLayout l = new LinearLayout(cxt);
		l.setOrientation(LinearLayout.VERTICAL);
		
		textView_ = new TextView(cxt);
		textView_.setGravity(Gravity.CENTER_HORIZONTAL);
		
		listView_ = new ListView(cxt);
		// The divider fades from bottom to top: with three evenly spaced stops over the 10-pixel
		// height, the lower 5 pixels are solid green and the upper 5 fade to transparent.
		listView_.setDivider(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xFF0DA95A,0xFF0DA95A,0x00000000}));
	    listView_.setDividerHeight(10);
	    listView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    listView_.setScrollbarFadingEnabled(false);
		
		listView_.setAdapter(listAdapter_);
		l.addView(textView_);
		l.addView(listView_);
		
		view_ = l;
		// No API has been set yet at this point, so the list starts empty.
		updateView();
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        return view_;
	    }
	 
	 public void updateView()
	 {
			if (nntpDownloadApi_!= null) 
			{
				try {
					// queue 2 holds the completed files
					listLength_ = nntpDownloadApi_.getQueueSize(NNTPDownloadService.LIST_COMPLETE);
				} catch (RemoteException e) {
					// A failed call shows an empty list rather than keeping the previous count.
					listLength_ = 0;
				}
			}
			else listLength_ = 0;
			listAdapter_.notifyDataSetChanged();
	 }
		
		private class QueuedFileListAdapter extends ArrayAdapter<QueuedFile> {

	        public QueuedFileListAdapter(Context context, int textViewResourceId, List<QueuedFile> objects) {
	            // The given list is ignored and an empty array is passed instead. getCount and
	            // getView are overridden, so the adapter's own storage is never read.
	            super(context, textViewResourceId, new QueuedFile[0]);
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                if (v == null) {
	                    LayoutInflater vi;
	                    vi = (LayoutInflater)cxt_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.file_list_item_complete, null);
	                }

	                QueuedFile qf = null;
	                try {
	        			// Position maps straight to the index in queue 2; if the call fails, qf
	        			// stays null and the row is hidden, so a recycled view shows no other file.
	        			qf = nntpDownloadApi_.getQueueItem(NNTPDownloadService.LIST_COMPLETE, position);
	                } 
	                catch (RemoteException e) 
	                {
						e.printStackTrace();
					}
	                
	                if(qf != null) 
	                {
	                    TextView tt = (TextView) v.findViewById(R.id.file_list_item_nzb_text);
	                    if(qf.nzb_filename_ != null) tt.setText(qf.nzb_filename_); else tt.setText("NULL");
	                    // The NZB name turns red when any part of the file is missing.
	                    if (qf.nbrMissingParts_ > 0)
	                    	tt.setTextColor(Color.RED); else tt.setTextColor(Color.WHITE);
	                }
	                if(qf != null) 
	                    {
	                        TextView tt = (TextView) v.findViewById(R.id.file_list_item_subject_text);
	                        // The label falls back from the file name, to a name guessed from the
	                        // subject, to "NULL". Both named forms add the total size formatted by
	                        // GD.humanReadableByteCount.
	                        if(qf.fileName_ != null) tt.setText(qf.fileName_ +" ("+GD.humanReadableByteCount(qf.totalSize_, true)+")"); else
	                        	if(qf.subject_ != null) tt.setText(GD.tryFindFilename(qf.subject_) +" ("+GD.humanReadableByteCount(qf.totalSize_, true)+")"); 
	                        	else                        		
	                        		tt.setText("NULL");
	                        
	                        if (qf.nbrMissingParts_ > 0)
	                        {
	                        	// For example, 3 missing out of 50 parts appends "Missing 3 parts
	                        	// out of 50" on a second line.
	                        	tt.setText(tt.getText()+ "\nMissing "+qf.nbrMissingParts_+" parts out of "+qf.nbrParts_);
	                        	tt.setTextColor(Color.RED);
	                        }
	                        else tt.setTextColor(Color.WHITE);
	                    }
	                v.setVisibility(qf != null ? View.VISIBLE : View.INVISIBLE);
	                return v;
	        }
	        
	        @Override
	        public int getCount() { 
	        	// Setting the header here keeps it in step with the count each time the list
	        	// re-reads it, such as after notifyDataSetChanged.
	        	textView_.setText("<---- Completed Queue ("+listLength_+")  ---->");
	        	return listLength_;
	        }
	    }
		

}
