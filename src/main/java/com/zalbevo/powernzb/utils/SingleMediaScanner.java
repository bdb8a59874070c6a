/*
 * Collects either the one given path or each plain file directly inside the folder, without going
 * into subfolders. The whole list goes to MediaScannerConnection.scanFile in one call, with this
 * object as the listener, which only logs each path and its resulting URI.
 */
package com.zalbevo.powernzb.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.zalbevo.powernzb.GD;

import java.io.File;
import java.util.ArrayList;

/**
 * Asks the media scanner to scan one file, or each file in a folder, so it shows in the media
 * library.
 */
public class SingleMediaScanner implements MediaScannerConnection.OnScanCompletedListener {
	final String LOG = "SingleMediaScanner";

	public SingleMediaScanner(Context ctx, boolean isDir, String path) {
		ArrayList<String> paths = new ArrayList<String>();
		if (isDir) {
			File[] files = new File(path).listFiles();
			// listFiles gives null when the path is not a readable folder; the list then stays
			// empty.
			if (files != null) {
				for (File f : files) {
					if (f.isFile()) paths.add(f.getAbsolutePath());
				}
			}
		} else {
			paths.add(path);
		}
		if (GD.DEBUG) Log.d(LOG, "scanning " + paths.size() + " files in " + path);
		// An empty list requests no scan.
		if (paths.size() > 0) {
			MediaScannerConnection.scanFile(ctx, paths.toArray(new String[paths.size()]), null, this);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		if (GD.DEBUG) Log.d(LOG, "scanned " + path + " -> " + uri);
	}
}
