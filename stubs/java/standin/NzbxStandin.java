// Stand-in for the nzbx search service (its JSON API), which cannot be had here; started by tests
// or by hand (main) on a free localhost port. It serves a folder of NZB files:
//   <folder>/<category key>/*.nzb          - e.g. "tv-hd/Show.S01E01.nzb" (key "@tv-hd")
//   api/search?q=[@key] words   a JSON array of the NZBs whose file name holds every word and whose
//                               folder is the key or below it ("@tv" takes "tv" and "tv-hd")
//   nzb/<path>                  the NZB file
// A release's downloads count the times this stand-in served its NZB; nobody votes here, so its
// votes stay 0.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NzbxStandin implements HttpHandler {
	final File folder_;
	final Map<String, Integer> downloads_ = new HashMap<String, Integer>();
	HttpServer server_;

	NzbxStandin(File folder) {
		folder_ = folder;
	}

	/** Starts the service on a free localhost port. */
	public static NzbxStandin start(File folder) throws IOException {
		NzbxStandin s = new NzbxStandin(folder);
		s.server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.server_.createContext("/", s);
		s.server_.start();
		return s;
	}

	/** The base address (the nzbx_base_url setting), e.g. http://127.0.0.1:40123/ */
	public String url() {
		return "http://127.0.0.1:" + server_.getAddress().getPort() + "/";
	}

	public void stop() {
		server_.stop(0);
	}

	/** java standin.NzbxStandin FOLDER */
	public static void main(String[] args) throws IOException {
		System.out.println("nzbx stand-in at " + start(new File(args[0])).url());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		if (path.equals("/api/search")) {
			String q = NzbFolder.query(ex).get("q");
			NzbFolder.send(ex, "application/json", search(q == null ? "" : q));
		} else if (path.startsWith("/nzb/")) {
			String rel = URLDecoder.decode(path.substring(5), "UTF-8");
			synchronized (downloads_) {
				downloads_.put(rel, downloads(rel) + 1);
			}
			NzbFolder.sendNzb(ex, new File(folder_, rel));
		} else {
			NzbFolder.send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes("UTF-8"));
		}
	}

	int downloads(String rel) {
		synchronized (downloads_) {
			Integer n = downloads_.get(rel);
			return n == null ? 0 : n;
		}
	}

	String search(String query) throws IOException {
		List<String> words = new ArrayList<String>();
		String key = null;
		for (String w : query.trim().split("\\s+")) {
			if (w.startsWith("@")) {
				key = w.substring(1);
			} else if (w.length() > 0) {
				words.add(w);
			}
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (File f : NzbFolder.all(folder_)) {
			String rel = NzbFolder.relative(folder_, f);
			String cat = rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : "";
			if (key != null && !(cat.equals(key) || cat.startsWith(key + "-"))) {
				continue;
			}
			if (!NzbFolder.matches(f, words)) {
				continue;
			}
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("guid", rel);
			r.put("name", NzbFolder.title(f));
			r.put("nzb", url() + "nzb/" + NzbFolder.encode(rel).replace("%2F", "/").replace("+", "%20"));
			r.put("size", NzbFolder.size(f));
			r.put("postdate", NzbFolder.date(f));
			r.put("adddate", f.lastModified() / 1000);
			r.put("fromname", NzbFolder.poster(f));
			r.put("totalpart", NzbFolder.files(f));
			r.put("downloads", Integer.toString(downloads(rel)));
			Map<String, Integer> votes = new LinkedHashMap<String, Integer>();
			votes.put("upvotes", 0);
			votes.put("downvotes", 0);
			r.put("votes", votes);
			found.add(r);
		}
		return new Gson().toJson(found);
	}
}
