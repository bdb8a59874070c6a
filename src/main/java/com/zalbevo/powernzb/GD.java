package com.zalbevo.powernzb;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Global data shared by the screens and services, and small helpers they all use.
 */
public class GD {
	static final String LOG = "GD";

	public static boolean DEBUG = false;
	public static final int TIMEOUT = 30000;				// connect timeout, ms
	public static final long SD_MIN_SPACE = 10L * 1024 * 1024;	// bytes kept free on the download disk
	public static NNTPDownloadApi nntpDownloadApi = null;
	public static boolean tabletMode = false;
	public static boolean sabEnable = false;
	// The licence flag. Nothing in the app grants a licence, so it stays set.
	public static boolean notLicensed = true;

	/** The active network's type (ConnectivityManager.TYPE_*), or -1 when there is none. */
	public static int getConnectionType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/** Bytes free on the disk that holds the download dir. */
	public static long getSDFreeSpace(Context ctx) {
		File dir = AppSettings.getNZBDownloadDirFile(ctx);
		// Walks up to the nearest folder that exists, since the download folder may not be made
		// yet. When none exists, the result is 0.
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		return dir == null ? 0 : dir.getUsableSpace();
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// Example: 1536 bytes, not si, gives exp 1 and "1.5 KiB"; with si it is "1.5 kB". The
		// default locale chooses the decimal mark.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/** The mime type from the name's extension, or null when it is not known. */
	public static String getMimeType(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
	}

	/** The file name in a Usenet subject: the text in quotes when there is one, else the subject. */
	public static String tryFindFilename(String subject) {
		if (subject == null) return null;
		int start = subject.indexOf('"');
		int end = subject.indexOf('"', start + 1);
		// The quoted part must not be empty. 'x "a.rar" yEnc' gives a.rar; an empty pair or a lone
		// quote gives the whole subject.
		if (start >= 0 && end > start + 1) {
			return subject.substring(start + 1, end);
		}
		return subject;
	}

	public static void soundAlarm(Context ctx) {
		Ringtone r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (r != null) {
			r.play();
		} else if (DEBUG) {
			Log.d(LOG, "soundAlarm: no notification sound");
		}
	}
}
