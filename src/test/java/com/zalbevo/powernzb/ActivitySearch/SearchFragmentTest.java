package com.zalbevo.powernzb.ActivitySearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.Host;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.PowerNzbActivity.FragmentTypes;
import com.zalbevo.powernzb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** RSS feeds and saved web pages from the Search tab, against feeds and NZBs served on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
	HttpServer server_;
	String base_;
	ActivityController<PowerNzbActivity> c_;
	PowerNzbActivity act_;
	View search_;

	/**
	 * One-file NZB with a DOCTYPE, served for every /get path whatever follows it.
	 */
	static final String NZB = "<?xml version=\"1.0\"?><!DOCTYPE nzb PUBLIC \"-//newzBin//DTD NZB 1.1//EN\" "
			+ "\"http://www.newzbin.com/DTD/nzb/nzb-1.1.dtd\"><nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\">"
			+ "<file poster=\"p\" date=\"1\" subject=\"&quot;a.bin&quot; yEnc (1/1)\"><groups><group>local.test</group>"
			+ "</groups><segments><segment bytes=\"100\" number=\"1\">a1@test</segment></segments></file></nzb>";

	@Before
	public void setUp() throws Exception {
		// Port 0 asks the system for a free port; base_ reads the real one back, so the URLs
		// inside the feed point at this server.
		server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base_ = "http://127.0.0.1:" + server_.getAddress().getPort();
		server_.createContext("/", ex -> {
			// The HTML body is the default, so paths such as /page and /other get it.
			String path = ex.getRequestURI().getPath(), body = "<html><a href=\"/get/1\">nzb</a></html>";
			if (path.equals("/feed")) {
				// The item's link and enclosure both point at /get/1; the description is escaped
				// HTML, and the enclosure length 2048 is later shown as "2.0 kB".
				body = "<rss><channel><title>Test</title><item><title>Item one</title><link>" + base_ + "/get/1</link>"
						+ "<description>&lt;b&gt;First&lt;/b&gt;</description><pubDate>Mon, 1 Jan 2024 10:00:00 GMT</pubDate>"
						+ "<enclosure url=\"" + base_ + "/get/1\" length=\"2048\"/></item></channel></rss>";
			} else if (path.startsWith("/get")) {
				body = NZB;
				// The saved NZB's name and title come from this header, "item one.nzb", not from
				// the URL's last segment "1".
				ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"item one.nzb\"");
			}
			byte[] b = body.getBytes("UTF-8");
			// The fixed length passed to sendResponseHeaders is the UTF-8 byte count, not the
			// character count; closing the body stream in try-with-resources completes the
			// exchange.
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		server_.start();
		GD.notLicensed = false;
		// The controller is kept in c_ so webPageLinkToNzb can send the window focus event.
		c_ = Host.launch(new Intent(Intent.ACTION_MAIN));
		act_ = c_.get();
		act_.getSupportActionBar().setSelectedNavigationItem(FragmentTypes.SEARCH.ordinal());
		Host.idle();
		search_ = act_.getFragment(FragmentTypes.SEARCH).getView();
	}

	@After
	public void tearDown() {
		// stop(0) closes the server without waiting for open exchanges.
		server_.stop(0);
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls up to 200 rounds of 50 ms, idling the looper each time so background results reach
		// the views, then asserts once more.
		for (int n = 0; n < 200 && !c.call(); n++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertTrue(c.call());
	}

	ListView list(int id) {
		return (ListView) search_.findViewById(id);
	}

	static void click(ListView l, int pos) {
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		Host.idle();
	}

	/** The save/open dialog for the downloaded NZB. */
	static Dialog saveDialog() throws Exception {
		// The null check covers polling before any dialog exists; the save button marks the
		// save/open dialog rather than one shown earlier.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.save_open_save_button) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void rssChannelToNzb() throws Exception {
		// Position 2 of search_list opens the RSS channel list, which starts with two channels.
		click(list(R.id.search_list), 2);
		ListView channels = list(R.id.rss_channel_view_list_view);
		assertEquals(2, channels.getAdapter().getCount());

		shadowOf(act_).clickMenuItem(R.id.menu_item_add);
		Dialog d = ShadowDialog.getLatestDialog();
		// Fields are reached by child index in the dialog's content: child 1 is the name, child 3
		// the URL, and the first child of child 4 the OK button.
		ViewGroup form = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText("Local");
		View ok = ((ViewGroup) form.getChildAt(4)).getChildAt(0);
		// With a name but no URL, OK leaves the dialog open; once the URL is set it closes and the
		// channel is appended as the third row.
		ok.performClick();
		assertTrue(d.isShowing());
		((EditText) form.getChildAt(3)).setText(base_ + "/feed");
		ok.performClick();
		assertFalse(d.isShowing());
		assertEquals(3, channels.getAdapter().getCount());

		// The new channel at position 2 loads its feed over HTTP, so the item list fills
		// asynchronously with the single item.
		click(channels, 2);
		ListView items = list(R.id.rss_feed_view_list_view);
		waitFor(() -> items.getAdapter().getCount() == 1);
		click(items, 0);
		assertEquals("Item one", ((TextView) search_.findViewById(R.id.rss_message_view_title_text)).getText().toString());
		// The escaped description reaches the WebView as "<b>First</b>" URL-encoded, so the tags
		// survive as markup.
		assertEquals("%3Cb%3EFirst%3C%2Fb%3E", shadowOf((WebView) search_.findViewById(R.id.rss_message_webview)).getLastLoadData().data);
		TextView media = (TextView) search_.findViewById(R.id.rss_message_media_text);
		// Worked number: the enclosure length 2048 shows as "2.0 kB" after its URL.
		assertEquals(base_ + "/get/1 (2.0 kB)", media.getText().toString());

		// Tapping the media line downloads /get/1; download now queues it under the header's
		// filename and switches the action bar to the HOME tab.
		media.performClick();
		saveDialog().findViewById(R.id.save_open_download_now_button).performClick();
		waitFor(() -> GD.nntpDownloadApi.getNZBItem(0) != null);
		assertEquals("item one.nzb", GD.nntpDownloadApi.getNZBItem(0).getTitle());
		assertEquals(FragmentTypes.HOME.ordinal(), act_.getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(new File(AppSettings.getNZBDownloadDirFile(act_), "item one.nzb").exists());

		act_.getSupportActionBar().setSelectedNavigationItem(FragmentTypes.SEARCH.ordinal());
		// After returning to the Search tab, two back presses lead to the channel list, where the
		// added channel is deleted through the long-press popup.
		act_.onBackPressed();
		act_.onBackPressed();
		Host.idle();
		// The long click goes straight to the listener with row 2's child; the popup is then read
		// from the application's shadow.
		channels.getOnItemLongClickListener().onItemLongClick(channels, channels.getChildAt(2), 2, 2);
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		clickText(popup, "Delete");
		assertEquals(2, channels.getAdapter().getCount());
	}

	/** Clicks the view that handles clicks on the text shown. */
	static void clickText(View v, String text) {
		// A missing text makes find return null and the call throw, rather than quietly doing
		// nothing.
		View c = find(v, text);
		while (!c.hasOnClickListeners()) c = (View) c.getParent();
		c.performClick();
	}

	/**
	 * Depth-first, returns the first TextView whose text equals text exactly, or null.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
			View f = find(((ViewGroup) v).getChildAt(n), text);
			if (f != null) return f;
		}
		return null;
	}

	@Test
	public void webPageLinkToNzb() throws Exception {
		ListView l = list(R.id.search_list);
		// Position 3 opens the add-page dialog here; after the page is added the list has five
		// rows and position 3 is the new page.
		click(l, 3);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_webview_name_edit_text)).setText("Local page");
		((EditText) d.findViewById(R.id.edit_webview_url_edit_text)).setText(base_ + "/page");
		// After this first add, without a regex, the dialog's spinner still has no entries; the
		// page is added once the regex "/get/" is set.
		d.findViewById(R.id.edit_webview_add_button).performClick();
		assertEquals(0, ((android.widget.AdapterView<?>) d.findViewById(R.id.edit_webview_spinner)).getCount());
		((EditText) d.findViewById(R.id.edit_webview_regex_edit_text)).setText("/get/");
		d.findViewById(R.id.edit_webview_add_button).performClick();
		d.dismiss();
		// the host's part: the activity's window gets the focus back from the dialog
		c_.windowFocusChanged(true);
		Host.idle();
		assertEquals(5, l.getAdapter().getCount());

		click(l, 3);
		WebView web = (WebView) search_.findViewById(R.id.webView);
		assertEquals(base_ + "/page", shadowOf(web).getLastLoadedUrl());
		// Calling the WebView's client directly acts as a link tap; /other does not match "/get/",
		// so no new dialog opens and the latest is still d.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base_ + "/other");
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog() == d);
		// /get/1 matches the regex, so it is downloaded and the save/open dialog offers to save it
		// into the NZB download directory.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base_ + "/get/1");
		saveDialog().findViewById(R.id.save_open_save_button).performClick();
		assertTrue(new File(AppSettings.getNZBDownloadDirFile(act_), "item one.nzb").exists());
	}
}
