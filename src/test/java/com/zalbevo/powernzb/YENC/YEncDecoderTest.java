/*
 * Checks YEncDecoder on small hand-made bodies. run writes decoded bytes to a temp file and checks
 * that the returned count equals the bytes written. type 0 selects decode (yEnc) and any other
 * value selects UUdecode, with first saying whether a begin line is expected. refused passes only
 * if a DecodingException is thrown.
 */
package com.zalbevo.powernzb.YENC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The decoder's rules (yEnc escapes, header lines, UU line lengths) and its refusals. */
public class YEncDecoderTest {
	YEncDecoder dec_ = new YEncDecoder();

	byte[] run(String body, int type, boolean first) throws Exception {
		File f = File.createTempFile("dec", ".bin");
		FileOutputStream out = new FileOutputStream(f);
		byte[] b = body.getBytes("ISO-8859-1");
		// first matters only to UUdecode.
		int n = type == 0 ? dec_.decode(b, b.length, out) : dec_.UUdecode(b, b.length, first, out);
		out.close();
		byte[] got = Files.readAllBytes(f.toPath());
		assertEquals(got.length, n);
		return got;
	}

	void refused(String body, int type) throws Exception {
		try {
			run(body, type, true);
			// fail throws AssertionError, which the catch below does not take, so a body that
			// decodes fails the test.
			fail("decoded " + body);
		} catch (DecodingException e) {
		}
	}

	@Test
	public void yEncAndUURules() throws Exception {
		String y = "=ybegin part=1 total=1 line=128 size=7 name=my file.bin\r\n=ypart begin=1 end=7\r\n"
				+ "*+=@=J=M\r\n.=}\r\n=yend size=7 part=1\r\n";
		YEncDecoder.FilenameType t = dec_.getFileName(y.getBytes("ISO-8859-1"), y.length());
		assertEquals("my file.bin", t.filename);
		assertEquals(0, t.type);
		// Each byte is the character minus 42, and after '=' it is the character minus 64, then
		// minus 42: '*' 42 gives 0, "=@" gives 64−64−42 = −42 = 0xD6, and "=}" gives 125−64−42 =
		// 19.
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xD6, (byte) 0xE0, (byte) 0xE3, 4, 19 }, run(y, 0, true));

		String uu = "begin 644 u.bin\r\n#0V%T\r\n`\r\nend\r\n";
		t = dec_.getFileName(uu.getBytes("ISO-8859-1"), uu.length());
		assertEquals("u.bin", t.filename);
		assertEquals(1, t.type);
		// '#' is 35−32 = 3 bytes; "0V%T" gives 16,54,5,52, whose 24 bits are 0x43 0x61 0x74,
		// "Cat".
		assertArrayEquals("Cat".getBytes(), run(uu, 1, true));
		// a later part has no begin line; a short last group counts as zero bits
		assertArrayEquals("Cat@".getBytes(), run("$0V%T0\r\nend\r\n", 1, false));
	}

	@Test
	public void badDataIsRefused() throws Exception {
		// A line ending in a lone '=' escape with no character after it.
		refused("=ybegin line=128 size=2 name=a\r\n*=\r\n=yend\r\n", 0);
		// yEnc data without a =ybegin line.
		refused("*+\r\n", 0);
		// Lowercase 'v' and 't' are 118−32 and 116−32, both above the 6-bit limit of 63.
		refused("begin 644 u.bin\r\n#0v%t\r\nend\r\n", 1);
		// run passes first = true, so a body that lacks its begin line is refused.
		refused("#0V%T\r\nend\r\n", 1);
		try {
			dec_.getFileName("*+\r\n".getBytes(), 4);
			fail();
		} catch (DecodingException e) {
		}
	}
}
