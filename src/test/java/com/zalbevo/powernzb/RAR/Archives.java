package com.zalbevo.powernzb.RAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalbevo.powernzb.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/** Test data for the post-processing and file manager tests: RAR 4 "store" volumes, par2 sets. */
public class Archives {

	public static byte[] random(int size, long seed) {
		byte[] b = new byte[size];
		// The seed fixes the bytes, so each run builds the same archives.
		new Random(seed).nextBytes(b);
		return b;
	}

	public static File write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	public static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	/** A RAR 4 block: CRC16 (low half of the CRC32 after the field), type, flags, size, body. */
	static byte[] block(int type, int flags, byte[] body) {
		// The header is 7 bytes: CRC 2, type 1, flags 2, size 2. The size counts the header too
		// and must fit in 16 bits, so a body is at most 65528 bytes.
		ByteBuffer b = ByteBuffer.allocate(7 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.position(2);
		b.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
		CRC32 c = new CRC32();
		// The CRC covers everything after its own two bytes: the 5 remaining header bytes and the
		// body.
		c.update(b.array(), 2, 5 + body.length);
		return b.putShort(0, (short) c.getValue()).array();
	}

	/** Stores data as the file name in volumes base.partN.rar of at most vol data bytes each. */
	public static List<File> rar(File dir, String base, String name, byte[] data, int vol) throws IOException {
		// Volumes rounded up: 90000 bytes at 50000 a volume gives 2, of 50000 and 40000. Empty
		// data gives no volumes.
		int n = (data.length + vol - 1) / vol;
		List<File> out = new ArrayList<File>();
		for (int i = 0; i < n; i++) {
			byte[] piece = Arrays.copyOfRange(data, i * vol, Math.min(data.length, (i + 1) * vol));
			// 25 fixed bytes plus the name. name.length() counts chars, so the name must encode to
			// one byte per char, or put overflows the buffer.
			ByteBuffer h = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
			// The last volume's CRC is of the whole file; the others' is of their own piece.
			h.putInt(piece.length).putInt(data.length).put((byte) 2).putInt((int) crc(i == n - 1 ? data : piece))
					.putInt(0x50210000).put((byte) 29).put((byte) 0x30).putShort((short) name.length()).putInt(0x20)
					.put(name.getBytes());
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(new byte[] { 'R', 'a', 'r', '!', 0x1a, 7, 0 });
			o.write(block(0x73, n > 1 ? 0x11 | (i == 0 ? 0x100 : 0) : 0, new byte[6]));
			o.write(block(0x74, 0x8000 | (i > 0 ? 1 : 0) | (i < n - 1 ? 2 : 0), h.array()));
			o.write(piece);
			o.write(block(0x7b, 0x4000 | (i < n - 1 ? 1 : 0), new byte[0]));
			// A single volume is named base.rar, with no part number.
			out.add(write(new File(dir, n > 1 ? base + ".part" + (i + 1) + ".rar" : base + ".rar"), o.toByteArray()));
		}
		return out;
	}

	/** Runs `par2 create` in dir: base.par2 and its recovery volumes for the files. */
	public static void par2(File dir, String base, String... files) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("par2", "create", "-q", "-r20", base + ".par2"));
		cmd.addAll(Arrays.asList(files));
		// Output is discarded so a full pipe cannot stall par2. -r20 asks for 20% recovery data.
		// The par2 tool must be on the PATH.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
	}

	/** Overwrites 64 bytes from offset at. */
	public static void damage(File f, long at) throws IOException {
		RandomAccessFile r = new RandomAccessFile(f, "rw");
		r.seek(at);
		// Writes 64 zero bytes. An offset past the end grows the file.
		r.write(new byte[64]);
		r.close();
	}

	/** Does the host's part (starts, binds, main looper) until the condition holds. */
	public static void until(int seconds, Callable<Boolean> done) throws Exception {
		// The deadline uses long arithmetic. The condition is checked before every idle, the first
		// time included.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Host.idle();
			Thread.sleep(50);
		}
	}
}
