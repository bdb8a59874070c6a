// Stand-in for a SABnzbd server (its HTTP API), which cannot be had here; started by tests or
// by hand (main) on a free localhost port. It keeps the NZBs sent to it in a folder and a queue of them:
//   api?mode=addfile&apikey=[&cat=]   multipart POST, the NZB in the field "name": stored, queued
//   api?mode=queue&apikey=&output=json   the queue, as SABnzbd's {"queue": {..., "slots": [...]}}
// A wrong or missing apikey is answered "error: API Key Incorrect" (JSON: status false).
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class SabStandin implements HttpHandler {
	static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	static final Pattern FIELD = Pattern.compile("name=\"([^\"]*)\"(?:; *filename=\"([^\"]*)\")?");

	final File folder_;
	final String apikey_;
	final List<Map<String, Object>> queue_ = new ArrayList<Map<String, Object>>();
	int nextId_ = 1;
	HttpServer server_;

	SabStandin(File folder, String apikey) {
		folder_ = folder;
		apikey_ = apikey;
	}

	/** Starts the server on a free localhost port; uploads are stored in folder. */
	public static SabStandin start(File folder, String apikey) throws IOException {
		SabStandin s = new SabStandin(folder, apikey);
		folder.mkdirs();
		s.server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.server_.createContext("/api", s);
		s.server_.start();
		return s;
	}

	/** The port to set as sab_port_N, e.g. sab_port_0 (host 127.0.0.1). */
	public int port() {
		return server_.getAddress().getPort();
	}

	public void stop() {
		server_.stop(0);
	}

	/** java standin.SabStandin FOLDER APIKEY */
	public static void main(String[] args) throws IOException {
		System.out.println("SABnzbd stand-in at 127.0.0.1:" + start(new File(args[0]), args[1]).port());
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> params = NzbFolder.query(ex);
		String fileName = null;
		byte[] file = null;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = IOUtils.toByteArray(ex.getRequestBody());
		if (type != null && type.startsWith("multipart/form-data")) {
			// parts: fields go to params, the part with a filename is the upload
			Matcher b = BOUNDARY.matcher(type);
			b.find();
			String all = new String(body, "ISO-8859-1");
			for (String part : all.split("--" + Pattern.quote(b.group(1)))) {
				int head = part.indexOf("\r\n\r\n");
				if (head < 0) {
					continue;
				}
				Matcher f = FIELD.matcher(part.substring(0, head));
				String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				if (!f.find()) {
					continue;
				}
				if (f.group(2) != null) {
					if (f.group(1).equals("name")) {
						fileName = f.group(2);
						file = content.getBytes("ISO-8859-1");
					}
				} else {
					params.put(f.group(1), content);
				}
			}
		} else if (body.length > 0) {
			params.putAll(NzbFolder.form(new String(body, "UTF-8")));
		}
		boolean json = "json".equals(params.get("output"));
		String mode = params.containsKey("mode") ? params.get("mode") : "";
		if (!apikey_.equals(params.get("apikey"))) {
			answer(ex, json, false, "API Key Incorrect", null);
		} else if (mode.equals("addfile")) {
			if (file == null) {
				answer(ex, json, false, "expects one parameter", null);
				return;
			}
			File stored = new File(folder_, new File(fileName).getName());
			FileOutputStream out = new FileOutputStream(stored);
			out.write(file);
			out.close();
			String cat = params.containsKey("cat") ? params.get("cat") : "*";
			queue_.add(slot(stored, cat));
			answer(ex, json, true, null, (String) queue_.get(queue_.size() - 1).get("nzo_id"));
		} else if (mode.equals("queue")) {
			Map<String, Object> q = new LinkedHashMap<String, Object>();
			// Unlike SABnzbd, nothing here ever downloads: speed stays 0 and slots stay "Queued"
			// with mbleft equal to mb, though status says "Downloading" once anything is queued.
			q.put("paused", false);
			q.put("status", queue_.isEmpty() ? "Idle" : "Downloading");
			q.put("kbpersec", "0.00");
			q.put("timeleft", "0:00:00");
			q.put("noofslots", queue_.size());
			// "*" plus the categories of the queued jobs, where SABnzbd lists its configured
			// categories.
			List<String> cats = new ArrayList<String>();
			cats.add("*");
			for (Map<String, Object> s : queue_) {
				if (!cats.contains(s.get("cat"))) {
					cats.add((String) s.get("cat"));
				}
			}
			q.put("categories", cats);
			q.put("slots", queue_);
			Map<String, Object> top = new LinkedHashMap<String, Object>();
			top.put("queue", q);
			NzbFolder.send(ex, "application/json", new Gson().toJson(top));
		} else {
			// SABnzbd has more modes, such as addurl and history; here every one of them gets this
			// error.
			answer(ex, json, false, "not implemented", null);
		}
	}

	Map<String, Object> slot(File nzb, String cat) throws IOException {
		double mb = NzbFolder.size(nzb) / 1048576.0;
		String name = nzb.getName();
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("index", queue_.size());
		s.put("nzo_id", "SABnzbd_nzo_" + (nextId_++));
		s.put("filename", name.toLowerCase().endsWith(".nzb") ? name.substring(0, name.length() - 4) : name);
		s.put("cat", cat);
		s.put("status", "Queued");
		s.put("priority", "Normal");
		s.put("mb", String.format(Locale.US, "%.2f", mb));
		s.put("mbleft", String.format(Locale.US, "%.2f", mb));
		s.put("size", String.format(Locale.US, "%.1f MB", mb));
		s.put("percentage", "0");
		s.put("timeleft", "0:00:00");
		s.put("eta", "unknown");
		s.put("unpackopts", "3");
		return s;
	}

	/** SABnzbd's short answer: "ok" / "error: ..." as text, or status (and nzo_ids) as JSON. */
	static void answer(HttpExchange ex, boolean json, boolean ok, String error, String nzoId) throws IOException {
		if (json) {
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("status", ok);
			if (ok) {
				List<String> ids = new ArrayList<String>();
				ids.add(nzoId);
				a.put("nzo_ids", ids);
			} else {
				a.put("error", error);
			}
			NzbFolder.send(ex, "application/json", new Gson().toJson(a));
		} else {
			NzbFolder.send(ex, "text/plain", ok ? "ok\n" : "error: " + error + "\n");
		}
	}
}
