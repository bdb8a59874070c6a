package com.zalbevo.powernzb.nzbxAPI;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * The nzbx search API: GET <base>api/search?q=<query> answers a JSON array of releases. The base
 * address is the "nzbx_base_url" setting, read by reloadSettings.
 */
public class APIUtils {
	static final String LOG = "nzbxAPIUtils";
	public static final String DEFAULT_BASE_URL = "https://nzbx.co/";

	/**
	 * Static and shared; a changed setting takes effect only after reloadSettings.
	 */
	static String baseUrl_ = DEFAULT_BASE_URL;

	public static void reloadSettings(Context ctx) {
		// The base must end in "/", since "api/search" is appended directly.
		baseUrl_ = AppSettings.getStringOption(ctx, "nzbx_base_url", DEFAULT_BASE_URL);
	}

	/** Adds the releases found for query to results; returns null, or the error's text. */
	public static String getSearch(String query, List<NzbXSearchResult> results) {
		String errorstring = null;
		// Uri.encode escapes the query, e.g. "a b" becomes "a%20b".
		String url = baseUrl_ + "api/search?q=" + Uri.encode(query);
		if (GD.DEBUG) Log.d(LOG, "getSearch url = " + url);
		try {
			InputStream in = Utils.inputStreamFromURL(new URL(url), false);
			String json = IOUtils.toString(in, "UTF-8");
			in.close();
			NzbXSearchResult[] found = NzbXSearchResult.parseJson(json);
			// A null parse result adds nothing.
			if (found != null) {
				Collections.addAll(results, found);
			}
		} catch (Exception e) {
			// Any failure, network or parse, is returned as text rather than thrown.
			errorstring = e.toString();
			e.printStackTrace();
		}
		return errorstring;
	}
}
