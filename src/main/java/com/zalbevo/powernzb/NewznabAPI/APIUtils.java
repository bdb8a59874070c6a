/*
 * Runs a Newznab search. It builds a query URL from a server's host and key plus the search text
 * and category, reads that URL as an RSS feed, and turns each feed item into a NewznabReportItem.
 * Results go into the caller's list. The return value carries only an error string, which is null
 * when the search ran.
 */
package com.zalbevo.powernzb.NewznabAPI;

import android.net.Uri;
import android.util.Log;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.RSS.Feed;
import com.zalbevo.powernzb.RSS.FeedMessage;
import com.zalbevo.powernzb.RSS.RSSFeedParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class APIUtils {

	public enum NZBApiService {
		NEWZNAB 
	};
	
	public static String search(NewznabServer server, String search, String category, ArrayList<NewznabReportItem> reports) {
		return newzNabSearch(server, search, category, reports);
	} 
	
	// <host>/api?t=search&apikey=&cat=&q=

	public static String newzNabSearch(NewznabServer server, String search, String category, ArrayList<NewznabReportItem> reports) {
		String errorstring = null;
		// Example: with full host H and key K, the search "a b" and category "2000" give
		// H?t=search&apikey=K&q=a%20b&cat=2000. An empty search or category leaves that parameter
		// out. Both arguments must be non-null, because contentEquals is called on them.
		String url = server.getFullHost() + "?t=search&apikey=" + server.getApi();
		
		if( !search.contentEquals("")) {
			url = url + "&q=" + Uri.encode(search);
		}
		
		if( !category.contentEquals("")) {
			url = url + "&cat=" + category;
		}
		
		if ( GD.DEBUG) {
			Log.d("newzNabSearch", "url = " + url );
		}
		
		try {
			RSSFeedParser feedParser = new RSSFeedParser(url, server.isAltConnection(), server.isIgnoreCert());
			Feed feed = feedParser.readFeed();
			
			// The list is cleared only after the feed has been read, so an IOException during the
			// fetch leaves the previous results in place.
			reports.clear();
			
			if ( feed != null) {
				for( FeedMessage fm: feed.getMessages()) {
					long size = 0;
					// The size comes from the first attached media file; items without one get a
					// size of 0.
					if ( fm.getFiles().size() > 0) {
						FeedMessage.MediaFile mf = fm.getFiles().get(0);
						size = mf.length;
					} 
					NewznabReportItem reportItem = new NewznabReportItem();
					reportItem.setTitle(fm.getTitle());
					reportItem.setLink_click(fm.getGuid());
					reportItem.setCategory(fm.getCategory());
					reportItem.setStatus(fm.getData());
					reportItem.setUrl(fm.getLink());
					reportItem.setSize(size);
					
					// The item's data string serves both as the status and, when it matches the
					// pattern below, as the publish time in epoch milliseconds. If it does not
					// parse, pubDate is left unset and the item is still added.
					String date = fm.getData();
					if( date != null ) {
						// Locale.US lets English day and month names parse whatever the device
						// locale is.
						DateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
						try {
							Date d = formatter.parse(date);
							Log.d("TEST", "date = " + d.getTime());
							reportItem.setPubDate(d.getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					reports.add(reportItem);
				}
			}
		} catch (MalformedURLException e) {
			errorstring = e.toString();
			e.printStackTrace();
		} catch (IOException e) {
			errorstring = e.toString();
			e.printStackTrace();
		}
		
		// Null means no exception occurred. A null feed also returns null, with the list left
		// empty.
		return errorstring;
	}

}
