/*
 * Sends one NZB file to a SABnzbd server and shows the server's reply. upload takes the current
 * server object from SabSettings at call time and passes it, with the category, to UploadTask. On
 * a background thread the task builds the addfile URL, writes the multipart head, the file bytes
 * and the closing boundary in that order, then reads the reply as text. onPostExecute shows that
 * text, or an "error: " string if anything threw, in a toast on the main thread.
 */
package com.zalbevo.powernzb.sabAPI;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zalbevo.powernzb.ActivitySAB.SabSettings;
import com.zalbevo.powernzb.GD;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Sends an NZB file to the current SABnzbd server (SabSettings.currentSabServer) with the API's
 * mode=addfile: a multipart POST whose field "name" holds the file. Runs off the main thread and
 * shows SABnzbd's answer in a toast.
 */
public class SabUpload {
	static final String LOG = "SabUpload";
	/**
	 * The same boundary must appear in the Content-Type header and around the body: each part
	 * opens with "--" plus the boundary, and the body ends with "--" plus the boundary plus "--".
	 */
	static final String BOUNDARY = "----nzbupload7d41b838504d8";

	/** Uploads file to the current SABnzbd server; category is sent when not empty. */
	public static void upload(Context ctx, String file, String category) {
		// The server object is taken here, so a different server chosen later does not redirect
		// this upload.
		new UploadTask(ctx, SabSettings.currentSabServer, category).execute(file);
	}

	static class UploadTask extends AsyncTask<String, Integer, String> {
		Context ctx_;
		SabServer server_;
		String category_;

		UploadTask(Context ctx, SabServer server, String category) {
			ctx_ = ctx;
			server_ = server;
			category_ = category;
		}

		@Override
		protected String doInBackground(String... file) {
			// Uri.encode keeps spaces or '&' in the key or category from breaking the query
			// string.
			String url = server_.getApiUrl() + "?mode=addfile&apikey=" + Uri.encode(server_.getApi());
			// A null or empty category sends no cat parameter at all.
			if (category_ != null && category_.length() > 0) {
				url = url + "&cat=" + Uri.encode(category_);
			}
			if (GD.DEBUG) Log.d(LOG, "upload " + file[0] + " to " + url);
			try {
				File f = new File(file[0]);
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(GD.TIMEOUT);
				con.setReadTimeout(GD.TIMEOUT);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				OutputStream out = con.getOutputStream();
				// The blank line (\r\n\r\n) ends the part headers; only the file's last path
				// element is sent as the filename.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"name\"; filename=\""
						+ f.getName() + "\"\r\nContent-Type: application/x-nzb\r\n\r\n").getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(f);
				IOUtils.copy(in, out);
				in.close();
				// The leading \r\n ends the file data before the closing boundary.
				out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
				out.close();
				// Any status other than 200 is read from the error stream, so the toast shows what
				// the server said.
				InputStream answer = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
				String text = IOUtils.toString(answer, "UTF-8").trim();
				answer.close();
				return text;
			} catch (Exception e) {
				e.printStackTrace();
				// Failures come back as text instead of being thrown, so onPostExecute still runs
				// and reports them.
				return "error: " + e.toString();
			}
		}

		@Override
		protected void onPostExecute(String answer) {
			if (GD.DEBUG) Log.d(LOG, "answer = " + answer);
			Toast.makeText(ctx_, "SABnzbd " + server_.getName() + ": " + answer, Toast.LENGTH_LONG).show();
		}
	}
}
