/*
 * Keeps a user-edited list of named download categories, each with an optional path, stored as a
 * serialized ArrayList in the cache directory. The constructor opens an edit dialog whose Add and
 * Remove buttons change the in-memory list, save the whole list, and then reload it from disk to
 * refill the spinner, so the file decides what is shown after every edit. loadCatagories reads the
 * current file, falls back to an older file of plain names, and otherwise yields an empty list;
 * populateSpinner and getPath are static helpers used outside the dialog.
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

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.holoeverywhere.widget.Spinner;

public class EditCatagories
{
	static public class NzbCategories implements Serializable
	{
		/**
		 * Fixed so category files written earlier still deserialize; changing it or the field
		 * types makes saved files fail to load, and loadCatagories then skips them.
		 */
		private static final long serialVersionUID = 1L;
		String name;
		String path;
	}

	static final String LOG = "EditCatagories";

	Dialog dialog;
	/**
	 * Null until updateEditSpinner first runs in the constructor, then replaced by a fresh load
	 * after each save.
	 */
	ArrayList<NzbCategories> catagories;
	Spinner spinner;
		final Context ctx;

	public EditCatagories(final Context context)
	{
		ctx = context;
		dialog = new Dialog(context, R.style.Holo_Theme_Dialog);
		dialog.setContentView(R.layout.edit_catagories_view);
		dialog.setTitle("Edit Categories");
		dialog.setCancelable(true);
		spinner = (Spinner) dialog.findViewById(R.id.edit_cat_spinner);

		Button remove = (Button) dialog
				.findViewById(R.id.edit_cat_remove_button);
		remove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// -1 means the spinner has no selection, as with an empty list; positions match
				// list indexes because this spinner has no placeholder entry.
				int sel = spinner.getSelectedItemPosition();
				if(sel!=-1)
				{
					catagories.remove(sel);
					saveCatagories(context,catagories);
					updateEditSpinner();
				}

			}
		});

		Button add = (Button) dialog.findViewById(R.id.edit_cat_add_button);
		add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
        		EditText et = (EditText) dialog.findViewById(R.id.edit_cat_edit_text);
        		String cat = et.getText().toString();
				EditText et_path = (EditText) dialog.findViewById(R.id.edit_cat_path_edit_text);
				String path = et_path.getText().toString().trim();

				// The name is not trimmed but the path is, so a path of only spaces is stored as
				// null; duplicate names are accepted.
				if(cat != null && !cat.contentEquals(""))
				{
						NzbCategories c = new NzbCategories();
						c.name = cat;
						if(path != null && !path.contentEquals(""))
						   c.path = path;
						else
							c.path = null;
						catagories.add(c);

						saveCatagories(context,catagories);
						updateEditSpinner();

						// The reload keeps the saved order and new items are appended, so the last
						// position is the item just added.
						spinner.setSelection(catagories.size() - 1, true); // select new item
				}
			}
		});

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copies the window's current attributes so that only the width changes when they are
		// applied after show.
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;


		// Must run before the buttons are used, since it loads the list that both handlers change.
		updateEditSpinner();
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}

	private void updateEditSpinner()
	{
		// Reloads from disk rather than reusing the list, so the spinner shows what the file
		// holds.
		catagories = loadCatagories(ctx);

		ArrayList<String> spin_strings = new ArrayList<String>();
		for (int n = 0; n < catagories.size(); n++)
		{
			spin_strings.add(catagories.get(n).name);
		}
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, spin_strings);
	    spinner.setAdapter(spinnerArrayAdapter);
	}

	private static void saveCatagories(Context ctx, ArrayList<NzbCategories> catagories)
	{

		File cacheDir = AppSettings.getCacheDirFile(ctx);
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}

		FileOutputStream fos = null;
		try
		{
			// Overwrites the whole file with the full list each time, under a different name from
			// the older format that loadCatagories also reads.
			fos = new FileOutputStream(new File(cacheDir, "catagories_new.dat"));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(catagories);
			out.close();
		}
		catch(IOException e)
		{
			// Failures are shown to the user but not returned, so callers go on to reload whatever
			// the file now holds.
			Toast.makeText(ctx, "Error saving catagories.dat: " + e.toString(), Toast.LENGTH_LONG).show();
		}
		finally
		{
			IOUtils.closeQuietly(fos);
		}
	}

	// returns an empty list if no file could be loaded
	public static ArrayList<NzbCategories> loadCatagories(Context ctx)
	{
		File cacheDir = AppSettings.getCacheDirFile(ctx);
		File cats_file = new File(cacheDir, "catagories_new.dat");
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(cats_file);
			ObjectInputStream in = new ObjectInputStream(fis);
			// Returns the list as deserialized, which may be empty; only a read or class failure
			// moves on to the older file.
			ArrayList<NzbCategories> cats = (ArrayList<NzbCategories>) in.readObject();

			if (GD.DEBUG) Log.d(LOG, "NEW catagories loaded OK");
			in.close();
			return cats;
		}
		catch (IOException e)
		{
			if (GD.DEBUG) Log.d(LOG, "failes new:" + e.toString());
		}
		catch (ClassNotFoundException e)
		{
			if (GD.DEBUG) Log.d(LOG, "failes new:" + e.toString());
		}
		finally
		{
			IOUtils.closeQuietly(fis);
		}

		// try old version that's only strings (no paths)
		File old_cats_file = new File(cacheDir, "catagories.dat");
		if (old_cats_file.exists())
		{
			try
			{
				fis = new FileInputStream(old_cats_file);
				ObjectInputStream in = new ObjectInputStream(fis);
				// The older format stored only names, so each becomes a category with a null path,
				// which getPath resolves to the name.
				ArrayList<String> old_cats = (ArrayList<String>) in.readObject();

				if (GD.DEBUG) Log.d(LOG, "OLD catagories loaded OK");
				in.close();
				ArrayList<NzbCategories> ret = new ArrayList<NzbCategories>();
				// A null list in the old file falls through to the empty result below instead of
				// being returned.
				if(old_cats != null)
				{
					for (int n = 0; n < old_cats.size(); n++)
					{
						NzbCategories c = new NzbCategories();
						c.name = old_cats.get(n);
						c.path = null;
						ret.add(c);
					}
					return ret;
				}
			}
			catch (IOException e) { }
			catch (ClassNotFoundException e) { }
			finally { IOUtils.closeQuietly(fis); }
		}

		if (GD.DEBUG) Log.d(LOG, "NO category files found");
		ArrayList<NzbCategories> cats = new ArrayList<NzbCategories>(); // return empty list

		return cats;
	}

	// fills the spinner with "[No Category]" followed by the saved categories
	public static void populateSpinner(Context ctx, Spinner spinner)
	{
		ArrayList<NzbCategories> catagories = loadCatagories(ctx);

		ArrayList<String> spin_strings = new ArrayList<String>(); // for spinner
		// Position 0 is the placeholder, so spinner position p is category p - 1 in the loaded
		// list.
		spin_strings.add(0, "[No Category]");
		for (int n = 0; n < catagories.size(); n++)
		{
			spin_strings.add(catagories.get(n).name);
		}

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, spin_strings);
	    spinner.setAdapter(spinnerArrayAdapter);

		// set default spinner item
		int lc = AppSettings.getIntOption(ctx,"last_catagory",0);
		// The stored position is kept only while it still fits: 3 with two categories, three
		// entries in all, falls back to the placeholder.
		if(lc >=0 && lc < spin_strings.size())
			spinner.setSelection(lc);
		else spinner.setSelection(0);
	}

	/**
	 * Returns the path, or the name when no path was set, or an empty string past the end; n must
	 * not be negative. With tv (no path) and films (path movies/hd), 0 gives tv, 1 gives movies/hd
	 * and 2 gives an empty string.
	 */
	public static String getPath(Context ctx, int n)
	{
		// Reads the file again on every call.
		ArrayList<NzbCategories> catagories = loadCatagories(ctx);
		if(n < catagories.size())
			if(catagories.get(n).path !=null)
				return catagories.get(n).path;
			else return catagories.get(n).name;
		else return "";
	}

}
