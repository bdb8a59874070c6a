/*
 * Runs the app against an NNTP server on localhost port 119. `post`, `yenc` and `uu` put articles
 * on local.test, and `file` appends NZB file entries to `nzb_`. `queue` writes `nzb_` to dl.nzb,
 * opens it with a VIEW intent through `Host.launch`, and OKs the options dialog. Tests then drive
 * the app with `await`, which runs `Host.idle` and polls up to 600 times, 50 ms apart. They check
 * views, notifications, written files and the download API's queues. `wifi` sets the connectivity
 * shadow to a connected wifi network.
 */
package com.zalbevo.powernzb.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NNTP.DownloadThread;
import com.zalbevo.powernzb.NNTP.NNTPConnection;
import com.zalbevo.powernzb.NNTP.ServerCredentials;
import com.zalbevo.powernzb.Host;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.R;

import org.apache.commons.net.nntp.NNTPClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Start, download, the saved queue and shutdown, against the INN server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	static final String RUN = Long.toString(System.nanoTime(), 36);	// message ids differ per run
	/**
	 * Static, so it keeps counting across the tests of one run; together with RUN it keeps every
	 * message id distinct.
	 */
	static int posted_ = 0;
	Application app_ = RuntimeEnvironment.getApplication();
	StringBuilder nzb_ = new StringBuilder();
	PowerNzbActivity act_;

	interface Cond {
		boolean ok() throws Exception;
	}

	@Before
	public void setUp() {
		GD.notLicensed = false;
		// Every test downloads from localhost; the port stays at its default unless a test sets
		// server_port.
		pref().putString("server_address", "localhost").commit();
	}

	SharedPreferences.Editor pref() {
		return PreferenceManager.getDefaultSharedPreferences(app_).edit();
	}

	/**
	 * Idles before each check, so started services, binds and posted work run before the condition
	 * is read; 600 tries of 50 ms give about 30 s plus the idle time.
	 */
	void await(Cond c) throws Exception {
		for (int n = 0; n < 600; n++) {
			Host.idle();
			if (c.ok())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	String text(int id) {
		return ((TextView) act_.findViewById(id)).getText().toString();
	}

	void awaitText(final int id, final String text) throws Exception {
		await(() -> text.equals(text(id)));
	}

	void click(int id) {
		act_.findViewById(id).performClick();
		Host.idle();
	}

	int connectionIcon() {
		// Compares by the resource id the drawable was created from, for example R.drawable.mobile
		// or R.drawable.wifi.
		return shadowOf(((ImageView) act_.findViewById(R.id.main_activity_connection_imageview)).getDrawable())
				.getCreatedFromResId();
	}

	Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Progress dialogs and dialogs no longer showing count as none, so callers can wait for
		// the options dialog.
		return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
	}

	void wifi() {
		shadowOf((ConnectivityManager) app_.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	public static byte[] data(int len, int seed) {
		byte[] b = new byte[len];
		new Random(seed).nextBytes(b);
		return b;
	}

	/** Posts one article to local.test; its message id as NZB files give it, without brackets. */
	static String post(String body) throws Exception {
		// Gives ids like p0.<RUN>@test; the brackets are added only in the Message-ID header.
		String id = "p" + posted_++ + "." + RUN + "@test";
		NNTPClient c = new NNTPClient();
		c.connect("localhost", 119);
		Writer w = c.postArticle();
		w.write("From: t@example.org\nNewsgroups: local.test\nSubject: t\nMessage-ID: <" + id + ">\n\n" + body);
		w.close();
		// True only when the server accepted the posted article.
		assertTrue(c.completePendingCommand());
		c.disconnect();
		return id;
	}

	/** Posts d as yEnc articles of partSize bytes, lines of 128. */
	public static String[] yenc(String name, byte[] d, int partSize) throws Exception {
		// Ceiling division: 5000 bytes in 2000-byte parts give 3 articles.
		String[] ids = new String[(d.length + partSize - 1) / partSize];
		for (int p = 0; p < ids.length; p++) {
			int end = Math.min(d.length, (p + 1) * partSize), col = 0;
			// The part range is 1-based and inclusive: part 2 of 5000 bytes at 2000 gives
			// begin=2001 end=4000.
			StringBuilder s = new StringBuilder("=ybegin part=" + (p + 1) + " total=" + ids.length + " line=128 size="
					+ d.length + " name=" + name + "\r\n=ypart begin=" + (p * partSize + 1) + " end=" + end + "\r\n");
			for (int i = p * partSize; i < end; i++) {
				// yEnc adds 42 modulo 256. NUL, LF, CR and '=' are escaped as '=' followed by the
				// value plus 64. A byte of -42 gives 0, written as "=@".
				int c = (d[i] + 42) & 255;
				if (c == 0 || c == 10 || c == 13 || c == '=') {
					s.append('=');
					c = (c + 64) & 255;
				}
				s.append((char) c);
				// col counts source bytes, so a line holding escapes is longer than 128
				// characters.
				if (++col >= 128) {
					s.append("\r\n");
					col = 0;
				}
			}
			// The trailer's size is this part's byte count, for example 1000 for the last part of
			// 5000 bytes.
			ids[p] = post(s + "\r\n=yend size=" + (end - p * partSize) + " part=" + (p + 1) + "\r\n");
		}
		return ids;
	}

	static char uu(int v) {
		// 0 is written as a backtick rather than a space; other values are shifted by 32.
		return (char) (v == 0 ? '`' : v + 32);
	}

	/** Posts d UU encoded, a begin line first, linesPerPart lines of 45 bytes an article. */
	static String[] uu(String name, byte[] d, int linesPerPart) throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		StringBuilder s = new StringBuilder("begin 644 " + name + "\r\n");
		for (int i = 0, lines = 1; i < d.length; i += 45, lines++) {
			int n = Math.min(45, d.length - i);
			// Each line starts with its byte count as a character: 45 gives 'M'.
			s.append(uu(n));
			for (int j = i; j < i + n; j += 3) {
				// Packs up to three bytes into 24 bits, with zeros past the line's end, and writes
				// four 6-bit characters from bit 18 down.
				int v = (d[j] & 255) << 16 | (j + 1 < i + n ? (d[j + 1] & 255) << 8 : 0) | (j + 2 < i + n ? d[j + 2] & 255 : 0);
				for (int k = 18; k >= 0; k -= 6)
					s.append(uu(v >> k & 63));
			}
			s.append("\r\n");
			// After every linesPerPart lines, an article is posted unless no data follows. 4000
			// bytes make 89 lines, so 30 lines per part give articles of 30, 30 and 29 lines.
			if (lines % linesPerPart == 0 && i + 45 < d.length) {
				ids.add(post(s.toString()));
				s = new StringBuilder();
			}
		}
		// The last article also carries the empty backtick line and "end".
		ids.add(post(s + "`\r\nend\r\n"));
		return ids.toArray(new String[0]);
	}

	void file(String name, int size, String... ids) {
		// Each segment's bytes attribute is size divided evenly by the segment count, in integer
		// division.
		nzb_.append("<file poster=\"t\" date=\"1\" subject=\"&quot;" + name + "&quot; (1/" + ids.length
				+ ")\"><groups><group>local.test</group></groups><segments>");
		for (int n = 0; n < ids.length; n++)
			nzb_.append("<segment bytes=\"" + size / ids.length + "\" number=\"" + (n + 1) + "\">" + ids[n] + "</segment>");
		nzb_.append("</segments></file>");
	}

	/** Opens dl.nzb from outside, as a file manager does, and OKs the options dialog. */
	File queue() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "dl.nzb");
		Files.write(f.toPath(), ("<?xml version=\"1.0\"?><nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\">" + nzb_
				+ "</nzb>").getBytes("UTF-8"));
		// Launch ends the previous test's services first, so each queue starts a fresh app.
		act_ = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).get();
		await(() -> dialog() != null);
		dialog().findViewById(R.id.nzb_load_options_OK_button).performClick();
		Host.idle();
		// The test's downloads are expected in dl under the NZB download directory.
		return new File(AppSettings.getNZBDownloadDirFile(app_), "dl");
	}

	byte[] read(File dir, String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	@Test
	public void startShowsTheServiceStatus() throws Exception {
		act_ = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
		assertTrue(GD.nntpDownloadApi != null);
		awaitText(R.id.main_activity_service_message, "Ready");
		assertEquals("0 B/sec", text(R.id.main_activity_dl_speed_text));
		assertEquals("No Downloads", text(R.id.main_activity_eta_text));
		// Free space is formatted with the same helper, so only the text placement is checked.
		assertEquals(GD.humanReadableByteCount(GD.getSDFreeSpace(act_), true), text(R.id.main_activity_space_left_text));
		assertEquals(R.drawable.mobile, connectionIcon());
		assertTrue(((ViewGroup) act_.findViewById(R.id.service_linear_layout_box)).getChildAt(0) instanceof GraphView);
	}

	/** The download, with the turbo setting as given: yEnc and UU files, one article missing. */
	public void download(boolean turbo) throws Exception {
		// Media library updates are on, so the media scanner check on b.bin can pass.
		pref().putBoolean("turbo_download", turbo).putBoolean("update_media_lib", true).commit();
		byte[] a = data(5000, 1), b = data(4000, 2), c = data(4500, 3);
		// 4 + 42 = 46, the code of '.', so the first yEnc line starts with a dot.
		a[0] = 4;	// a line starting with '.', dot-stuffed on the wire
		file("a.bin", a.length, yenc("a.bin", a, 2000));
		file("b.bin", b.length, uu("b.bin", b, 30));
		String[] cp = yenc("c.bin", c, 1500);
		// The middle segment points to an id never posted, so that article is missing.
		file("c.bin", c.length, cp[0], "missing." + RUN + "@test", cp[2]);
		File dir = queue();
		NNTPDownloadApi api = GD.nntpDownloadApi;
		assertEquals(3, api.getQueueSize(NNTPDownloadService.LIST_PROCESSING));

		// the network is mobile and mobile data is off
		awaitText(R.id.main_activity_service_message, "Waiting for wifi");
		click(R.id.main_activity_pause_button);
		awaitText(R.id.main_activity_service_message, "-- Paused --");
		// 5000 + 4000 + 4500 = 13500 bytes left, shown as 13.5 kB.
		assertEquals("Forever!! (13.5 kB)", text(R.id.main_activity_eta_text));
		NotificationManager nm = (NotificationManager) app_.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).getNotification(1) != null);
		assertEquals("0 B/sec (13.5 kB) ETA:NA", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
		wifi();
		// Three seconds pass with wifi while paused; nothing must download until resume.
		for (int n = 0; n < 30; n++) {
			Thread.sleep(100);
			Host.idle();
		}
		assertEquals(0, api.getDownloadedSize());
		click(R.id.main_activity_resume_button);
		await(() -> api.getQueueSize(NNTPDownloadService.LIST_COMPLETE) == 3);

		assertArrayEquals(a, read(dir, "a.bin"));
		assertArrayEquals(b, read(dir, "b.bin"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, "b.bin").getPath()));
		// the missing middle part is zeros, the last part in its place
		Arrays.fill(c, 1500, 3000, (byte) 0);
		assertArrayEquals(c, read(dir, "c.bin"));
		for (int n = 0; n < 3; n++) {
			QueuedFile f = api.getQueueItem(NNTPDownloadService.LIST_COMPLETE, n);
			assertEquals(f.fileName_.equals("c.bin") ? 1 : 0, f.nbrMissingParts_);
		}
		awaitText(R.id.main_activity_eta_text, "No Downloads");
		// Once the download has run, the speed shown is no longer 0 B/sec.
		await(() -> !text(R.id.main_activity_dl_speed_text).equals("0 B/sec"));
		assertEquals(R.drawable.wifi, connectionIcon());
	}

	@Test
	public void downloadsYencAndUUFiles() throws Exception {
		download(false);
	}

	@Test
	public void turboDownloadGivesTheSameBytes() throws Exception {
		download(true);
	}

	/** Turbo against a server that refuses the connection: the file stays unfinished, the threads live on. */
	@Test
	public void refusedConnectionLeavesTheFileUnfinished() throws Exception {
		// Turbo is on and port 1 is used, so each connection attempt is refused.
		pref().putBoolean("turbo_download", true).putString("server_port", "1").commit();
		file("r.bin", 100, "r." + RUN + "@test");
		File dir = queue();
		wifi();
		await(() -> text(R.id.main_activity_service_message).startsWith("Downloading"));
		for (int n = 0; n < 30; n++) {
			Thread.sleep(100);
			Host.idle();
		}
		NNTPDownloadApi api = GD.nntpDownloadApi;
		assertEquals(1, api.getQueueSize(NNTPDownloadService.LIST_PROCESSING));
		assertEquals(0, api.getQueueSize(NNTPDownloadService.LIST_COMPLETE));
		assertFalse(new File(dir, "r.bin").exists());
		// Each download thread is still running after the failed connections.
		for (DownloadThread t : Host.downloadService().downloadThreads)
			assertTrue(t.isAlive());
	}

	@Test
	public void shutdownSavesTheQueueAndTheNextStartLoadsIt() throws Exception {
		pref().putBoolean("throttle_enable", true).putInt("throttle_speed", 1).commit();
		byte[] a = data(9000, 4);
		// 9000 bytes in 3000-byte parts give three articles under a throttle of 1.
		file("s.bin", a.length, yenc("s.bin", a, 3000));
		File dir = queue(), tmp = new File(dir, "s.bin_tmp");
		awaitText(R.id.main_activity_service_message, "Waiting for wifi");
		Thread.sleep(1100);	// a timer tick hands the throttle to the threads
		wifi();
		// each part then holds its thread for about 3 s
		await(() -> tmp.length() > 0);
		shadowOf(act_).clickMenuItem(R.id.menu_item_shutdown);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		await(() -> act_.isFinishing());
		assertTrue(new File(AppSettings.getCacheDirFile(app_), "procQueue.dat").exists());
		// The temp file is shorter than the file, so the download stopped unfinished.
		assertTrue(tmp.length() < a.length);

		// The throttle is off, so the reloaded queue finishes quickly.
		pref().putBoolean("throttle_enable", false).commit();
		// Launch runs `Host.end` first, which waits for the old download runner to save and
		// finish.
		act_ = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Load Download Queue from last time?", shadowOf(d).getTitle().toString());
		for (int n = 0; n < 30; n++) {	// the user reads the question for 3 s
			Thread.sleep(100);
			Host.idle();
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The saved queue resumes and completes s.bin from the same folder.
		await(() -> new File(dir, "s.bin").exists());
		assertArrayEquals(a, read(dir, "s.bin"));
	}

	/** The wifi and wake locks stay held while files download, past the timer's sixth tick. */
	@Test
	public void locksStayHeldWhileDownloading() throws Exception {
		pref().putBoolean("throttle_enable", true).putInt("throttle_speed", 1).commit();
		// 60000 bytes in 3000-byte parts give 20 throttled articles, which outlast the 7 s idled
		// below.
		byte[] a = data(60000, 6);
		file("l.bin", a.length, yenc("l.bin", a, 3000));
		File tmp = new File(queue(), "l.bin_tmp");
		Thread.sleep(1100);	// a timer tick hands the throttle to the threads
		wifi();
		await(() -> tmp.length() > 0);
		for (int n = 0; n < 70; n++) {
			Thread.sleep(100);
			Host.idle();
		}
		// The file is still downloading after those 7 s, so the held wake lock belongs to a live
		// download.
		assertEquals(1, GD.nntpDownloadApi.getQueueSize(NNTPDownloadService.LIST_PROCESSING));
		assertTrue(Host.downloadService().wakeLock.isHeld());
	}

	/** Shutdown while the download waits for a network still saves the queue and ends the app. */
	@Test
	public void shutdownWhileWaitingForANetwork() throws Exception {
		pref().putBoolean("use_mobile_data", true).commit();
		// Mobile data is allowed but there is no active network, so the service waits for any
		// network.
		shadowOf((ConnectivityManager) app_.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		file("n.bin", 100, "n." + RUN + "@test");
		queue();
		awaitText(R.id.main_activity_service_message, "Waiting for network");
		shadowOf(act_).clickMenuItem(R.id.menu_item_shutdown);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		await(() -> act_.isFinishing());
		assertTrue(new File(AppSettings.getCacheDirFile(app_), "procQueue.dat").exists());
	}

	/** After a disconnect the connection's new client keeps its read timeout: a stalled server ends the read. */
	@Test
	public void reconnectKeepsTheReadTimeout() throws Exception {
		// Port 0 takes a free port on loopback, with a backlog of 1.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				// Sends a ready greeting, then stays silent for 20 s.
				s.getOutputStream().write("200 ready\r\n".getBytes());
				Thread.sleep(20000);	// then says nothing more
			} catch (Exception e) {
			}
		}).start();
		NNTPConnection c = new NNTPConnection(new ServerCredentials("localhost", server.getLocalPort(), false, false,
				false, "", ""), 2000, 500);
		// Disconnecting first makes `downloadSegment` run on the client built after the
		// disconnect.
		c.tryDisconnect();
		Future<Integer> read = Executors.newSingleThreadExecutor().submit(() -> c.downloadSegment("local.test", "<x@test>", new byte[100]));
		try {
			// The 10 s limit is below the server's 20 s silence, so only a read timeout can end
			// the call in time.
			read.get(10, TimeUnit.SECONDS);
			fail("read without a stall");
		} catch (ExecutionException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof SocketTimeoutException);
		} finally {
			server.close();
		}
	}

	/** The ETA's hours do not wrap at 60, and a speed below 1 B/s reads as forever. */
	@Test
	public void homeShowsTheEtaItReceives() throws Exception {
		act_ = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
		// Cancelling the timer stops this service's own periodic status from overwriting the
		// test's broadcasts.
		Host.downloadService().timer1Second.cancel();
		// 61 h is 219600000 ms; the same number of bytes left shows as 219.6 MB, and at 1000 B/s
		// it takes 219600 s, which is 61:00:00.
		status(1000f, 61 * 3600 * 1000L, "61:00:00 (219.6 MB)");
		assertEquals("1.0 kB/sec", text(R.id.main_activity_dl_speed_text));
		// 0.5 B/s is below 1, so the ETA reads as forever, and 5000 bytes show as 5.0 kB.
		status(0.5f, 5000, "Forever!! (5.0 kB)");
	}

	/** Sends a status as the service does until it shows (services of earlier tests send theirs too). */
	void status(float speed, long left, String eta) throws Exception {
		await(() -> {
			// The broadcast is sent again on each try, because other services may overwrite the
			// shown status in between.
			act_.sendBroadcast(new Intent(NNTPDownloadService.BROADCAST_ACTION).putExtra("dl_speed", speed)
					.putExtra("total_proc_size", left).putExtra("message", "Downloading.."));
			Host.idle();
			return text(R.id.main_activity_eta_text).equals(eta);
		});
	}
}
