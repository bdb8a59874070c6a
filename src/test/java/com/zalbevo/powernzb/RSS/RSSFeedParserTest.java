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
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An empty element reads as "", and an item without a tag does not take the one before. */
	@Test
	public void emptyAndMissingElements() throws Exception {
		File f = tmp.newFile("feed.xml");
		Files.write(f.toPath(), ("<rss><channel>\n<title>Chan</title>\n<description>About</description>\n"
				+ "<item>\n<title>One</title>\n<description>first</description>\n<category>tv</category>\n"
				+ "<enclosure url=\"http://h/1.nzb\" length=\"10\"/>\n</item>\n"
				+ "<item>\n<description/>\n<link></link>\n</item>\n</channel></rss>").getBytes("UTF-8"));
		List<FeedMessage> m = new RSSFeedParser(f.toURI().toString(), true, false).readFeed().getMessages();
		assertEquals(2, m.size());
		assertEquals("One", m.get(0).getTitle());
		assertEquals("tv", m.get(0).getCategory());
		assertEquals(1, m.get(0).getFiles().size());
		assertEquals("", m.get(1).getDescription());
		assertEquals("", m.get(1).getLink());
		assertEquals("", m.get(1).getTitle());
		assertEquals("", m.get(1).getCategory());
		assertEquals(0, m.get(1).getFiles().size());
	}
}
