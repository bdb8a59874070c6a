/*
 * Static helpers for listing files, backing up settings and reading HTTP responses.
 * saveSettingsToFile and loadSettingsFromFile work as a pair: the first writes each default
 * SharedPreferences entry as a "type key value" line, and the second reads those lines back.
 * getRarFilesInDir lists and sorts matching files in a folder, and inputStreamFromURL returns a
 * response body.
 */
package com.zalbevo.powernzb.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalbevo.powernzb.GD;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class Utils {

	/**
	 * Returns the full paths of the files RarFilter accepts, sorted with AlphanumComparator.
	 * listFiles returns null when path is not a readable directory, and the result is then an
	 * empty list.
	 */
	public static ArrayList<String> getRarFilesInDir(String path)
	{
		if(GD.DEBUG) Log.d("getRarFilesInDir","path = "+path);
		ArrayList<String> ret=new ArrayList<String>();
		File f = new File(path);
		File[] files =f.listFiles(new RarFilter());
		if(files!=null)
		{	
			for(File fi:files)
			{
				if(GD.DEBUG) Log.d("getRarFilesInDir","file = "+fi.toString());
				ret.add(fi.toString());
			}
			Collections.sort (ret, new AlphanumComparator());
		}
		return ret;
	}
	
	public static void saveSettingsToFile(Context ctx,String filename) throws IOException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Map<String,?> keys = prefs.getAll();
		
		FileWriter outFile = new FileWriter(filename);
		PrintWriter out = new PrintWriter(outFile);

		for(Map.Entry<String,?> entry : keys.entrySet()){
		    // Writes class name, key and value separated by single spaces, e.g. "java.lang.Boolean
		    // some_key true". On load the line is split at its first two spaces, so a key
		    // containing a space does not round-trip. Types other than Boolean, String and Integer
		    // are written but skipped on load.
		    out.println(entry.getValue().getClass().getName()+" "+entry.getKey()+" "+entry.getValue().toString());
		}
		out.close();
	}

    /**
     * The cast means a non-HTTP URL fails with ClassCastException. With ignoreCert,
     * TrustModifier.relaxHostChecking runs first; its exceptions are only printed and the request
     * continues. A non-200 response does not throw: the server's error body is returned instead.
     */
    public static InputStream inputStreamFromURL(URL url,boolean ignoreCert) throws IOException, URISyntaxException {
        if(GD.DEBUG) Log.d("inputStreamFromURL","read() opening RSS connection");
        final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        InputStream ins;
        if(ignoreCert)
        {
            try {
                TrustModifier.relaxHostChecking(urlConnection);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }

        urlConnection.setConnectTimeout(GD.TIMEOUT);
        urlConnection.setReadTimeout(GD.TIMEOUT);

        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        if(Build.VERSION.SDK!=null && Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            urlConnection.setRequestProperty("Connection", "close");
        }

        // getResponseCode() sends the request, so every request property must be set above this
        // line.
        if(urlConnection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
            if(GD.DEBUG) Log.d("inputStreamFromURL","read() Error resp: "+urlConnection.getResponseCode()+" url="+url.toString());
            ins = new BufferedInputStream(urlConnection.getErrorStream());
        }
        else
        {
            if(GD.DEBUG) Log.d("inputStreamFromURL","read() resp OK");
            ins = new BufferedInputStream(urlConnection.getInputStream());
        }
        return ins;
    }

	/**
	 * Keys stored in preferences but absent from the file are left unchanged. The type is matched
	 * by suffix, so "java.lang.Integer" uses putInt. Lines with fewer than three parts, or with
	 * any other type, are skipped, and a malformed integer throws NumberFormatException.
	 */
	@SuppressLint("NewApi")
    public static void loadSettingsFromFile(Context ctx,String filename) throws IOException
	{
		BufferedReader br = new BufferedReader(new FileReader(filename));
		String s=br.readLine();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		
		while(s!=null)
		{
			if(GD.DEBUG) Log.d("loadSettingsFromFile",s);
			// the value is the rest of the line, spaces and all, and may be empty
			String[] s_out=s.split(" ", 3);
			if(s_out.length==3)
			{
				if(s_out[0].endsWith("Boolean"))
				{
					if(GD.DEBUG) Log.d("loadSettingsFromFile","Putting bool: "+s_out[1]+Boolean.parseBoolean(s_out[2]));
					editor.putBoolean(s_out[1], Boolean.parseBoolean(s_out[2]));
				}
				else
					if(s_out[0].endsWith("String"))
					{
						if(GD.DEBUG) Log.d("loadSettingsFromFile","Putting string: "+s_out[1]+s_out[2]);
						editor.putString(s_out[1], s_out[2]);
					}
					else
						if(s_out[0].endsWith("Integer"))
						{
							if(GD.DEBUG) Log.d("loadSettingsFromFile","Putting integer: "+s_out[1]+s_out[2]);
							editor.putInt(s_out[1], Integer.parseInt(s_out[2]));
						}

			}
			s=br.readLine();
		}
		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if(GD.DEBUG) Log.d("loadSettingsFromFile","currentapiVersion="+currentapiVersion);
		// From GINGERBREAD on, both commit() and apply() are called; on older versions only
		// commit().
		if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD){
			editor.commit();
			editor.apply();
		} else{
			editor.commit();
		}
		br.close();
	}


}
