/*
 * Loads the SAB server settings from the app's shared preferences into static fields that are
 * shared by all callers. reloadSettings reads the refresh rate, rebuilds the server list from
 * numbered slots, then picks the current server from a stored index.
 */
package com.zalbevo.powernzb.ActivitySAB;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.sabAPI.SabServer;

import java.util.ArrayList;

/**
 * 		public static void reloadSettings(Context ctx)  <- call to reload settings.
 * 
 *
 */
public class SabSettings {
	private static final String LOG = "SabSettings";
	public static int refresh_rate = 5 ;
	
	public static ArrayList<SabServer> sabServers = new ArrayList<SabServer>();
	
	public static SabServer currentSabServer = null;
	
	public static void reloadSettings(Context ctx)
	{
		if (GD.DEBUG) Log.d(LOG,"reloadSettings");
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName()+"_preferences",Context.MODE_MULTI_PROCESS);
		
		try {
			// A stored value that is not a whole number falls back to 5, the same as when the key
			// is missing.
			refresh_rate = Integer.parseInt(prefs.getString("sab_refresh_rate", "5"));
		} catch (NumberFormatException e) {
			refresh_rate = 5;
		}

		synchronized (sabServers) {
			sabServers.clear();			
			// Slots 0 to 3 are read, and a slot is kept only when its name, host, port and api are
			// all non-empty. Skipped slots shift positions, so filled slots 0 and 2 become list
			// indexes 0 and 1.
			for (int n=0;n<4;n++) {
				String name = prefs.getString("sab_name_"+n, "");
				String host = prefs.getString("sab_host_"+n, "");
				String port = prefs.getString("sab_port_"+n, "");
				String api = prefs.getString("sab_api_"+n, "");
				
				if ( (name.contentEquals("")==false) && (host.contentEquals("")==false)
						&& (port.contentEquals("")==false)
					 	&& (api.contentEquals("")==false) ) {
					SabServer ss = new SabServer();
					ss.setName(name);
					ss.setHost(host);
					ss.setPort(port);
					ss.setApi(api); 
					ss.setSsl(prefs.getBoolean("sab_use_ssl_"+n, false));
					sabServers.add(ss);
				}
			}
		}
		
		int cur = AppSettings.getIntOption(ctx, "current_sab_server", 0);
		// A stored index past the end of the list gives null. For example, index 2 with two
		// servers gives null.
		if ((sabServers.size()>0)
				&&((sabServers.size()-1)>=cur)) {
			currentSabServer = sabServers.get(cur);
		}
		else 
			currentSabServer = null;
		
	}
	
}
