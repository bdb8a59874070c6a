package com.zalbevo.powernzb.utils;

import android.util.Log;

import com.zalbevo.powernzb.GD;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the first part of each set of split files, the one FileJoiner starts from: name.000, or
 * name.001 when the folder holds no name.000.
 */
public class JoinFilter implements FileFilter {
	final String LOG = "JoinFilter";

	@Override
	public boolean accept(File file) {
		String name = file.getName();
		if (GD.DEBUG) Log.d(LOG, "accept " + name);
		if (name.endsWith(".000")) {
			return true;
		}
		// Drops the 4 characters ".001". "b.bin.001" accepts only if "b.bin.000" is absent.
		return name.endsWith(".001")
				&& !new File(file.getParentFile(), name.substring(0, name.length() - 4) + ".000").exists();
	}
}
