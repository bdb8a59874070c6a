/*
 * Keeps a user-edited list of RSS channels, stored as one serialized list in the app cache
 * directory, and shows it as rows. A tap hands the channel to RSSTopView, a long press offers a
 * delete popup, and the options menu adds a channel through a dialog built in code. The list is
 * loaded in the constructor before the adapter reads it, and each change saves the whole list and
 * refreshes the rows. If no saved list can be read, two example channels are used.
 */
package com.zalbevo.powernzb.ActivitySearch.RSS;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.Analytics;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.RSS.RSSChannel;
import com.zalbevo.powernzb.common.ParSourceFile;
import com.zalbevo.powernzb.quickaction.ActionItem;
import com.zalbevo.powernzb.quickaction.QuickAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class RSSChannelListView {
	final String LOG = "ParView";
	Context ctx_;
	/**
	 * Built near the end of the constructor; the long-click listener only reaches it after
	 * construction has finished.
	 */
	QuickAction mQuickAction;
	
	RSSTopView top_;
   
	View view_;
	ListView listView_;
	RSSChannelListAdapter listAdapter_;
	Spinner webSpinner_;
	
	/**
	 * Assigned on both paths of loadChannelList, so it is set before the adapter first asks for a
	 * count.
	 */
	ArrayList<RSSChannel> channels;
	ListView list_;
	
	public RSSChannelListView(Context ctx, RSSTopView top){
		ctx_ = ctx;
		top_ = top;
		
		LayoutInflater vi =  (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		view_ =  vi.inflate(R.layout.rss_channel_view, null );
		
		
		// Must run before the adapter is attached, since getCount and getView read channels.
		loadChannelList();
		
	  	listView_ = (ListView)view_.findViewById(R.id.rss_channel_view_list_view);
        // Null objects are fine here because getCount and getView are overridden to read channels.
        listAdapter_ = new RSSChannelListAdapter(ctx, 0, null );
        listView_.setAdapter(listAdapter_);
        
        
        
		//Row click
		listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	    Analytics.postEvent("button-select-rss");
        		// The tapped position indexes channels directly, matching getCount.
        		top_.selectRSSChannel(channels.get(position));
            }
		});
			
		//Row long click
		listView_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, final View v, 
                    int pos, long id) {
            	mQuickAction.show(v);
            	// Stored for the popup's click listener, which does not receive the list position.
            	selected = pos;
                return true; //Consumed
            }
        });
        
        //Setup quick action / actions bar style contex menu
		
		ActionItem deleteItem 		= new ActionItem(5, "Delete", ctx_.getResources().getDrawable(R.drawable.ic_qv_delete));
		
		//create QuickAction
		 mQuickAction 	= new QuickAction(ctx_);
		  
		//add action items into QuickAction
		mQuickAction.addActionItem(deleteItem);
		
		//Set listener for action item clicked
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				// selected is an int, so this calls remove(int) and removes by index. The list is
				// saved before the rows are refreshed.
				channels.remove(selected);
				saveChannelList();
				listAdapter_.notifyDataSetChanged();
			}
		});
	}
		
	/**
	 * Index of the last long-pressed row; it is only meaningful while the popup opened from that
	 * press is showing.
	 */
	int selected;
	
	
	void loadChannelList(){
		File cacheDir = AppSettings.getCacheDirFile(ctx_);
		
		
		FileInputStream fis = null;
		try{

            fis = new FileInputStream(new File(cacheDir,"rss_channel.dat"));
            ObjectInputStream in = new ObjectInputStream(fis);
            // The file holds whatever saveChannelList last wrote, so the cast assumes that same
            // list type.
            channels = (ArrayList<RSSChannel>) in.readObject();
            if(GD.DEBUG)Log.d(LOG, "queue loaded OK");
            // Closing the object stream also closes fis; the closeQuietly in finally covers the
            // paths where an exception skips this line.
            in.close();
		}catch(IOException | ClassNotFoundException e){
			// No saved list, fall back to example channels
			channels = new ArrayList<RSSChannel>();
			RSSChannel chan = new RSSChannel();
			chan.setTitle("Binsearch music (Example)");
			chan.setUrl("http://rss.binsearch.net/rss.php?max=50&g=alt.binaries.music");
			channels.add(chan);
			RSSChannel chan1 = new RSSChannel();
			chan1.setTitle("Binsearch dvd (Example)");
			chan1.setUrl("http://rss.binsearch.net/rss.php?max=50&g=alt.binaries.dvd");
			channels.add(chan1);
		}finally{
			IOUtils.closeQuietly(fis);
		}
	}
	
	/**
	 * Overwrites the whole file with the current list. On an IOException only a toast is shown and
	 * the in-memory list stays changed.
	 */
	void saveChannelList(){
		File cacheDir = AppSettings.getCacheDirFile(ctx_);
		
		// The directory is created first so the file stream can open on a first save.
		if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
	
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(cacheDir,"rss_channel.dat"));
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(channels);
            out.close();
           
        } catch (IOException e) {
            Toast.makeText(ctx_, "Error saving RSS list: "+e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            IOUtils.closeQuietly(fos);
        }
	}
	
	public void onResume() {
		updateView();
	}

	public void onPause() {
		
	}
	
	public void updateView(){
		
	}
	
	
	//Menus
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_add:
			// The dialog is built in code, and only its buttons close it apart from cancel.
			final Dialog dialog = new Dialog(ctx_,R.style.Holo_Theme_Dialog);
			dialog.setTitle("Enter RSS details");
			dialog.setCancelable(true);
			LinearLayout layout = new LinearLayout(ctx_);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			TextView lable = new TextView(ctx_);
			lable.setText("Name:");
			layout.addView(lable);
			
			final EditText titleEditText = new EditText(ctx_);
			titleEditText.setText("");
			layout.addView(titleEditText);
			
			TextView label2 = new TextView(ctx_);
			label2.setText("Link (paste if necessary):");
			layout.addView(label2);
			
			final EditText linkEditText = new EditText(ctx_);
			linkEditText.setText("");
			layout.addView(linkEditText);
			
			LinearLayout layoutBut = new LinearLayout(ctx_);
			Button saveButton = new Button(ctx_);
			saveButton.setText("OK");
			saveButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			layoutBut.addView(saveButton);
			saveButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String title = titleEditText.getText().toString();
					String link = linkEditText.getText().toString();
					// Both fields must be non-empty, or the tap does nothing and the dialog stays
					// open; text made only of spaces still passes.
					if((!title.contentEquals(""))&&(!link.contentEquals(""))){
						RSSChannel chan = new RSSChannel();
						chan.setTitle(title);
						chan.setUrl(link);
						// The new channel is added at the end, then the list is saved and the rows
						// refreshed before the dialog closes.
						channels.add(chan);
						saveChannelList();
						listAdapter_.notifyDataSetChanged();
						dialog.dismiss();
					}
				}});
			
			
			
			Button cancelButton = new Button(ctx_);
			cancelButton.setText("Cancel");
			cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			layoutBut.addView(cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}});
			layout.addView(layoutBut);
			
			
			
			// set the custom dialog layout
			dialog.setContentView(layout);
			dialog.show();
			
			// The item counts as handled once the dialog is shown, whether or not a channel is
			// added.
			return true;
      
			
		}
		return false;
	}
	
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
   	 inflater.inflate(R.menu.rss_channel_menu, menu);
    }
	
	
	/**
	 * Declared over ParSourceFile but shows the titles from channels by position.
	 */
	private class RSSChannelListAdapter extends ArrayAdapter<ParSourceFile> {

        public RSSChannelListAdapter(Context context, int textViewResourceId,
                List<ParSourceFile> objects) {
            super(context, textViewResourceId, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused, and a new row is inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi =  (LayoutInflater)ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.rss_channel_view_list_row, null);
            }

            TextView tv = (TextView) v.findViewById(R.id.rss_channel_title);
            tv.setText(channels.get(position).getTitle());
            
            return v;
        }
        
        @Override
        public int getCount() {
            return channels.size();
         }


       }
	
	
}
