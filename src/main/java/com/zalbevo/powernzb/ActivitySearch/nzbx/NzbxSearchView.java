/*
 * Builds the search form for one search source: a fixed list of categories, a query box with a
 * search icon and keyboard search action, and a history picker. Each non-empty query goes to the
 * top of a history list, which is saved to a file in the app cache directory. The query is then
 * prefixed with the selected category key and passed to the owning NzbxTopView, which runs it and
 * shows the results list. The history file is read once at construction and rewritten after every
 * change. The menu can browse the selected category with no query, or clear the history.
 */
package com.zalbevo.powernzb.ActivitySearch.nzbx;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.ActivitySearch.Newznab.NewznabSearchView;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.holoeverywhere.app.AlertDialog;

public class NzbxSearchView {
	final String LOG = "NewzbinSearchView";
	NzbxTopView top_;
	Context ctx_;
	View view_;
	
	NewznabSearchView.MyCustomAdapter categoryListAdapter;
	/**
	 * Most recent query first; after a search holds no duplicates of it. Filled by loadHistory in
	 * the constructor, before any click handler can read it.
	 */
	ArrayList<String> searchHistory;
	
	ArrayList<NzbxCategory> categories;
	NzbxCategory selectedCategory;
	
	TextView selectedCategoryTextView;
	EditText searchEditText;

	public NzbxSearchView(Context ctx, NzbxTopView top)
	{
		ctx_ = ctx;
		top_ = top;
		
	    LayoutInflater inflater = (LayoutInflater)ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    view_ = inflater.inflate(R.layout.nzbx_search_view, null);
	    
	    // Must run before the handlers below are attached, since they read searchHistory without a
	    // null check.
	    loadHistory();

	    // Looked up before selectCategory(0) below, which writes the category name into this view.
	    selectedCategoryTextView = (TextView)view_.findViewById(R.id.current_category_textview);
		// Each entry pairs a display name with the key that search() puts in front of the query
		// text; the list order is the position used by the category list clicks.
		categories = new ArrayList<NzbxCategory>();
		categories.add(new NzbxCategory("All", ""));
		categories.add(new NzbxCategory("Tv", "@tv"));
		categories.add(new NzbxCategory("Tv > SD", "@tv-sd"));
		categories.add(new NzbxCategory("Tv > HD", "@tv-hd"));
		categories.add(new NzbxCategory("Movies", "@movies"));
		categories.add(new NzbxCategory("Movies > SD", "@movies-sd"));
		categories.add(new NzbxCategory("Movies > HD", "@movies-hd"));
		categories.add(new NzbxCategory("PC", "@pc"));
		categories.add(new NzbxCategory("Audio", "@audio"));
		categories.add(new NzbxCategory("Comics", "@comics"));
		categories.add(new NzbxCategory("Console", "@console"));
		categories.add(new NzbxCategory("XXX", "@xxx"));
		selectCategory(0);
		
		ListView categoriesListView = (ListView)view_.findViewById(R.id.categories_listview);
		categoriesListView.setAdapter(new ArrayAdapter<NzbxCategory>(ctx_, R.layout.simple_list_item_1,categories));
		categoriesListView.setOnItemClickListener(new OnItemClickListener(){

			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) 
			{
				selectCategory(position);
			}
		});
		
		searchEditText = (EditText)view_.findViewById(R.id.search_edittext);
		searchEditText.setOnEditorActionListener(new OnEditorActionListener(){

			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent keyEvent) 
			{
				boolean handled = false;
				// Only the search action is consumed; returning false for other actions leaves
				// them to the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
				    // hide keyboard
					top_.top_.hideKeyboard();					
					search();
					handled = true;
				}
				return handled;
			}
			
		});
		ImageView search = (ImageView)view_.findViewById(R.id.search_image);
		search.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) 
			{
				search();
			}
		});
		ImageView history = (ImageView)view_.findViewById(R.id.history_image);
		history.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Copied into an array for the dialog; the index of the tapped item maps back to
				// the same position in searchHistory, and choosing one only fills the edit box
				// without searching.
				String [] items = new String[searchHistory.size()];
				for(int i=0;i<searchHistory.size();++i)
				{
					items[i] = searchHistory.get(i);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx_,R.style.Holo_Theme_Dialog_Alert);
				builder.setTitle("Search History");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				           // The 'which' argument contains the index position
				           // of the selected item				    	   
				    	   searchEditText.setText(searchHistory.get(which));
				           
				       }
				});
				builder.show();
			}
		});
	}
	private void selectCategory(int position) 
	{
		// A position past the end keeps the previous category, but the label is still refreshed.
		if(position < categories.size())
			selectedCategory = categories.get(position);
		
		selectedCategoryTextView.setText(selectedCategory.getName()); // may change so always show
	}
	private void search() 
	{
		String searchStr = searchEditText.getText().toString(); 
		if(GD.DEBUG) Log.d(LOG, "search: "+searchStr);
		// An empty query does nothing: no history entry and no search.
		if(searchStr.length() > 0)
		{
			// stupid simple add to top of list, remove duplicates then remove last element if over 50 but.
			Iterator<String> i = searchHistory.iterator();
			while(i.hasNext())
			{
				String entry = i.next();
				if(entry.contentEquals(searchStr))
					i.remove();
			}
			// The trim happens before the insert, so the list can reach 51: with 50 entries and a
			// new query nothing is trimmed and the add makes 51; the next search trims back to 50
			// before adding.
			while(searchHistory.size() > 50)
				searchHistory.remove(searchHistory.size()-1);
			
			searchHistory.add(0, searchStr); // add latest to the history
			saveHistory();
		
			// The request is the category key, a space, then the text, e.g. key "@tv-hd" and text
			// "foo" become "@tv-hd foo".
			top_.search(selectedCategory.getKey()+" "+searchStr);
		}
	}
	/**
	 * A missing, unreadable or incompatible file is treated as empty history.
	 */
	void loadHistory() {
	    File cacheDir = AppSettings.getCacheDirFile(ctx_);
		FileInputStream fis = null;
		try 
	    {
	    	fis = new FileInputStream(new File(cacheDir,"newzbin_search_hist.dat"));
	    	ObjectInputStream in = new ObjectInputStream(fis);
	        // Reads back the list written by saveHistory under the same file name.
	        searchHistory = (ArrayList<String>) in.readObject();
	        if(GD.DEBUG) Log.d(LOG,"newxbin search history loaded ok");
	        in.close();
	    }
	    catch(IOException ex) 
	    {
	    	searchHistory = new ArrayList<String>();
	    }
	    catch(ClassNotFoundException ex) 
	    {
	    	searchHistory = new ArrayList<String>();
	    }
	    finally
	    {
	    	// Closes the file stream even when the object stream failed to open or the read threw
	    	// before in.close() ran.
	    	IOUtils.closeQuietly(fis);
	    }
	    	    
	}
	
	/**
	 * Rewrites the whole file from the in-memory list, creating the cache directory first if
	 * needed. On failure a toast shows the exception and the in-memory list keeps its changes.
	 */
	void saveHistory()
	{
		File cacheDir = AppSettings.getCacheDirFile(ctx_);
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}

		FileOutputStream fos = null;
		try 
		{
			fos = new FileOutputStream(new File(cacheDir,"newzbin_search_hist.dat"));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(searchHistory);
			out.close();
		} catch (IOException e) 
		{
			Toast.makeText(ctx_, "Error saving Search History list: "+e.toString(), Toast.LENGTH_LONG).show();
		}
		finally
		{
			IOUtils.closeQuietly(fos);
		}
	}

	public void onResume() {
		updateView();		
	}

	public void onPause() {
		
	}

	public void updateView() {
		// TODO update menu options?
		
	}

	
	
	/* Menu */
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch(item.getItemId())
		  {
		  	case R.id.browse_cat:
		  		// Browsing sends only the category key, with no query text.
		  		top_.search(selectedCategory.getKey());
		  		return true;
		  	case R.id.delete_history:
		  		// Clearing is saved at once, so the loaded history is empty on the next
		  		// construction.
		  		searchHistory.clear();
		  		saveHistory();
		  		return true;
		  }
		return false;
	}
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		inflater.inflate(R.menu.nzbx_search_menu, menu);	
		
	}
}
