package com.zalbevo.powernzb.utils;

import android.util.Log;

import com.zalbevo.powernzb.GD;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the par2 files of a folder: names ending with .par2, in any case.
 */
public class ParFilter implements FilenameFilter {
	final String LOG = "ParFilter";

	@Override
	public boolean accept(File dir, String name) {
		if (GD.DEBUG) Log.d(LOG, "accept " + name);
		// Lower-cased, so "ep.PAR2" and "ep.vol0+1.Par2" both match.
		return name.toLowerCase().endsWith(".par2");
	}
}
