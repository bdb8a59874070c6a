/*
 * Shows the saved Newznab indexers as a list. A tap hands the indexer to the parent to search it,
 * a long press opens a contextual bar to edit or delete it, and the options menu adds a new one.
 * The constructor inflates the layout, wires the list listeners and then loads indexers_. That one
 * list is what the adapter draws and what the click handlers index by position. Add and edit pass
 * indexers_ and listAdapter_ to Utils, while delete changes the list here and saves it through
 * Utils.
 */
package com.zalbevo.powernzb.ActivitySearch.Newznab;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NewznabAPI.APIUtils;
import com.zalbevo.powernzb.NewznabAPI.NewznabServer;
import com.zalbevo.powernzb.NewznabAPI.Utils;
import com.zalbevo.powernzb.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

public class NewznabSelectIndexerView {
	final String LOG = "NewzbinSearchView";
	Context ctx_;
	NewznabTopView top_;
   
	View view_;
	ListView listView_;
	/**
	 * Draws its rows from indexers_ rather than from a backing list of its own, so any change to
	 * indexers_ needs notifyDataSetChanged to show.
	 */
	ListAdapter listAdapter_;
	
	APIUtils.NZBApiService currentService = APIUtils.NZBApiService.NEWZNAB;
	
	/**
	 * Shared by the adapter, both click listeners and the action mode callback, so a row position
	 * is also an index into this list.
	 */
	ArrayList<NewznabServer> indexers_ = new ArrayList<NewznabServer>();
	
	public NewznabSelectIndexerView(Context ctx, NewznabTopView top){
		ctx_ = ctx;
		top_ = top;
		LayoutInflater vi =  (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		view_ =  vi.inflate(R.layout.newznab_select_indexer_view, null );       
		listView_ = (ListView)view_.findViewById(R.id.list_view);
		// Passing null objects works only because getCount and getView below are overridden to
		// read indexers_.
		listAdapter_ = new ListAdapter(ctx, 0, null );
        listView_.setAdapter(listAdapter_);
        
        listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       	 @Override
       	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           	 // The position is used directly as an index, which holds because getCount returns
           	 // indexers_.size().
           	 top_.chooseIndexer(indexers_.get(position));
            }
       });
        
       listView_.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
           @Override
           public boolean onItemLongClick(AdapterView<?> av, final View v, 
                   int pos, long id) {
        	   if((pos < indexers_.size())){
            	   // Stored in a field because the action mode callback runs later and receives no
            	   // list position.
            	   selectedIndexer = indexers_.get(pos);
            	   // The activity needed to start the action mode is reached through the parent's
            	   // own top_ field.
            	   top_.top_.getSherlockActivity().startActionMode(indexerCABCallback);
               }
               // Returning true consumes the long press, so the ordinary item click is not also
               // delivered.
               return true; 
           }
       });
        
       loadIndexers();
	}
	

	/**
	 * Set on each long press and read by the edit and delete actions; it is never cleared, so it
	 * still holds the last pressed indexer after the mode closes.
	 */
	NewznabServer selectedIndexer;
    private ActionMode.Callback indexerCABCallback = new ActionMode.Callback() {
    	// Called when the action mode is created; startActionMode() was called
    	@Override
    	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    	    MenuInflater inflater = mode.getMenuInflater();
    	    // This menu supplies the edit and delete item ids handled in onActionItemClicked.
    	    inflater.inflate(R.menu.newznab_indexers_edit_cab, menu);
    	    return true;
    	}

    	// Called each time the action mode is shown. Always called after onCreateActionMode, but
    	// may be called multiple times if the mode is invalidated.
    	@Override
    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    	    return false; // Return false if nothing is done
    	}

    	// Called when the user selects a contextual menu item
    	@Override
    	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    	    switch (item.getItemId()) {
    	        case R.id.newznab_indexer_cab_edit:
    	        	// The current indexer is passed as the last argument, where the add path in
    	        	// onOptionsItemSelected passes null.
    	        	Utils.editNewznabIndexer(ctx_, "Edit Newznab Indexer", indexers_, listAdapter_, selectedIndexer);
    	            mode.finish(); // Action picked, so close the CAB
    	            return true;
    	        case R.id.newznab_indexer_cab_delete:
    	        	AlertDialog.Builder builder = new AlertDialog.Builder(ctx_, R.style.Holo_Theme_Dialog_Alert);
            		builder.setMessage("Delete "+selectedIndexer.getName()+"?")
            		       .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            		           @Override
            		           public void onClick(DialogInterface dialog, int id) {
            		        	   // Runs only when the user confirms. The item is removed by
            		        	   // object, the rows are refreshed and the shortened list is
            		        	   // saved, in that order.
            		        	   indexers_.remove(selectedIndexer);
            		        	   listAdapter_.notifyDataSetChanged();
            		        	   Utils.saveNewznabIndexers(ctx_,indexers_);
            		           }
            		       })
            		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            		           @Override
            		           public void onClick(DialogInterface dialog, int id) {
            		               // User cancelled the dialog
            		           }
            		       })
            		       .setIcon(R.drawable.ic_qv_delete)
            		       .setTitle("Delete Indexer");
            		// Show the confirmation dialog
            		builder.show();
    	        	// The mode closes as soon as the dialog is shown, before the user answers; the
    	        	// delete still finds its target because selectedIndexer is not reset.
    	        	mode.finish();
    	        	return true;
    	        default:
    	        	mode.finish();
    	            // An unknown item still closes the bar, but false reports it as unhandled.
    	            return false;
    	    }
    	}

    	// Called when the user exits the action mode
    	@Override
    	public void onDestroyActionMode(ActionMode mode) {
    	    
    	}
    };
	
	
    /**
     * Fills indexers_ from the saved file, and if that read throws, rebuilds it from preferences
     * instead and writes the result back to the file store.
     */
    private void loadIndexers(){
    	
        if(GD.DEBUG)Log.d(LOG, "loadIndexers");
        boolean error = false;
		try {
			Utils.loadNewznabIndexers(ctx_, indexers_);
	        if(GD.DEBUG)Log.d(LOG, "loadIndexers: loaded from file OK");
		} catch (IOException e) {
	        if(GD.DEBUG)Log.d(LOG, "loadIndexers: ERROR loading from file");
			error = true;
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
	        if(GD.DEBUG)Log.d(LOG, "loadIndexers: ERROR loading from file");
			error = true;
			e.printStackTrace();
		}
		
        if(error){
        	//backup
	        Utils.loadNewznabIndexersPrefs(ctx_, indexers_);
	    	// Saving right after the fallback keeps the file store holding the list that was just
	    	// read from preferences.
	    	Utils.saveNewznabIndexers(ctx_,indexers_);
        }
        
        
        // Runs on both the file and the fallback path so the list shows whatever was loaded.
        listAdapter_.notifyDataSetChanged();
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_add_newznab:
			// At Utils.MAX_NEWZNABS indexers the add item is still reported as handled, but no
			// dialog opens.
			if(indexers_.size() < Utils.MAX_NEWZNABS){
				Utils.editNewznabIndexer(ctx_, "Add Newznab Indexer", indexers_, listAdapter_, null );
			}
			return true;
		}
		// Returning false lets the caller handle items this screen does not own.
		return false;
	}
	
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
   	 inflater.inflate(R.menu.newznab_indexers_menu, menu);
    }
	
	
    /**
     * Typed as a String adapter but shows NewznabServer names taken from indexers_ by position.
     */
    private class ListAdapter extends ArrayAdapter<String> {

        public ListAdapter(Context context, int textViewResourceId,
                List<String> objects) {
            super(context, textViewResourceId, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused as is, and a new row is inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi =  (LayoutInflater)ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.newznab_select_indexer_row, null);
            }

            TextView tv = (TextView) v.findViewById(R.id.text_view);
            tv.setText(indexers_.get(position).getName());
            
            return v;
        }
        
        @Override
        public int getCount() {
            return indexers_.size();
         }


       }

}
