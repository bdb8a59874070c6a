/*
 * Wraps NzbParser so that an NZB stream can be parsed with one static call. Each call creates a
 * fresh parser, so no parser state is shared between calls.
 */
package com.zalbevo.powernzb.NZB;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class NzbUtils {

	public static NZB parseFile(InputStream is) throws FileNotFoundException, SAXException, IOException, Throwable {
		NzbParser parser = new NzbParser();
		
		return parser.parse(is);
	}
	
}
