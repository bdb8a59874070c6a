/*
 * Manages the Newznab indexers the user sets up: a dialog to add or edit one, and two stores for
 * the list. One store is a serialized file in the cache directory and the other is a set of
 * numbered SharedPreferences keys. Saving writes the file first and the preferences second; each
 * load method clears a list the caller owns and then refills it from one store. Each indexer's
 * capabilities are cached as a separate serialized file whose name the caller gives. The dialog
 * changes the shared list in place, refreshes the given adapter and saves straight away.
 */
package com.zalbevo.powernzb.NewznabAPI;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Spinner;

public class Utils {

	private static final String LOG = "Utils";
	/**
	 * This is the number of preference slots, numbered 0 to 15. Servers beyond the sixteenth are
	 * written to the file but not to the preferences.
	 */
	public static final int MAX_NEWZNABS = 16;
	
	/**
	 * When editServer is given, the dialog is filled from it; otherwise it is filled from the
	 * preset the user picks in the spinner. On a valid confirm, the server is either updated in
	 * place or appended to indexers, and both stores are written.
	 */
	public static void editNewznabIndexer( final Context context , String title, final ArrayList<NewznabServer> indexers, 
			final BaseAdapter adapter, final NewznabServer editServer) {
		final Dialog dialog = new Dialog(context, R.style.Holo_Theme_Dialog);
		dialog.setContentView(R.layout.edit_newznab_view);
		dialog.setTitle(title);
		dialog.setCancelable(true); 

		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
		final ArrayList<NewznabServer> spinnerArray =  new ArrayList<NewznabServer>();
		
		// These are the preset entries; the first has an empty host so the user can type one in.
		NewznabServer n = new NewznabServer();
		n.setName("Custom");	
		n.setHost("");
		spinnerArray.add(n);
		
		n = new NewznabServer();
		n.setName("NZB MATRIX.eu");	
		n.setHost("http://www.nzb-matrix.eu/");
		spinnerArray.add(n);

		n = new NewznabServer();
		n.setName("NZB.su");	
		n.setHost("http://nzb.su/");
		spinnerArray.add(n);
		
		n = new NewznabServer();
		n.setName("DOG NZB");	
		n.setHost("http://dognzb.cr/");
		spinnerArray.add(n);

		n = new NewznabServer();
		n.setName("Usenet Crawler");	
		n.setHost("http://usenet-crawler.com/");
		spinnerArray.add(n);
		
		n = new NewznabServer();
		n.setName("NZBS.org");	
		n.setHost("http://nzbs.org/");
		spinnerArray.add(n);
		
		n = new NewznabServer();
		n.setName("NZBS.in");	
		n.setHost("https://nzbs.in/");
		spinnerArray.add(n);
		
		n = new NewznabServer();
		n.setName("NewzTown");	
		n.setHost("http://newztown.co.za/");
		spinnerArray.add(n);

		n = new NewznabServer();
		n.setName("OZNZB");	
		n.setHost("https://www.oznzb.com/");
		// Choosing this preset ticks the ignore-certificate box through the selection listener
		// below.
		n.setIgnoreCert(true);
		spinnerArray.add(n);
		
		// The spinner labels each preset using NewznabServer's toString.
		ArrayAdapter<NewznabServer> spinnerArrayAdapter = new ArrayAdapter<NewznabServer>(context,
				android.R.layout.simple_spinner_item, spinnerArray);
		spinner.setAdapter(spinnerArrayAdapter);
		
		final EditText nameEditText = (EditText) dialog.findViewById(R.id.name_edittext);
		final EditText hostEditText = (EditText) dialog.findViewById(R.id.url_edittext);
		final EditText apiEditText = (EditText) dialog.findViewById(R.id.api_edittext);
		final CheckBox altConnection = (CheckBox) dialog.findViewById(R.id.alt_connection_checkbox);
		final CheckBox ignoreCert = (CheckBox) dialog.findViewById(R.id.ignore_cert_checkbox);
		
		// Fills the fields from the server being edited; while editing, the spinner listener below
		// leaves these fields alone.
		if( editServer != null) {
			nameEditText.setText(editServer.getName());
			hostEditText.setText(editServer.getHost());
			apiEditText.setText(editServer.getApi());
			altConnection.setChecked(editServer.isAltConnection());
			ignoreCert.setChecked(editServer.isIgnoreCert());
		}
		
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Presets fill fields only when a new server is being added. Presets never touch
				// the API key field.
				if( editServer == null ) {
					nameEditText.setText(spinnerArray.get(arg2).getName());
					hostEditText.setText(spinnerArray.get(arg2).getHost());
					altConnection.setChecked(spinnerArray.get(arg2).isAltConnection());
					ignoreCert.setChecked(spinnerArray.get(arg2).isIgnoreCert());
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		
		Button addButton = (Button) dialog.findViewById(R.id.add_button);
		if( editServer != null) {
			addButton.setText("Save");
		}
		addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String name = nameEditText.getText().toString();
				String host = hostEditText.getText().toString();
				String api  = apiEditText.getText().toString();
				
				// The checks run in order and stop at the first failure, which shows a toast and
				// leaves the dialog open. The name must be non-empty, the host must start with
				// "http" (so "https" also passes), and the API key must be at least 8 characters.
				if( name.length() == 0) {
					Toast.makeText(context, "Please enter a name for this Indexer", Toast.LENGTH_LONG).show();
				} else if(! host.startsWith("http")) {
					Toast.makeText(context, "URL should start with http", Toast.LENGTH_LONG).show();
				} else if(  api.length() < 8 ) {
					Toast.makeText(context, "Please enter a valid API Key", Toast.LENGTH_LONG).show();
				} else {
					// Editing changes the object that is already in indexers, so nothing needs to
					// be added. Both branches set enabled to true.
					if( editServer != null) {
						editServer.setName(name);
						editServer.setHost(host);
						editServer.setApi(api);
						editServer.setEnabled(true);
						editServer.setAltConnection(altConnection.isChecked());
						editServer.setIgnoreCert(ignoreCert.isChecked());
						adapter.notifyDataSetChanged();
						// Every confirm writes the whole list to both stores.
						Utils.saveNewznabIndexers(context, indexers);
					} else {
						NewznabServer n = new NewznabServer();
						n.setName(name);
						n.setHost(host);
						n.setApi(api);
						n.setEnabled(true);
						n.setAltConnection(altConnection.isChecked());
						n.setIgnoreCert(ignoreCert.isChecked());
						indexers.add(n);
						adapter.notifyDataSetChanged();
						Utils.saveNewznabIndexers(context, indexers);
					}
					dialog.dismiss();
				}
			}
		});		

		// Copies the dialog's window attributes with the width set to full, and applies them after
		// show() has been called.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		dialog.show();
		
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Writes the servers into slots 0 to 15, six keys per slot. Keys in slots beyond the list's
	 * size are removed, so that stale entries left from a longer earlier list do not come back on
	 * load.
	 */
	public static void saveNewznabIndexersPrefs( Context ctx, ArrayList<NewznabServer> servers) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor= prefs.edit();

		for(int n = 0; n < MAX_NEWZNABS; n++ ) {
			if ( n < servers.size() ) {
				editor.putString("newznab_name_" + n, servers.get(n).getName());
				editor.putString("newznab_host_" + n, servers.get(n).getHost());
				editor.putString("newznab_api_" + n,  servers.get(n).getApi());
				editor.putBoolean("newznab_enabled_" + n,  servers.get(n).isEnabled());
				editor.putBoolean("newznab_altconn_" + n,  servers.get(n).isAltConnection());
				editor.putBoolean("newznab_cert_" + n,  servers.get(n).isIgnoreCert());
			} else {
				editor.remove("newznab_name_" + n);
				editor.remove("newznab_host_" + n);
				editor.remove("newznab_api_" + n);
				editor.remove("newznab_enabled_" + n);
				editor.remove("newznab_altconn_" + n);
				editor.remove("newznab_cert_" + n);
			}
		}
		// commit writes synchronously and returns only once the write has finished.
		editor.commit();
	}

	/**
	 * Rebuilds servers from the preference slots in slot order. Any slot missing a name, host or
	 * key, or with enabled false, is skipped, so a server saved as disabled is not loaded from
	 * here.
	 */
	public static void loadNewznabIndexersPrefs( Context ctx, ArrayList<NewznabServer> servers) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		servers.clear();

		for(int n = 0; n < MAX_NEWZNABS; n++ ) {
			String name = prefs.getString("newznab_name_" + n, null);
			String host = prefs.getString("newznab_host_" + n, null);
			String api  = prefs.getString("newznab_api_" + n, null);
			boolean enabled = prefs.getBoolean("newznab_enabled_" + n, false);
			boolean altConn = prefs.getBoolean("newznab_altconn_"+n, false);
			boolean ignoreCert  = prefs.getBoolean("newznab_cert_"+n, false);
			
			if( name != null && host != null && api != null && enabled) {
				NewznabServer nn = new NewznabServer();
				nn.setName(name);
				nn.setHost(host);
				nn.setApi(api);
				nn.setEnabled(true);
				nn.setAltConnection(altConn);
				nn.setIgnoreCert(ignoreCert);
				servers.add(nn);
			}
		}
	}
	
	/**
	 * Writes the list as one serialized ArrayList to newznab.dat and then copies it to the
	 * preferences. An IOException shows a toast and skips the preference write.
	 */
	public static void saveNewznabIndexers( Context ctx, ArrayList<NewznabServer> servers) {
		File cacheDir = AppSettings.getCacheDirFile(ctx);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(cacheDir, "newznab.dat"));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(servers);
			out.close();
			saveNewznabIndexersPrefs( ctx, servers );
		} catch (IOException e) {
			Toast.makeText(ctx, "Error saving newznab.dat: "+e.toString(), Toast.LENGTH_LONG).show();            
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Clears servers before opening the file. If the file is missing (FileNotFoundException, which
	 * is an IOException) or cannot be read, the list stays empty and the exception goes to the
	 * caller. Entries are added only after the read succeeds.
	 */
	@SuppressWarnings("unchecked")
	public static void loadNewznabIndexers( Context ctx, ArrayList<NewznabServer> servers) throws IOException, ClassNotFoundException {
		ArrayList<NewznabServer> loaded;
		servers.clear();
		
		File cacheDir = AppSettings.getCacheDirFile(ctx);
		File cacheFile = new File(cacheDir, "newznab.dat");
		FileInputStream fis = new FileInputStream(cacheFile);
		try {
			ObjectInputStream in = new ObjectInputStream(fis);
			// This cast checks only that the object is an ArrayList; the types of its elements are
			// not checked here.
			loaded = (ArrayList<NewznabServer>) in.readObject();
			if (GD.DEBUG) {
				Log.d(LOG, "newznab loaded OK");
			}
			in.close();		
		} finally {
			IOUtils.closeQuietly(fis);
		}
		servers.addAll(loaded);
	} 
	
	/**
	 * Caches one indexer's capabilities under the given file name in the cache directory. Failures
	 * are shown as a toast and are not thrown.
	 */
	public static void saveNewznabCategories(Context ctx, NewznabCaps indexerCaps, String name) {
		File cacheDir = AppSettings.getCacheDirFile(ctx);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(cacheDir, name));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(indexerCaps);
			out.close();
		} catch (IOException e) {
			Toast.makeText(ctx, "Error saving "+name+e.toString(), Toast.LENGTH_LONG).show();            
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Reads back a file written by saveNewznabCategories. A missing file throws
	 * FileNotFoundException, and a file holding a different type throws ClassCastException.
	 */
	public static NewznabCaps loadNewznabCategories( Context ctx,  String name) throws IOException, ClassNotFoundException, ClassCastException {
		NewznabCaps loaded;
		File cacheDir = AppSettings.getCacheDirFile(ctx);
		File cacheFile = new File(cacheDir, name);
		FileInputStream fis = new FileInputStream(cacheFile);
		try {
			ObjectInputStream in = new ObjectInputStream(fis);
			loaded = (NewznabCaps) in.readObject();
			if (GD.DEBUG) {
				Log.d(LOG, "newznab loaded OK");
			}
			in.close();		
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return loaded;
	} 
}
