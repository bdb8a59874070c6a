package com.zalbevo.powernzb.utils;

import android.util.Log;

import com.zalbevo.powernzb.GD;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the RAR archives of a folder: names ending with .rar, in any case.
 */
public class RarFilter implements FilenameFilter {
	final String LOG = "RarFilter";

	@Override
	public boolean accept(File dir, String name) {
		if (GD.DEBUG) Log.d(LOG, "accept " + name);
		// Lower-cased, so every volume matches, e.g. "movie.part1.rar" and "movie.part2.RAR".
		return name.toLowerCase().endsWith(".rar");
	}
}
