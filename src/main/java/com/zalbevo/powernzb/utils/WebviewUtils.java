/*
 * Manages the user's custom webviews (WebpageData entries of name, URL and regex), stored by Java
 * serialization as "webviews.dat" in the app cache directory. Constructing WebviewUtils builds and
 * shows an edit dialog at once. Its add and remove buttons change the sites list, save the whole
 * list with saveWebviews, then reload it from disk through updateEditSpinner, so the spinner shows
 * the list as read back from the file. loadWebviews and populateSpinner are static and work
 * without the dialog.
 */
package com.zalbevo.powernzb.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbevo.powernzb.ActivitySearch.webview.WebpageData;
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

import org.apache.commons.io.IOUtils;
import org.holoeverywhere.widget.Spinner;

public class WebviewUtils
{
	static final String LOG="EditCatagories";
	final Context ctx;
	Spinner spinner;
	/**
	 * Replaced by a fresh list from disk on each updateEditSpinner call. Spinner positions index
	 * straight into it because the adapter is built on this same list.
	 */
	ArrayList<WebpageData> sites;
    Dialog dialog;
	
	public WebviewUtils(Context context)
	{
		ctx=context;
		
		dialog = new Dialog(context,R.style.Holo_Theme_Dialog);
        dialog.setContentView(R.layout.edit_webviews_view);
        dialog.setTitle("Edit Custom Webviews");
        dialog.setCancelable(true);
		spinner=(Spinner)dialog.findViewById(R.id.edit_webview_spinner);
		
        Button remove = (Button)dialog.findViewById(R.id.edit_webview_remove_button); 
	    remove.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) 
	        {
	        	// getSelectedItemPosition() returns -1 when nothing is selected, as with an empty
	        	// list, and then nothing is removed.
	        	int sel=spinner.getSelectedItemPosition();
	        	if(sel!=-1)
	        	{
		        	sites.remove(sel);
		    		saveWebviews(ctx, sites);
		    		updateEditSpinner();
	        	}	
	        }
	    });
	    
	    Button add = (Button)dialog.findViewById(R.id.edit_webview_add_button); 
	    add.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) 
	        {
	        	EditText et=(EditText)dialog.findViewById(R.id.edit_webview_name_edit_text);
	    		String name=et.getText().toString();
	    		EditText et1=(EditText)dialog.findViewById(R.id.edit_webview_url_edit_text);
	    		// The name is used as typed, while the URL and regex are trimmed; if any of the
	    		// three is empty, the click does nothing.
	    		String url=et1.getText().toString().trim();
	    		EditText et2=(EditText)dialog.findViewById(R.id.edit_webview_regex_edit_text);
	    		String regex=et2.getText().toString().trim();
	    		
	    		if(name==null || name.contentEquals("") || url==null || url.contentEquals("") || regex==null || regex.contentEquals(""))
	    		{
	    			//do nothing, empty text boxes
	    		}	
	    		else
	    		{
		    		WebpageData c=new WebpageData(name, url, regex);
		    		sites.add(c);
		    		
		    		saveWebviews(ctx, sites);
		    		updateEditSpinner();
		    		// Selects the new entry, which is last in the reloaded list.
		    		spinner.setSelection(sites.size()-1,true);
	    		}	
	        }
	    });
	    // Copies the window's current attributes, sets the width to fill the parent, and applies
	    // the result after show().
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(dialog.getWindow().getAttributes());
	    lp.width = WindowManager.LayoutParams.FILL_PARENT;
	    
		updateEditSpinner();
	    dialog.show();
	    dialog.getWindow().setAttributes(lp);
 
	}
	
	private void updateEditSpinner()
	{
		sites=loadWebviews(ctx);
		ArrayAdapter<WebpageData> adapter=new ArrayAdapter<WebpageData>(ctx,android.R.layout.simple_spinner_item,sites);
		spinner.setAdapter(adapter);
	}
	
	private static void saveWebviews(Context ctx,ArrayList<WebpageData> sites)
	{
		// Creates the cache directory if needed and overwrites webviews.dat with the whole list.
		// An I/O error only shows a toast; callers are not told. closeQuietly also closes fos when
		// the ObjectOutputStream was never created.
		File cacheDir=AppSettings.getCacheDirFile(ctx);
        if(!cacheDir.exists())
        	cacheDir.mkdirs();
        FileOutputStream fos = null;
        try
        {
        	fos = new FileOutputStream(new File(cacheDir,"webviews.dat"));
	        ObjectOutputStream out = new ObjectOutputStream(fos);
	        out.writeObject(sites);
	        out.close();
        }
        catch (IOException e)
        {
        	Toast.makeText(ctx, "Error saving webviews.dat: "+e.toString(), Toast.LENGTH_LONG).show();
        }    
        finally
        {
        	IOUtils.closeQuietly(fos);
        }
	}
	
	/**
	 * Returns the stored list, or a new empty list when the file is missing, unreadable or holds
	 * an unknown class. The file is read with an unchecked cast to ArrayList<WebpageData>.
	 */
	public static ArrayList<WebpageData> loadWebviews(Context ctx)
	{
		File cacheDir=AppSettings.getCacheDirFile(ctx);
    	File webview_file=new File(cacheDir,"webviews.dat");

		FileInputStream fis = null;
		try
	    {
			  fis = new FileInputStream(webview_file);
			  ObjectInputStream in = new ObjectInputStream(fis);
			  ArrayList<WebpageData> obj=(ArrayList<WebpageData>)in.readObject();
			  if(GD.DEBUG) Log.d(LOG,"NEW catagories loaded OK");
			  in.close();
			  return obj;
	    }
	    catch (IOException e)
	    {
	    	if(GD.DEBUG) Log.d(LOG,"failes new:"+e.toString());
	    }
	    catch (ClassNotFoundException e)
	    {
	    	if(GD.DEBUG) Log.d(LOG,"failes new:"+e.toString());
	    }
	    finally
	    {
	    	IOUtils.closeQuietly(fis);
	    }
	    if(GD.DEBUG) Log.d(LOG,"NO webview files found");
	    return new ArrayList<WebpageData>();
	    
	}
	
	public static void populateSpinner(Context ctx,Spinner spinner)
	{
		ArrayList<WebpageData> sites=loadWebviews(ctx);
		ArrayList<String> spin_strings=new ArrayList<String>();
	    for(int n=0;n<sites.size();n++)
	    {
	    	spin_strings.add(sites.get(n).getTitle());
	    }
	    
	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ctx,android.R.layout.simple_spinner_item,spin_strings);
	    spinner.setAdapter(spinnerArrayAdapter);
	    // Restores the saved "last_catagory" index when it is in range, otherwise selects the
	    // first item. For example, a saved 5 with three sites selects 0.
	    int lc=AppSettings.getIntOption(ctx, "last_catagory", 0);
	    if(lc<0 || lc>=spin_strings.size())
	    	spinner.setSelection(0);
	    else
	    	spinner.setSelection(lc);
	    
	}	
	
}
