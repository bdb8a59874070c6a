/*
 * Tests nzbx search, category browsing, downloads and sending a result to SAB in Robolectric,
 * against NzbxStandin and SabStandin servers. setUp writes three NZBs into category folders and
 * starts both servers; each test then calls open, which stores the nzbx base URL and, when a key
 * is given, one SAB server entry in the default shared preferences before launching the activity.
 * Searches and browsing fill the same newznab_search_* views the Newznab screen uses, and click,
 * row, waitFor and nzb come from NewznabSearchTest.
 */
package com.zalbevo.powernzb.ActivitySearch.nzbx;

import static com.zalbevo.powernzb.ActivitySearch.Newznab.NewznabSearchTest.click;
import static com.zalbevo.powernzb.ActivitySearch.Newznab.NewznabSearchTest.nzb;
import static com.zalbevo.powernzb.ActivitySearch.Newznab.NewznabSearchTest.row;
import static com.zalbevo.powernzb.ActivitySearch.Newznab.NewznabSearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.Host;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.PowerNzbActivity.FragmentTypes;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.sabAPI.QueueOutput;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import standin.NzbxStandin;
import standin.SabStandin;

/** nzbx search and sending to SABnzbd against the nzbx and SABnzbd stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NzbxSearchTest {
	NzbxStandin nx_;
	SabStandin sab_;
	PowerNzbActivity act_;
	View v_;

	@Before
	public void setUp() throws Exception {
		File dir = Files.createTempDirectory("nx").toFile();
		// Each file's folder name sets its category; the two Show files sit in different folders
		// yet both come back from a "show" search in "Tv".
		nzb(new File(dir, "tv-hd/Show.S01E01.720p.nzb"), 1300000000, 5000000);
		nzb(new File(dir, "tv/Show.S01E02.SD.nzb"), 1290000000, 9000000);
		nzb(new File(dir, "movies/Big.Movie.nzb"), 1350000000, 700000000);
		nx_ = NzbxStandin.start(dir);
		// SAB runs with sabkey12; sendToSab stores either that key or a wrong one in the app's
		// settings.
		sab_ = SabStandin.start(Files.createTempDirectory("sab").toFile(), "sabkey12");
	}

	@After
	public void tearDown() {
		nx_.stop();
		sab_.stop();
	}

	/** Starts the app (with a SAB server using sabKey, unless null) and opens nzbx on the Search tab. */
	void open(String sabKey) {
		// The preferences are committed before launch; the sab_*_0 keys describe a single server
		// named "local" on the SAB port.
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).edit().putString("nzbx_base_url", nx_.url());
		if (sabKey != null) {
			e.putString("sab_name_0", "local").putString("sab_host_0", "127.0.0.1")
					.putString("sab_port_0", "" + sab_.port()).putString("sab_api_0", sabKey);
		}
		e.commit();
		act_ = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
		act_.getSupportActionBar().setSelectedNavigationItem(FragmentTypes.SEARCH.ordinal());
		Host.idle();
		v_ = act_.getFragment(FragmentTypes.SEARCH).getView();
		// Position 1 of search_list opens the nzbx screen.
		click(list(R.id.search_list), 1);
	}

	ListView list(int id) {
		return (ListView) v_.findViewById(id);
	}

	String text(int id) {
		return ((TextView) v_.findViewById(id)).getText().toString();
	}

	ListView results() throws Exception {
		// The same info text signals finished work for both searches and category browsing.
		waitFor(() -> text(R.id.newznab_search_info_textview).length() > 0);
		return list(R.id.newznab_search_listview);
	}

	ListView search(String q) throws Exception {
		((EditText) v_.findViewById(R.id.search_edittext)).setText(q);
		v_.findViewById(R.id.search_image).performClick();
		return results();
	}

	/** Taps a result: its NZB is downloaded and the save/open dialog shows. */
	static Dialog download(ListView l, int pos) throws Exception {
		// The NZB is fetched before the save/open dialog shows; its save button tells it apart
		// from earlier dialogs.
		click(l, pos);
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.save_open_save_button) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void searchBrowseAndDownload() throws Exception {
		open(null);
		// Category row 1 is "Tv"; the search is limited to it and returns the two episodes.
		click(list(R.id.categories_listview), 1);
		assertEquals("Tv", text(R.id.current_category_textview));
		ListView l = search("show");
		assertEquals("(2)", text(R.id.newznab_search_info_textview));
		// No downloads yet, so the count reads "0"; smallest first puts the 5.0 MB episode on top.
		assertEquals("0", row(l, 0, R.id.downloads_textview));
		shadowOf(act_).clickMenuItem(R.id.menu_sort_size_small);
		assertEquals("Show.S01E01.720p", row(l, 0, R.id.title_textview));
		assertTrue(row(l, 0, R.id.info_textview).startsWith("5.0 MB | "));

		act_.onBackPressed();
		// Row 4 with browse_cat lists that category without a query, and Big.Movie is its first
		// row.
		click(list(R.id.categories_listview), 4);
		shadowOf(act_).clickMenuItem(R.id.browse_cat);
		l = results();
		assertEquals("Big.Movie", row(l, 0, R.id.title_textview));
		Dialog d = download(l, 0);
		// open(null) set no SAB server, so the send-to-SAB button is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.save_open_save_sab_button).getVisibility());
		d.findViewById(R.id.save_open_save_button).performClick();
		assertTrue(new File(AppSettings.getNZBDownloadDirFile(act_), "Big.Movie.nzb").exists());
		act_.onBackPressed();
		// Saving the NZB counted as a download on the server, so a fresh "movie" search shows "1".
		assertEquals("1", row(search("movie"), 0, R.id.downloads_textview));
	}

	String sendToSab(String key) throws Exception {
		open(key);
		Dialog d = download(search("show"), 0);
		d.findViewById(R.id.save_open_save_sab_button).performClick();
		// String.valueOf turns a missing toast into "null", so polling can call startsWith safely
		// until the SAB reply arrives.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SABnzbd"));
		return ShadowToast.getTextOfLatestToast();
	}

	QueueOutput queue() throws Exception {
		// Reads SAB's queue over its HTTP API with the right key, whatever key the app was given.
		return QueueOutput.parseJson(IOUtils.toString(new URL("http://127.0.0.1:" + sab_.port()
				+ "/api?mode=queue&output=json&apikey=sabkey12"), "UTF-8"));
	}

	@Test
	public void sendToSab() throws Exception {
		assertEquals("SABnzbd local: ok", sendToSab("sabkey12"));
		// A sent result appears in SAB's queue under its title; with the wrong key the reply is an
		// error toast and noofslots stays 0.
		assertEquals("Show.S01E02.SD", queue().slots[0].filename);
	}

	@Test
	public void sabWrongKey() throws Exception {
		assertEquals("SABnzbd local: error: API Key Incorrect", sendToSab("wrongkey1"));
		assertEquals(0, queue().noofslots);
	}
}
