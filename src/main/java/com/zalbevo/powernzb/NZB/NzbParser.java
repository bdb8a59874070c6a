/*
 * Turns an NZB stream into an NZB object through SAX callbacks. startElement creates the nzb, file
 * and segment objects from attributes, characters gathers element text, and endElement attaches
 * each finished group, segment or file to its parent. The fields hold the object being built at
 * each level, so a segment goes to the latest file and a file goes to the one nzb.
 */
package com.zalbevo.powernzb.NZB;

import android.util.Log;

import com.zalbevo.powernzb.GD;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an NZB file (nzb / file / groups / group, segments / segment) with SAX. A file that is not
 * well formed XML, has no nzb root or holds a bad number throws SAXException.
 */
public class NzbParser extends DefaultHandler {

	private static final String LOG = "NzbParser";

	private NZB nzb_;
	private NzbFileImpl file_;
	private SegmentImpl segment_;
	private StringBuilder text_ = new StringBuilder();

	public NZB parse(InputStream is) throws SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness is needed for localName, which all the callbacks match on.
		factory.setNamespaceAware(true);
		try {
			factory.newSAXParser().parse(is, this);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		if (GD.DEBUG) Log.d(LOG, "parsed " + nzb_.getFiles().size() + " files");
		return nzb_;
	}

	/** The DTD that an NZB's DOCTYPE line names is not fetched. */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// Clearing here makes text_ hold only the text read since the latest start tag, such as
		// one group name or one message id.
		text_.setLength(0);
		try {
			if (localName.equals("nzb")) {
				nzb_ = new NZBImpl();
			} else if (nzb_ == null) {
				throw new SAXException("Not an NZB file: " + localName);
			} else if (localName.equals("file")) {
				String date = attrs.getValue("date");
				file_ = new NzbFileImpl(attrs.getValue("subject"), attrs.getValue("poster"),
						date == null ? 0 : Integer.parseInt(date));
			} else if (localName.equals("segment")) {
				segment_ = new SegmentImpl(Integer.parseInt(attrs.getValue("bytes")),
						Integer.parseInt(attrs.getValue("number")));
			}
		} catch (NumberFormatException e) {
			throw new SAXException("Bad number in " + localName + ": " + e.getMessage());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text_.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("file")) {
			nzb_.addFile(file_);
			file_ = null;
		} else if (localName.equals("group")) {
			file_.addGroup(new GroupImpl(text_.toString().trim()));
		} else if (localName.equals("segment")) {
			// The id is stored in angle brackets: "abc@news" becomes "<abc@news>".
			segment_.messageId_ = "<" + text_.toString().trim() + ">";
			file_.addSegment(segment_);
			segment_ = null;
		}
	}
}
