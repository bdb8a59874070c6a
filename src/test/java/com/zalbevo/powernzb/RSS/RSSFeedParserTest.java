/*
 * Tests RSSFeedParser on feeds written to a temporary file and read back through its file: URI.
 * Each test checks the FeedMessage list from `readFeed().getMessages()`. One feed has an empty
 * element, an empty link and an item without title, category or enclosure. The other writes every
 * tag on one line.
 */
package com.zalbevo.powernzb.RSS;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedParserTest {
	/**
	 * The TemporaryFolder rule gives each test a new folder and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An empty element reads as "", and an item without a tag does not take the one before. */
	@Test
	public void emptyAndMissingElements() throws Exception {
		File f = tmp.newFile("feed.xml");
		// The second item has a self-closing description and an empty link, with no title,
		// category or enclosure.
		Files.write(f.toPath(), ("<rss><channel>\n<title>Chan</title>\n<description>About</description>\n"
				+ "<item>\n<title>One</title>\n<description>first</description>\n<category>tv</category>\n"
				+ "<enclosure url=\"http://h/1.nzb\" length=\"10\"/>\n</item>\n"
				+ "<item>\n<description/>\n<link></link>\n</item>\n</channel></rss>").getBytes("UTF-8"));
		List<FeedMessage> m = new RSSFeedParser(f.toURI().toString(), true, false).readFeed().getMessages();
		assertEquals(2, m.size());
		assertEquals("One", m.get(0).getTitle());
		assertEquals("tv", m.get(0).getCategory());
		// The enclosure's url and length become the item's single file entry.
		assertEquals(1, m.get(0).getFiles().size());
		assertEquals("", m.get(1).getDescription());
		assertEquals("", m.get(1).getLink());
		// The title reads "", not "One", so a value from the previous item does not carry over.
		assertEquals("", m.get(1).getTitle());
		assertEquals("", m.get(1).getCategory());
		assertEquals(0, m.get(1).getFiles().size());
	}

	/** A feed written with no whitespace between its tags keeps every item and its fields. */
	@Test
	public void itemsOnOneLine() throws Exception {
		File f = tmp.newFile("line.xml");
		// No newline or space separates any tags, so items must be split on tags alone.
		Files.write(f.toPath(), ("<rss><channel><title>Chan</title><item><title>One</title><link>http://h/1</link>"
				+ "<enclosure url=\"http://h/1.nzb\" length=\"10\"/></item><item><title>Two</title><link>http://h/2</link>"
				+ "<enclosure url=\"http://h/2.nzb\" length=\"20\"/></item></channel></rss>").getBytes("UTF-8"));
		List<FeedMessage> m = new RSSFeedParser(f.toURI().toString(), true, false).readFeed().getMessages();
		assertEquals(2, m.size());
		assertEquals("One", m.get(0).getTitle());
		assertEquals("http://h/1", m.get(0).getLink());
		assertEquals("http://h/1.nzb", m.get(0).getFiles().get(0).url);
		assertEquals("Two", m.get(1).getTitle());
		assertEquals("http://h/2", m.get(1).getLink());
		// The length attribute is read as the number 20.
		assertEquals(20, m.get(1).getFiles().get(0).length);
	}
}
