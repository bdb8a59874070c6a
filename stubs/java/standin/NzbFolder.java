// Part of the stand-in servers (Newznab indexer, nzbx, SABnzbd) used by tests or by hand in place
// of the real services, which cannot be had here: reads a folder of NZB files and answers HTTP.
// Everything it reports comes from the files themselves: the title from the file name, the size
// from the segments' bytes, the date from the files' date attributes.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NzbFolder {
	static final Pattern BYTES = Pattern.compile("<segment[^>]*\\sbytes=\"(\\d+)\"");
	static final Pattern DATE = Pattern.compile("<file[^>]*\\sdate=\"(\\d+)\"");
	static final Pattern POSTER = Pattern.compile("<file[^>]*\\sposter=\"([^\"]*)\"");
	static final Pattern FILE = Pattern.compile("<file[\\s>]");

	/** Every .nzb file under dir, folders walked in name order. */
	static List<File> all(File dir) {
		List<File> found = new ArrayList<File>();
		File[] list = dir.listFiles();
		if (list == null) {
			return found;
		}
		Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory()) {
				found.addAll(all(f));
			} else if (f.getName().toLowerCase().endsWith(".nzb")) {
				found.add(f);
			}
		}
		return found;
	}

	/** True when every word of words is in the file's name (case ignored). */
	static boolean matches(File f, List<String> words) {
		String name = f.getName().toLowerCase();
		for (String w : words) {
			if (!name.contains(w.toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	static String title(File f) {
		return f.getName().substring(0, f.getName().length() - 4);
	}

	static String text(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Sum of the segments' bytes. */
	static long size(File f) throws IOException {
		long size = 0;
		Matcher m = BYTES.matcher(text(f));
		while (m.find()) {
			size += Long.parseLong(m.group(1));
		}
		return size;
	}

	/** The oldest date of the NZB's files in seconds, else the file's own time. */
	static long date(File f) throws IOException {
		long date = Long.MAX_VALUE;
		Matcher m = DATE.matcher(text(f));
		while (m.find()) {
			date = Math.min(date, Long.parseLong(m.group(1)));
		}
		return date == Long.MAX_VALUE ? f.lastModified() / 1000 : date;
	}

	static String poster(File f) throws IOException {
		Matcher m = POSTER.matcher(text(f));
		return m.find() ? m.group(1) : "";
	}

	static int files(File f) throws IOException {
		int n = 0;
		Matcher m = FILE.matcher(text(f));
		while (m.find()) {
			n++;
		}
		return n;
	}

	/** The path of f below root, with '/' between folders. */
	static String relative(File root, File f) {
		return root.toURI().relativize(f.toURI()).getPath();
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** The request's parameters (query string, decoded). */
	static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	static Map<String, String> form(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq < 0) {
					params.put(URLDecoder.decode(pair, "UTF-8"), "");
				} else {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return params;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static void send(HttpExchange ex, String type, String body) throws IOException {
		send(ex, 200, type, body.getBytes("UTF-8"));
	}

	/** Sends an NZB file as a download, named by Content-Disposition. */
	static void sendNzb(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			send(ex, 404, "text/plain", "no such NZB".getBytes("UTF-8"));
			return;
		}
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
		send(ex, 200, "application/x-nzb", Files.readAllBytes(f.toPath()));
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
