/*
 * Downloads an RSS document and builds a Feed of FeedMessage items from it with an XML pull
 * parser. The constructor only parses and stores the URL and connection flags; readFeed opens the
 * stream through read and walks the events in one pass. Text read before the first item element
 * becomes the channel header, then each item's fields are cleared at its start tag and turned into
 * a FeedMessage at its end tag, together with the enclosures gathered since the last item. An
 * error element anywhere aborts the read, and the stream is closed whether or not parsing
 * succeeds.
 */
package com.zalbevo.powernzb.RSS;

import android.util.Log;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSFeedParser {

	final URL url;
	final boolean useAltConnectionType;
	final boolean ignoreCert;
	static final String LOG = "RSSFeedParser";
	
	
	final static String CHANNEL = "channel";
	final static String PUB_DATE = "pubDate";
	final static String DESCRIPTION = "description";
	final static String LINK = "link";
	final static String TITLE = "title";
	final static String ITEM = "item";
	final static String ENCLOSURE = "enclosure";
	final static String CATEGORY = "category";
	final static String GUID = "guid";
	final static String LANGUAGE = "language";
	final static String AUTHOR = "author";
	final static String COPYRIGHT = "copyright";

	/**
	 * Throws MalformedURLException for an unparseable address; no connection is made until
	 * readFeed.
	 */
	public RSSFeedParser(String feedUrl, boolean alt, boolean ic) throws IOException,MalformedURLException {
		url = new URL(feedUrl);
		useAltConnectionType = alt;
		ignoreCert = ic;
	}

	/**
	 * Returns null if the document holds no item element, since the Feed is only created at the
	 * first item; parser failures reach the caller as IOException.
	 */
	public Feed readFeed() throws IOException {
		Feed feed = null;
		InputStream in = null;
		try {
			// True until the first item start tag; values read while it is set describe the
			// channel.
			boolean isFeedHeader = true;
			// Set header values intial to the empty string
			String description = "";
			String title = "";
			String link = "";
			String language = "";
			String copyright = "";
			String author = "";
			String pubdate = "";
			String guid = "";
			String category = "";

			// First create a new pull parser factory
			XmlPullParserFactory inputFactory = XmlPullParserFactory
					.newInstance();
			// With namespaces on, getName gives the local name, so an element whose local name is
			// title but which carries a namespace prefix is matched as a title too.
			inputFactory.setNamespaceAware(true);
			// Setup a new eventReader

			in = read();
			XmlPullParser eventReader = inputFactory.newPullParser();
			// A null encoding lets the parser detect it from the stream or the XML declaration.
			eventReader.setInput(in, null);

			
			int eventType = eventReader.getEventType();
			// Read the XML document
			
			ArrayList<FeedMessage.MediaFile> files = new ArrayList<FeedMessage.MediaFile>();
			
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				// next is called before testing, so the initial START_DOCUMENT event is skipped
				// and the loop stops once END_DOCUMENT is returned.
				eventType = eventReader.next();
				if (eventType == XmlPullParser.START_TAG) {
					
					// A response containing an error element, with code and description
					// attributes, is turned into an IOException.
					if (eventReader.getName().contentEquals("error")) {
						String errcode = eventReader.getAttributeValue(null, "code");
						String errdetail = eventReader.getAttributeValue(null, "description");
						throw new IOException("Error: code ="+errcode+" description="+errdetail);
					}
					
					
					if (eventReader.getName().contentEquals(ITEM)) {

						if (isFeedHeader) {
							isFeedHeader = false;
							feed = new Feed(title, link, description, language,
									copyright, pubdate);
						}
						title = link = description = author = guid = pubdate = category = "";

					} else if (eventReader.getName().contentEquals(TITLE)) {
						// Assumes the tag's text directly follows its start tag; an empty element
						// gives END_TAG here, and so the empty string.
						eventType = eventReader.next();
						title = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";
						
					} else if (eventReader.getName().contentEquals(DESCRIPTION)) {
						eventType = eventReader.next();
						description = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";
						
					} else if (eventReader.getName().contentEquals(LINK)) {
						eventType = eventReader.next();
						link = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";
						
					} else if (eventReader.getName().contentEquals(GUID)) {
						eventType = eventReader.next();
						guid = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";

					} else if (eventReader.getName().contentEquals(LANGUAGE)) {
						eventType = eventReader.next();
						language = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";
						
					} else if (eventReader.getName().contentEquals(AUTHOR)) {
						eventType = eventReader.next();
						author = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";
						
					} else if (eventReader.getName().contentEquals(PUB_DATE)) {
						eventType = eventReader.next();
						pubdate = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";
						
					} else if (eventReader.getName().contentEquals(COPYRIGHT)) {
						eventType = eventReader.next();
						copyright = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";
						
					} else if (eventReader.getName().contentEquals(CATEGORY)) {
						eventType = eventReader.next();
						category = eventType == XmlPullParser.TEXT ? eventReader.getText() : "";
						
					} else if (eventReader.getName().contentEquals(ENCLOSURE)) {
						
						String file_url = eventReader.getAttributeValue(null, "url");
						// A missing length attribute gives null, which, like a non-numeric value
						// such as "abc", makes parseLong throw, so the length falls back to -1.
						String len = eventReader.getAttributeValue(null, "length");
						
						FeedMessage.MediaFile file = new FeedMessage.MediaFile();
						file.url = file_url;
						
						try
						{
							file.length = Long.parseLong(len);
						}
						catch (Exception e)
						{
							file.length = -1;
						}
						files.add(file);
						
						// Consumes the event after the start tag, for example the END_TAG of a
						// self-closed enclosure, before the loop's own next call.
						eventType = eventReader.next();
						
					}
				} else if (eventType == XmlPullParser.END_TAG
						&& eventReader.getName().contentEquals(ITEM)) {
					
					// Item fields were cleared at the item's start, so a missing tag gives "".
					FeedMessage message = new FeedMessage();					
					message.setAuthor(author);
					message.setDescription(description);
					message.setGuid(guid);
					message.setLink(link);
					message.setTitle(title);
					message.setData(pubdate);
					message.setCategory(category);	
					feed.getMessages().add(message);

					message.setFiles(files);
					
					// Enclosures are not cleared at an item's start, so any met since the previous
					// item end, including ones in the channel header, belong to this message; the
					// fresh list keeps them from reaching the next one.
					files = new ArrayList<FeedMessage.MediaFile>(); //if its added to feed then drop it.
				} 
			}
		} catch (XmlPullParserException e) {
			// Parser errors are rethrown as IOException carrying only their text, so callers
			// handle one exception type.
			throw new IOException(e.toString());
		} catch (URISyntaxException e) {
			throw new IOException(e.toString());
		} finally {
			IOUtils.closeQuietly(in);
		}

		return feed;
	}
	
	/**
	 * Chooses the stream source: Utils.inputStreamFromURL, which receives the ignoreCert flag, by
	 * default, or the plain URL.openStream when the alternative connection type is set.
	 */
	private InputStream read() throws IOException,URISyntaxException {
		
		if (GD.DEBUG) Log.d(LOG, "read() opening RSS connection");
		
		InputStream ins = null;
		
		if (!useAltConnectionType) {
			
			if (GD.DEBUG) Log.d(LOG, "read() opening HttpURLConnection RSS connection");
			ins = Utils.inputStreamFromURL(url,ignoreCert);
			
		} else {
			
			if (GD.DEBUG) Log.d(LOG, "read() opening ALTERNATIVE RSS connection");
	        ins = url.openStream();
			
		}
		
		return ins;

	}

	/**
	 * Supplies the same user name and password for every authentication request, after printing
	 * the requesting host, port, prompt, protocol, scheme and site to standard output.
	 */
	static class MyAuthenticator extends Authenticator {
		
		private String username;
		private String password;
		
		public MyAuthenticator(String user, String pass) {
			username = user;
			password = pass;
		}
		
	    protected PasswordAuthentication getPasswordAuthentication() {
            System.out.println("Requesting Host  : " + getRequestingHost());
            System.out.println("Requesting Port  : " + getRequestingPort());
            System.out.println("Requesting Prompt : " + getRequestingPrompt());
            System.out.println("Requesting Protocol: " + getRequestingProtocol());
            System.out.println("Requesting Scheme : " + getRequestingScheme());
            System.out.println("Requesting Site  : " + getRequestingSite());
            
            return new PasswordAuthentication(username, password.toCharArray());
    }
}
}
