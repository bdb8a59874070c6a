package com.zalbevo.powernzb.YENC;

import android.util.Log;

import com.zalbevo.powernzb.GD;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Decodes one article body, as NNTPConnection.downloadSegment leaves it in the buffer (lines
 * ending in CR LF, dot-stuffing already undone by the NNTP reader), into the output file.
 * yEnc: the data between =ybegin (and =ypart) and =yend, '=' escapes the next byte by 64.
 * UU: the lines after "begin NNN name" up to "end", each led by its length character.
 * The native decoder (native_download.c) writes the same bytes for the same body.
 */
public class YEncDecoder {
	String LOG = "YEncDecoder";

	public static class FilenameType {
		public String filename;
		public int type;	// 0 yEnc, 1 UU
	}

	/**
	 * Cursor state shared by all methods, so one decoder must not decode two bodies at once.
	 */
	int pos_;
	int lineEnd_;

	/** Moves to the next line: pos_..lineEnd_ is its text without CR LF. false at the end. */
	private boolean nextLine(byte[] buf, int len) {
		// lineEnd_ is -1 only right after startLines: the first line starts at 0.
		if (lineEnd_ < 0) {
			pos_ = 0;
		} else {
			// lineEnd_ is the end of the previous line's text; skip its CRs up to '\n'.
			pos_ = lineEnd_;
			while (pos_ < len && buf[pos_] != '\n') pos_++;
			// No '\n' after the previous line means it was the last.
			if (pos_ >= len) return false;
			pos_++;
		}
		// A buffer ending in "\n" yields no empty last line; an empty buffer yields no line.
		if (pos_ >= len) return false;
		lineEnd_ = pos_;
		while (lineEnd_ < len && buf[lineEnd_] != '\n') lineEnd_++;
		int end = lineEnd_;
		while (end > pos_ && buf[end - 1] == '\r') end--;
		lineEnd_ = end;
		return true;
	}

	private void startLines() {
		pos_ = 0;
		lineEnd_ = -1;
	}

	private boolean lineStarts(byte[] buf, String prefix) {
		int n = prefix.length();
		// Bounded by the line end, so a prefix never matches across lines.
		if (lineEnd_ - pos_ < n) return false;
		for (int i = 0; i < n; i++) {
			if (buf[pos_ + i] != prefix.charAt(i)) return false;
		}
		return true;
	}

	private String lineText(byte[] buf, int from) {
		// ISO-8859-1 maps each byte to one char, so string offsets match buffer offsets.
		return new String(buf, from, lineEnd_ - from, StandardCharsets.ISO_8859_1);
	}

	/** Offset of the name in a "begin NNN name" line, or -1. */
	private int uuBegin(byte[] buf) {
		if (!lineStarts(buf, "begin ")) return -1;
		int i = pos_ + 6;
		while (i < lineEnd_ && buf[i] >= '0' && buf[i] <= '7') i++;
		// Needs at least one octal digit, a space and a non-empty name: "begin 644 a.bin" gives
		// the offset of "a"; "begin 644 " gives -1.
		if (i == pos_ + 6 || i >= lineEnd_ || buf[i] != ' ' || i + 1 >= lineEnd_) return -1;
		return i + 1;
	}

	/** The file name from the =ybegin line (type 0) or the UU begin line (type 1). */
	public FilenameType getFileName(byte[] buf, int len) throws DecodingException {
		startLines();
		while (nextLine(buf, len)) {
			// yEnc is tested before UU on each line; the first line matching either one wins.
			if (lineStarts(buf, "=ybegin ")) {
				String line = lineText(buf, pos_);
				// The name runs from " name=" to the line end, so names with spaces stay whole;
				// name must be the line's last field.
				int n = line.indexOf(" name=");
				if (n < 0) {
					throw new DecodingException("No name in =ybegin line: " + line);
				}
				FilenameType ret = new FilenameType();
				ret.filename = line.substring(n + 6);
				ret.type = 0;
				if (GD.DEBUG) Log.d(LOG, "yEnc file " + ret.filename);
				return ret;
			}
			int name = uuBegin(buf);
			if (name >= 0) {
				FilenameType ret = new FilenameType();
				ret.filename = lineText(buf, name);
				ret.type = 1;
				if (GD.DEBUG) Log.d(LOG, "UU file " + ret.filename);
				return ret;
			}
		}
		throw new DecodingException("No =ybegin or begin line found");
	}

	/** Decodes a yEnc body into out; returns the bytes written. */
	public int decode(byte[] buf, int len, FileOutputStream out) throws DecodingException, IOException {
		// Each decoded byte uses at least one input byte, so len bytes always suffice.
		byte[] data = new byte[len];
		int n = 0;
		boolean started = false;
		startLines();
		while (nextLine(buf, len)) {
			if (!started) {
				// Lines before =ybegin are ignored, and the =ybegin line itself is consumed.
				started = lineStarts(buf, "=ybegin ");
				continue;
			}
			// Lines after =yend are ignored; without =yend, decoding runs to the end of the
			// buffer.
			if (lineStarts(buf, "=yend")) break;
			if (lineStarts(buf, "=ypart ") || lineStarts(buf, "=ybegin ")) continue;
			for (int i = pos_; i < lineEnd_; i++) {
				byte c = buf[i];
				// CRs inside a line are dropped; trailing ones were already trimmed.
				if (c == '\r') continue;
				if (c == '=') {
					if (++i == lineEnd_) {
						throw new DecodingException("Escape at end of line: " + lineText(buf, pos_));
					}
					// Byte arithmetic wraps: 'k' (107) - 42 = 65, and escaped "=J" gives 74 - 64 -
					// 42 = -32, that is 224.
					c = (byte) (buf[i] - 64);
				}
				data[n++] = (byte) (c - 42);
			}
		}
		if (!started) {
			throw new DecodingException("No =ybegin line");
		}
		// Written only once the whole body has decoded, so a thrown error leaves out untouched.
		out.write(data, 0, n);
		return n;
	}

	/**
	 * Decodes a UU body into out; returns the bytes written. The first part starts after its begin
	 * line, later parts at their first line; "end" stops it.
	 */
	public int UUdecode(byte[] buf, int len, boolean first, FileOutputStream out) throws DecodingException, IOException {
		byte[] data = new byte[len];
		int n = 0;
		// Later parts carry no begin line, so they decode from their first line.
		boolean started = !first;
		startLines();
		while (nextLine(buf, len)) {
			// A begin line in any part starts decoding and is not itself data.
			if (uuBegin(buf) >= 0) {
				started = true;
				continue;
			}
			// Empty lines carry no data.
			if (!started || lineEnd_ == pos_) continue;
			if (lineEnd_ - pos_ == 3 && lineStarts(buf, "end")) break;
			for (int i = pos_; i < lineEnd_; i++) {
				// The whole line is checked before any byte is decoded; valid characters run from
				// space (32) to '`' (96).
				if (buf[i] < 32 || buf[i] > 96) {
					throw new DecodingException("Bad UU line: " + lineText(buf, pos_));
				}
			}
			// The length character: 'M' (77) gives 45 bytes from 60 characters, and '`' (96) gives
			// (96 - 32) & 63 = 0.
			int cnt = (buf[pos_] - 32) & 63;
			// missing trailing characters count as zero bits
			for (int i = pos_ + 1; cnt > 0 && i < lineEnd_; i += 4) {
				int a = uu(buf, i), b = uu(buf, i + 1), c = uu(buf, i + 2), d = uu(buf, i + 3);
				// Four 6-bit values make three bytes; the cast keeps the low 8 bits.
				data[n++] = (byte) (a << 2 | b >> 4);
				if (--cnt == 0) break;
				data[n++] = (byte) (b << 4 | c >> 2);
				if (--cnt == 0) break;
				data[n++] = (byte) (c << 6 | d);
				cnt--;
			}
		}
		if (!started) {
			throw new DecodingException("No UU begin line");
		}
		out.write(data, 0, n);
		return n;
	}

	private int uu(byte[] buf, int i) {
		// Positions past the line end read as zero bits.
		return i < lineEnd_ ? (buf[i] - 32) & 63 : 0;
	}
}
