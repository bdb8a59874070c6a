/*
 * Keeps the app's settings in static fields that the services and screens read, and wraps the
 * default shared preferences with typed get and set helpers. reloadSettings fills the fields from
 * the preferences, reloads the download server and the SABnzbd and nzbx settings, and sets the
 * global SABnzbd flag. Until it is called again, the fields keep their old values. The file
 * helpers give the download and cache folders and the folder an archive is extracted to.
 */
package com.zalbevo.powernzb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalbevo.powernzb.ActivitySAB.SabSettings;
import com.zalbevo.powernzb.NNTP.ServerCredentials;

import java.io.File;

/**
 * The settings the services and screens read, loaded from the default shared preferences.
 */
public class AppSettings {
	static final String LOG = "AppSettings";

	public enum AutoDeleteOptions {
		NONE, RAR, RARPAR, ALL
	}

	/**
	 * This is one object for the life of the app: reloadServerSettings changes its values in place
	 * rather than replacing it.
	 */
	public static ServerCredentials server = new ServerCredentials("not set", 119, false, false, false, "", "");
	public static boolean useAltServer = false;
	public static boolean altServerEnabled = false;
	public static boolean turboDownload = false;
	public static boolean useMobileData = false;
	public static boolean saveParitalfiles = true;
	public static boolean updateMediaLib = false;
	public static boolean soundNotification = false;
	public static boolean disableDLNotify = false;
	public static boolean autoShutdown = false;
	public static boolean throttle = false;
	public static int throttleSpeed = 300;
	public static boolean screenOn = false;
	public static int downloadThreadPriority = 1;	// 0 min, 1 normal, 2 max
	public static int unrarThreadPriority = 1;
	public static boolean sortRARfiles = true;
	public static boolean loadShowAllFiles = false;
	public static AutoDeleteOptions autoDeleteOptions = AutoDeleteOptions.NONE;

	public static void reloadSettings(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Here the preference can only turn debug logging on; setBoolOption is what turns it off.
		if (prefs.getBoolean("logcat_on", false)) GD.DEBUG = true;
		if (GD.DEBUG) Log.d(LOG, "reloadSettings");
		reloadServerSettings(ctx);
		turboDownload = prefs.getBoolean("turbo_download", false);
		useMobileData = prefs.getBoolean("use_mobile_data", false);
		saveParitalfiles = prefs.getBoolean("save_partial_files", true);
		updateMediaLib = prefs.getBoolean("update_media_lib", false);
		soundNotification = prefs.getBoolean("sound_notification", false);
		disableDLNotify = prefs.getBoolean("disable_dl_notify", false);
		autoShutdown = prefs.getBoolean("auto_shutdown", false);
		throttle = prefs.getBoolean("throttle_enable", false);
		throttleSpeed = prefs.getInt("throttle_speed", 300);
		screenOn = prefs.getBoolean("screen_on", false);
		// List preferences store the priority as text, so "2" is parsed to 2.
		downloadThreadPriority = Integer.parseInt(prefs.getString("download_thread_priority", "1"));
		unrarThreadPriority = Integer.parseInt(prefs.getString("unrar_thread_priority", "1"));
		sortRARfiles = prefs.getBoolean("sort_rar_files", true);
		loadShowAllFiles = prefs.getBoolean("load_show_all_files", false);
		// The stored text must be one of the enum's names, such as "RARPAR".
		autoDeleteOptions = AutoDeleteOptions.valueOf(prefs.getString("auto_delete_options", "NONE"));
		// SabSettings must be reloaded before the next line, which reads its current server.
		SabSettings.reloadSettings(ctx);
		com.zalbevo.powernzb.nzbxAPI.APIUtils.reloadSettings(ctx);
		GD.sabEnable = SabSettings.currentSabServer != null;
	}

	/** The server to download from: the alternative one when it is enabled and chosen. */
	public static void reloadServerSettings(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		altServerEnabled = prefs.getBoolean("alt_server_enable", false);
		// The alternative server is used only when it is both enabled and chosen; then every key
		// below gets the "alt_" prefix, as in "alt_server_port".
		useAltServer = altServerEnabled && prefs.getBoolean("use_alt_server", false);
		String pre = useAltServer ? "alt_" : "";
		int port;
		try {
			port = Integer.parseInt(prefs.getString(pre + "server_port", "119"));
		} catch (NumberFormatException e) {
			// A port that is not a number, such as "abc", falls back to 119.
			port = 119;
		}
		// The shared server object gets the new values, so code holding it sees them too.
		server.set(prefs.getString(pre + "server_address", "not set"), port,
				prefs.getBoolean(pre + "server_ssl", false), prefs.getBoolean(pre + "server_ignore_cert", false),
				prefs.getBoolean(pre + "server_login", false), prefs.getString(pre + "server_username", ""),
				prefs.getString(pre + "server_password", ""));
		if (GD.DEBUG) Log.d(LOG, "server = " + server);
	}

	/** Where the queues, caches and par status are kept. */
	public static File getCacheDirFile(Context ctx) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalbevo.powerznb");
	}

	public static File getNZBDownloadDirFile(Context ctx) {
		// This is the user's folder if one is set, otherwise "nzb" at the top of external storage.
		return new File(getStringOption(ctx, "download_dir",
				new File(Environment.getExternalStorageDirectory(), "nzb").toString()));
	}

	/** Archives are extracted into the folder that holds them. */
	public static String getExtractDirFromFile(String archive) {
		// For "/sdcard/nzb/show/a.rar" this gives "/sdcard/nzb/show".
		return archive.substring(0, archive.lastIndexOf('/'));
	}

	public static void checkDownloadDirOK(Context ctx) {
		getNZBDownloadDirFile(ctx).mkdirs();
		getCacheDirFile(ctx).mkdirs();
	}

	public static String getLastNzbLoadDir(Context ctx) {
		// Until a folder is stored, loading starts in the download folder.
		return getStringOption(ctx, "last_nzb_load_dir", getNZBDownloadDirFile(ctx).toString());
	}

	public static void setLastNzbLoadDir(Context ctx, String dir) {
		setStringOption(ctx, "last_nzb_load_dir", dir);
	}

	public static boolean getBoolOption(Context ctx, String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, def);
	}

	public static void setBoolOption(Context ctx, String key, boolean value) {
		// commit writes the change before returning.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).commit();
		// Keeps the live debug flag in step with its stored value.
		if (key.equals("logcat_on")) GD.DEBUG = value;
	}

	public static int getIntOption(Context ctx, String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, def);
	}

	public static void setIntOption(Context ctx, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(key, value).commit();
	}

	public static String getStringOption(Context ctx, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, def);
	}

	public static void setStringOption(Context ctx, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
	}
}
