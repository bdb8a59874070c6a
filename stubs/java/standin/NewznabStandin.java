// Stand-in for a Newznab indexer (its HTTP API), which cannot be had here; started by tests or
// by hand (main) on a free localhost port. It serves a folder of NZB files:
//   <folder>/<id> <Name>/<subid> <Subname>/*.nzb  - e.g. "5000 TV/5040 HD/Show.S01E01.nzb"
// (an NZB directly in "<id> <Name>" belongs to that parent category; as on real indexers every
// category has at least one subcategory, which the app's caps reader requires).
//   api?t=caps                     the categories, from the folder names
//   api?t=search&apikey=&q=&cat=   Newznab's RSS of the NZBs whose file name holds every word of q
//                                  and whose category (or its parent) is one of cat, newest first
//   api?t=get&id=&apikey=          the NZB file
// A wrong apikey is answered with Newznab's error element (code 100).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NewznabStandin implements HttpHandler {
	final File folder_;
	final String apikey_;
	HttpServer server_;

	NewznabStandin(File folder, String apikey) {
		folder_ = folder;
		apikey_ = apikey;
	}

	/** Starts the indexer on a free localhost port. */
	public static NewznabStandin start(File folder, String apikey) throws IOException {
		NewznabStandin s = new NewznabStandin(folder, apikey);
		s.server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.server_.createContext("/api", s);
		s.server_.start();
		return s;
	}

	/** The host address a user types for this indexer, e.g. http://127.0.0.1:40123/ */
	public String url() {
		return "http://127.0.0.1:" + server_.getAddress().getPort() + "/";
	}

	public void stop() {
		server_.stop(0);
	}

	/** java standin.NewznabStandin FOLDER APIKEY */
	public static void main(String[] args) throws IOException {
		NewznabStandin s = start(new File(args[0]), args[1]);
		System.out.println("Newznab stand-in at " + s.url() + " api key " + args[1]);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = NzbFolder.query(ex);
		String t = q.containsKey("t") ? q.get("t") : "";
		if (t.equals("caps")) {
			NzbFolder.send(ex, "text/xml", caps());
		} else if (!apikey_.equals(q.get("apikey"))) {
			NzbFolder.send(ex, "text/xml", error(100, "Incorrect user credentials"));
		} else if (t.equals("search")) {
			NzbFolder.send(ex, "application/rss+xml", search(q.containsKey("q") ? q.get("q") : "", q.get("cat")));
		} else if (t.equals("get")) {
			NzbFolder.sendNzb(ex, new File(folder_, q.get("id")));
		} else {
			NzbFolder.send(ex, "text/xml", error(202, "No such function"));
		}
	}

	static String error(int code, String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error code=\"" + code + "\" description=\"" + text + "\"/>\n";
	}

	/** "5040 HD" -> {"5040", "HD"} */
	static String[] idName(File dir) {
		String[] s = dir.getName().split(" ", 2);
		return new String[] { s[0], s.length > 1 ? s[1] : s[0] };
	}

	static File[] dirs(File dir) {
		File[] list = dir.listFiles();
		List<File> dirs = new ArrayList<File>();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory()) {
					dirs.add(f);
				}
			}
		}
		return dirs.toArray(new File[0]);
	}

	String caps() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<caps>\n");
		sb.append("<server version=\"0.2.3\" title=\"Newznab stand-in\"/>\n<categories>\n");
		for (File parent : dirs(folder_)) {
			String[] p = idName(parent);
			sb.append("<category id=\"" + p[0] + "\" name=\"" + NzbFolder.xml(p[1]) + "\">\n");
			for (File sub : dirs(parent)) {
				String[] s = idName(sub);
				sb.append("<subcat id=\"" + s[0] + "\" name=\"" + NzbFolder.xml(s[1]) + "\"/>\n");
			}
			sb.append("</category>\n");
		}
		return sb.append("</categories>\n</caps>\n").toString();
	}

	/** The category folders of f, parent first: one or two of them. */
	List<File> categories(File f) {
		List<File> cats = new ArrayList<File>();
		for (File d = f.getParentFile(); !d.equals(folder_); d = d.getParentFile()) {
			cats.add(0, d);
		}
		return cats;
	}

	String search(String query, String cat) throws IOException {
		List<String> words = new ArrayList<String>();
		for (String w : query.trim().split("\\s+")) {
			if (w.length() > 0) {
				words.add(w);
			}
		}
		List<String> wanted = cat == null || cat.length() == 0 ? null : Arrays.asList(cat.split(","));
		final List<File> found = new ArrayList<File>();
		for (File f : NzbFolder.all(folder_)) {
			boolean inCat = wanted == null;
			for (File c : categories(f)) {
				inCat |= wanted != null && wanted.contains(idName(c)[0]);
			}
			if (inCat && NzbFolder.matches(f, words)) {
				found.add(f);
			}
		}
		final HashMap<File, Long> dates = new HashMap<File, Long>();
		for (File f : found) {
			dates.put(f, NzbFolder.date(f));
		}
		Collections.sort(found, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(dates.get(b), dates.get(a));
			}
		});

		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<rss version=\"2.0\" xmlns:newznab=\"http://www.newznab.com/DTD/2010/feeds/attributes/\">\n<channel>\n");
		sb.append("<title>Newznab stand-in</title>\n<link>" + url() + "</link>\n");
		// The offset is always 0 and every match comes in one answer, whereas Newznab pages its
		// results by offset and limit.
		sb.append("<newznab:response offset=\"0\" total=\"" + found.size() + "\"/>\n");
		for (File f : found) {
			String rel = NzbFolder.relative(folder_, f);
			String link = NzbFolder.xml(url() + "api?t=get&id=" + NzbFolder.encode(rel) + "&apikey=" + apikey_);
			String category = "";
			String catId = "";
			for (File c : categories(f)) {
				category += (category.length() > 0 ? " > " : "") + idName(c)[1];
				catId = idName(c)[0];
			}
			long size = NzbFolder.size(f);
			sb.append("<item>\n<title>" + NzbFolder.xml(NzbFolder.title(f)) + "</title>\n");
			sb.append("<guid isPermaLink=\"true\">" + NzbFolder.xml(url() + "details/" + NzbFolder.encode(rel)) + "</guid>\n");
			sb.append("<link>" + link + "</link>\n");
			sb.append("<pubDate>" + rfc822.format(new Date(dates.get(f) * 1000)) + "</pubDate>\n");
			sb.append("<category>" + NzbFolder.xml(category) + "</category>\n");
			sb.append("<enclosure url=\"" + link + "\" length=\"" + size + "\" type=\"application/x-nzb\"/>\n");
			sb.append("<newznab:attr name=\"category\" value=\"" + catId + "\"/>\n");
			sb.append("<newznab:attr name=\"size\" value=\"" + size + "\"/>\n</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}
}
