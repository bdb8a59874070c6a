/*
 * Maps an indexer's capabilities XML to a list of categories using the Simple XML library, and is
 * Serializable so it can be cached. parseXML opens the URL through the app's stream helper, which
 * can skip certificate checks. It closes the stream whether the read succeeds or throws.
 */
package com.zalbevo.powernzb.NewznabAPI;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class NewznabCaps implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@ElementList
	public List<NewznabCategory> categories = new ArrayList<NewznabCategory>();
	
	public static NewznabCaps parseXML( URL url, boolean ignoreCert) throws Exception
	{
		Serializer serializer = new Persister();
		InputStream inputStream = com.zalbevo.powernzb.utils.Utils.inputStreamFromURL(url, ignoreCert);
		try {
			// Passing false turns off strict mode, so elements and attributes that this class does
			// not map are skipped instead of causing a failure.
			return serializer.read(NewznabCaps.class, inputStream, false);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
}
