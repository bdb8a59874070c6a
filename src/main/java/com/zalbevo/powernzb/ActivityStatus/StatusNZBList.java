/*
 * Shows the service's NZB queue as a header above a list of NZB rows, and lets the user act on one
 * entry through a popup menu. updateView copies the queue length from the download API into
 * listLength_, and the adapter draws each row by asking the service for the NZB at that position.
 * Tapping a row looks up that NZB, stores its id as the only item in serviceActionList_, and shows
 * the popup. Choosing an action writes its id into the same object and sends it to the service,
 * with delete gated by a confirmation dialog. The row tap must come before an action, because the
 * action reuses the id the tap stored.
 */
package com.zalbevo.powernzb.ActivityStatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NZB.NZBFileCollection;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.Service.NNTPDownloadService;
import com.zalbevo.powernzb.ServiceQueueActionList;
import com.zalbevo.powernzb.quickaction.ActionItem;
import com.zalbevo.powernzb.quickaction.QuickAction;

import java.util.List;

public class StatusNZBList extends StatusListBase {

	final String LOG = "StatusQueuedList";
    TextView textView_;
    
	QuickAction mQuickAction;
    
	 /**
	  * Request object sent to the service. It is bound to the NZB queue, carries the selected ids
	  * in itemIDs_ and the chosen action in action_, and is reused across taps.
	  */
	 private ServiceQueueActionList serviceActionList_ = new ServiceQueueActionList(NNTPDownloadService.LIST_NZB);
    
	/** For the system's re-creation of the fragment; without a context no view is built. */
	public StatusNZBList()
	{
	}

	public StatusNZBList(Context cxt)
	{
		cxt_  = cxt; 	
		listAdapter_ = new QueuedFileListAdapter(cxt,0,null);
		LinearLayout l = new LinearLayout(cxt);
		l.setOrientation(LinearLayout.VERTICAL);
		
		textView_ = new TextView(cxt);
	    listView_ = new ListView(cxt);
	    listView_.setDividerHeight(10);
	    // The divider stays 10 pixels high but fully transparent, so rows are separated by a plain
	    // gap.
	    listView_.getDivider().setAlpha(0);
	    listView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    listView_.setScrollbarFadingEnabled(false);
		
		listView_.setAdapter(listAdapter_);
		l.addView(textView_);
		l.addView(listView_);
		
		view_ = l;
		
	    // The first argument of each ActionItem is the action id handed back to onItemClick and
	    // forwarded to the service as action_.
	    ActionItem delete = new ActionItem(5, "Delete", cxt.getResources().getDrawable(R.drawable.ic_qv_delete));
	    ActionItem unrar = new ActionItem(7, "Toggle Unrar", cxt.getResources().getDrawable(R.drawable.ic_qv_rar));

	    ActionItem top = new ActionItem(2, "Top", cxt.getResources().getDrawable(R.drawable.ic_qv_top));
	    ActionItem bottom = new ActionItem(4, "Bottom", cxt.getResources().getDrawable(R.drawable.ic_qv_bottom));
	
	    mQuickAction = new QuickAction(cxt);
	    
	    mQuickAction.addActionItem(delete);
	    mQuickAction.addActionItem(unrar);
	    mQuickAction.addActionItem(top);
	    mQuickAction.addActionItem(bottom);
	    
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() 
		{
			 @Override
		     public void onItemClick(QuickAction quickAction, int pos, int actionId) 
			 {
				 // The action applies to whatever ids the last row tap left in itemIDs_.
				 serviceActionList_.action_ = actionId;
				 // delete asks for confirmation first
				 if (actionId == 5)
				 {
					 AlertDialog.Builder alert = new AlertDialog.Builder(cxt_);  
					 alert.setMessage("Remove NZB from list (Any files being downloaded will be also be removed)?");  
					 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
						   public void onClick(DialogInterface dialog, int whichButton) {  
							   try 
							   {
								   // The request goes out only when OK is pressed; Cancel sends
								   // nothing.
								   nntpDownloadApi_.procQueueAction(serviceActionList_);
								} catch (RemoteException e) {
									Toast.makeText(cxt_,"Could not perform action",Toast.LENGTH_LONG).show();
								}
							   
						      
						   }  
					 });  

					 alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {  
						   public void onClick(DialogInterface dialog, int whichButton) {  
						    // Canceled.  
							   dialog.cancel();  
						   	}  
					 });  
					 alert.show();  
				 }
				 else
				 {
					 try {
							nntpDownloadApi_.procQueueAction(serviceActionList_);
						} catch (RemoteException e) {
							Toast.makeText(cxt_,"Could not perform action",Toast.LENGTH_LONG).show();
						}
				 }
				 // Runs as soon as the action is handled or the dialog is shown, so for delete the
				 // list refreshes before the user answers.
				 updateView();
		     }
		});
	      
	    mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() 
		{			
			@Override
			public void onDismiss() {
			}
		});
	    
			// A row tap selects an NZB by looking it up again through the service, not from the
			// adapter.
			listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) 
				{
					NZBFileCollection nzb = null;
					try 
					{
						nzb = nntpDownloadApi_.getNZBItem(position);
					} 
					catch (RemoteException e) 
					{
						e.printStackTrace();
					}
					
					// The selection is cleared first so a failed lookup leaves no earlier id
					// behind. With nzb null no popup is shown, so that tap leads to no action.
					serviceActionList_.itemIDs_.clear();
					if (nzb != null)
					{
						serviceActionList_.itemIDs_.add(nzb.getId());
						updateView();
				    	// The popup is anchored to the tapped row's view.
				    	mQuickAction.show(view);
					}
										
				}
			});
			updateView();
	}
	
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view_;
    }
	 
	 public void updateView()
	 {
		if (nntpDownloadApi_ != null) 
		{
			try {
				// queue 0 holds the NZBs
				listLength_ = nntpDownloadApi_.getQueueSize(NNTPDownloadService.LIST_NZB);
			} catch (RemoteException e) {
				// A failed call is shown as an empty queue.
				listLength_ = 0;
			}
		}
		else listLength_ = 0;
		listAdapter_.notifyDataSetChanged();
	 }
	
	/**
	 * Replaces the header text; the next getCount call overwrites it with the count line.
	 */
	public void setText(String text) 
	{
    	textView_.setText(text);
    }
	
	
	private class QueuedFileListAdapter extends ArrayAdapter<QueuedFile> 
	{

        public QueuedFileListAdapter(Context context, int textViewResourceId, List<QueuedFile> objects) {
            // The overridden getCount and getView never consult this list; rows come from the
            // service.
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            if(v == null) 
            {
                LayoutInflater vi = (LayoutInflater)cxt_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.nzb_list_item, null);
            }

            NZBFileCollection nzb = null;
            try {
    			// Position indexes the NZB list directly; on failure nzb stays null, and the row
    			// is hidden, so a recycled view shows no other NZB.
    			nzb = nntpDownloadApi_.getNZBItem(position);
            } 
            catch (RemoteException e) 
            {
				e.printStackTrace();
			}
            
            if(nzb != null) 
            {
            	
            	v.setBackgroundResource(R.drawable.nzb_list_item_bg);
            	
                TextView tt = (TextView) v.findViewById(R.id.nzb_list_item_title_text);
                if(nzb.getTitle() != null)
                      tt.setText(nzb.getTitle());
                else
                      tt.setText("NULL");

                tt = (TextView) v.findViewById(R.id.nzb_list_item_path_text);
                if(nzb.getPath() != null)
                	tt.setText(nzb.getPath());
                else
                	tt.setText("NULL");
                
                tt = (TextView) v.findViewById(R.id.nzb_list_item_files_left_text);
                // Remaining size is total minus completed bytes. For example, 1,000,000 total and
                // 400,000 complete formats 600,000 bytes, shown after the count of files left.
                tt.setText(Integer.toString(nzb.getNbrFilesLeft())+" ("+GD.humanReadableByteCount(nzb.getTotalSize()-nzb.getCompleteSize(), true)+")");

                tt = (TextView) v.findViewById(R.id.nzb_list_item_status_text);
                int nzb_status = nzb.getStatus();
                // Each NZB status maps to text and colour; any other value leaves the status
                // text as it was on the reused view.
                switch (nzb_status)
                {
                	case NZBFileCollection.STATUS_DOWNLOADING:
                		tt.setTextColor(Color.BLUE);
                		tt.setText("DOWNLOADING...");
                		break;
                	case NZBFileCollection.STATUS_COMPLETE:
                		tt.setTextColor(Color.GREEN);
                		tt.setText("COMPLETE");
                		break;
                	case NZBFileCollection.STATUS_ERROR:
                		tt.setTextColor(Color.RED);
                		tt.setText("ERROR");
                		break;
                	case NZBFileCollection.STATUS_UNRAR_QUEUED:
                		tt.setTextColor(Color.MAGENTA);
                		tt.setText("WAITING FOR EXTRACT/JOIN");
                		break;
                	case NZBFileCollection.STATUS_UNRAR:
                		tt.setTextColor(Color.MAGENTA);
                		tt.setText("EXTRACTING/JOINING...");
                		break;
                }
                
                // Error and par lines take no space when absent, since GONE removes them from the
                // layout. The text is also cleared so a reused view carries none over.
                tt = (TextView) v.findViewById(R.id.nzb_list_item_error_info_text);
                if (nzb.getErrorInfo() != null)
                {
                	tt.setVisibility(View.VISIBLE);
                	tt.setTextColor(Color.RED);
                    tt.setText(nzb.getErrorInfo());
                }
                else
                {
                	tt.setVisibility(View.GONE);
                	tt.setText("");
                }
                
                tt = (TextView) v.findViewById(R.id.nzb_list_item_par_info_text);
                if (nzb.getParInfo() != null)
                {
                	tt.setVisibility(View.VISIBLE);
                	tt.setTextColor(Color.WHITE);
                    tt.setText(nzb.getParInfo());
                }
                else
                {
                	tt.setVisibility(View.GONE);
                	tt.setText("");
                }
                
                CheckBox cb = (CheckBox) v.findViewById(R.id.nzb_list_item_unrar_checkbox);
            	// Any nonzero flag checks the box; only 0 leaves it unchecked.
            	if (nzb.getUnrar() == 0) cb.setChecked(false); else cb.setChecked(true);
                
                cb = (CheckBox) v.findViewById(R.id.nzb_list_item_delete_checkbox);
            	if (nzb.getDeleterar() == 0) cb.setChecked(false); else cb.setChecked(true);

            	cb = (CheckBox) v.findViewById(R.id.nzb_list_item_par_checkbox);
            	if (nzb.getPar() == 0) cb.setChecked(false); else cb.setChecked(true);

            	ProgressBar pb = (ProgressBar) v.findViewById(R.id.nzb_list_item_prog_bar);
            	// Sizes go to the bar in units of 1024 bytes so they fit the bar's int range. A 3
            	// GiB total is 3,221,225,472 bytes, beyond an int, but 3,145,728 after the
            	// division.
            	pb.setMax((int) (nzb.getTotalSize()/1024));
            	pb.setProgress((int) (nzb.getCompleteSize()/1024));
            	
            }
            else Log.e(LOG,"File got is null!");

            v.setVisibility(nzb != null ? View.VISIBLE : View.INVISIBLE);
            return v;
        }
        
        @Override
        public int getCount() { 
        	// The header line is rewritten each time the list asks for its count, keeping the
        	// shown number equal to listLength_.
        	textView_.setText("NZB Queue ("+listLength_+")  ---->");
        	return listLength_;
        }
    }
	

	
	
}
