/*
 * Drives the Search tab's Newznab screens in Robolectric against a NewznabStandin that serves
 * three NZBs written to a fresh temp directory. setUp writes the NZBs, starts the server with KEY,
 * launches the activity, selects the Search tab and opens the first entry of search_list, so every
 * test begins on the indexer list. Helpers such as click and menu idle the main looper after
 * acting, and waitFor polls for work that finishes off the main thread, such as category loading
 * and searches. Tests add an indexer through indexer() or the add dialog, search with search(),
 * then check rows, sort orders, the report dialog, downloads and the search history.
 */
package com.zalbevo.powernzb.ActivitySearch.Newznab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.NewznabStandin;

/** The Search tab's Newznab views against the Newznab stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewznabSearchTest {
	/**
	 * API key the server is started with; indexer(KEY) gets working searches, while "wrongkey1"
	 * passes the dialog but leads to the credentials error in wrongApiKeyAndHistory.
	 */
	static final String KEY = "key12345";
	NewznabStandin nn_;
	PowerNzbActivity act_;
	View v_;
	/**
	 * Captured when JUnit creates the instance for a test, before any test body runs, so tearDown
	 * can restore the default that sortByDateSticks changes to FRANCE.
	 */
	Locale locale_ = Locale.getDefault();

	/** An NZB of one file posted at date (s) with one segment of bytes. */
	public static void nzb(File f, long date, long bytes) throws Exception {
		// The file can sit two folders deep, as in "5000 TV/5040 HD", so the parents are created
		// first; Files.write fails if they are missing.
		f.getParentFile().mkdirs();
		// date and bytes go into the file's date attribute and its single segment's bytes
		// attribute; one 5000000-byte segment is what later shows as "5.0 MB".
		Files.write(f.toPath(), ("<?xml version=\"1.0\"?><nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\"><file poster=\"p\" date=\""
				+ date + "\" subject=\"&quot;a.bin&quot; yEnc (1/1)\"><groups><group>local.test</group></groups><segments>"
				+ "<segment bytes=\"" + bytes + "\" number=\"1\">a1@test</segment></segments></file></nzb>").getBytes("UTF-8"));
	}

	@Before
	public void setUp() throws Exception {
		// A new directory per test keeps NZBs written by earlier tests out of the results.
		File dir = Files.createTempDirectory("nn").toFile();
		// 30 days apart: more than an int of milliseconds
		nzb(new File(dir, "5000 TV/5040 HD/Show.S01E01.720p.nzb"), 1300000000, 5000000);
		// Worked number: 2592000 s is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647),
		// so a date difference held in an int of milliseconds would wrap; sortByDateSticks expects
		// this file to sort as the older one.
		nzb(new File(dir, "5000 TV/Show.S01E02.SD.nzb"), 1300000000 - 2592000, 9000000);
		// The only file outside TV, so a "show" search returns two rows and the category list has
		// a third group.
		nzb(new File(dir, "2000 Movies/2040 HD/Big.Movie.nzb"), 1350000000, 700000000);
		// The indexer must be added with KEY for searches to succeed; tearDown calls stop() on
		// this instance.
		nn_ = NewznabStandin.start(dir, KEY);
		GD.notLicensed = false;
		// GD.notLicensed is a static field, so it is set before launch; get() takes the running
		// activity from the controller Host.launch returns.
		act_ = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
		act_.getSupportActionBar().setSelectedNavigationItem(FragmentTypes.SEARCH.ordinal());
		Host.idle();
		// The view is read only after idling, once the tab change has put the Search fragment in
		// place.
		v_ = act_.getFragment(FragmentTypes.SEARCH).getView();
		// Position 0 of search_list opens the Newznab indexer list the tests start from.
		click(list(R.id.search_list), 0);
	}

	@After
	public void tearDown() {
		nn_.stop();
		// Puts back the locale captured at construction so FRANCE does not carry into later tests
		// in the same JVM.
		Locale.setDefault(locale_);
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each round so
	 * posted results reach the views; a condition already true returns at once, and the final
	 * assertTrue checks it once more so a timeout fails the test.
	 */
	public static void waitFor(Callable<Boolean> c) throws Exception {
		for (int n = 0; n < 200 && !c.call(); n++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertTrue(c.call());
	}

	ListView list(int id) {
		return (ListView) v_.findViewById(id);
	}

	public static void click(ListView l, int pos) {
		// The row view comes from adapter.getView with no convertView, so the list need not have
		// laid out its children; pos is passed as both position and id.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		Host.idle();
	}

	/**
	 * v may be a Dialog or a View, since both look up views by id; the found view is cast to
	 * EditText, so any other view type throws ClassCastException.
	 */
	static void set(Object v, int id, String text) {
		((EditText) (v instanceof Dialog ? ((Dialog) v).findViewById(id) : ((View) v).findViewById(id))).setText(text);
	}

	String text(int id) {
		return ((TextView) v_.findViewById(id)).getText().toString();
	}

	void menu(int id) {
		// Clicks an options menu item through the activity's shadow, then idles so the handler's
		// UI changes are applied before the caller reads views.
		shadowOf(act_).clickMenuItem(id);
		Host.idle();
	}

	/** Adds an indexer through the add dialog and picks it; its categories load. */
	void indexer(String api) throws Exception {
		menu(R.id.menu_item_add_newznab);
		Dialog d = ShadowDialog.getLatestDialog();
		set(d, R.id.name_edittext, "Stand-in");
		set(d, R.id.url_edittext, nn_.url());
		set(d, R.id.api_edittext, api);
		// Name and URL are valid here, so only api decides whether the add succeeds and later
		// searches work.
		d.findViewById(R.id.add_button).performClick();
		ListView l = list(R.id.list_view);
		// The new indexer is the last row, so clicking count - 1 picks it whatever rows exist
		// before it.
		click(l, l.getAdapter().getCount() - 1);
		ExpandableListView cats = (ExpandableListView) v_.findViewById(R.id.newznab_category_listview);
		// Three groups means the category load for this indexer has finished, which must happen
		// before a search.
		waitFor(() -> cats.getExpandableListAdapter().getGroupCount() == 3);
	}

	/** Searches and returns the result list once it is filled. */
	ListView search(String q) throws Exception {
		set(v_, R.id.newzbin_search_edittext, q);
		v_.findViewById(R.id.newzbin_search_image).performClick();
		// The info text being non-empty marks a finished search; both a count like "(2)" and
		// "Error searching" satisfy it.
		waitFor(() -> text(R.id.newznab_search_info_textview).length() > 0);
		return list(R.id.newznab_search_listview);
	}

	/**
	 * Renders the row afresh from the adapter, so after a sort it shows the adapter's new order
	 * without waiting for layout.
	 */
	public static String row(ListView l, int pos, int id) {
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
	}

	@Test
	public void addSearchSortAndDownload() throws Exception {
		// The add dialog checks in order: empty name, then a URL not starting with http, then the
		// API key, giving a toast each time and staying open until all pass.
		menu(R.id.menu_item_add_newznab);
		Dialog d = ShadowDialog.getLatestDialog();
		View add = d.findViewById(R.id.add_button);
		set(d, R.id.name_edittext, "");
		add.performClick();
		assertEquals("Please enter a name for this Indexer", ShadowToast.getTextOfLatestToast());
		set(d, R.id.name_edittext, "Stand-in");
		set(d, R.id.url_edittext, "ftp://x/");
		add.performClick();
		assertEquals("URL should start with http", ShadowToast.getTextOfLatestToast());
		set(d, R.id.url_edittext, nn_.url());
		set(d, R.id.api_edittext, "1234567");
		add.performClick();
		assertEquals("Please enter a valid API Key", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		set(d, R.id.api_edittext, KEY);
		add.performClick();
		assertFalse(d.isShowing());
		assertEquals("Stand-in", row(list(R.id.list_view), 0, R.id.text_view));

		click(list(R.id.list_view), 0);
		ExpandableListView cats = (ExpandableListView) v_.findViewById(R.id.newznab_category_listview);
		waitFor(() -> cats.getExpandableListAdapter().getGroupCount() == 3);
		// "show" matches both Show files; in the default order the 5.0 MB HD episode comes first.
		ListView l = search("show");
		assertEquals("(2)", text(R.id.newznab_search_info_textview));
		// Sizes use units of 1000: 5000000 bytes read "5.0 MB" and 9000000 read "9.0 MB"; the file
		// under 5040 HD reads "TV > HD" and the one straight under 5000 TV just "TV".
		assertEquals("5.0 MB | TV > HD", row(l, 0, R.id.newzbin_search_info_text));
		assertEquals("9.0 MB | TV", row(l, 1, R.id.newzbin_search_info_text));
		// Largest first puts the 9.0 MB E02 above the 5.0 MB E01 in the same list l.
		menu(R.id.menu_sort_size_large);
		assertEquals("Show.S01E02.SD", row(l, 0, R.id.newzbin_search_title_text));

		act_.onBackPressed();
		// Back returns to the category list; expanding group 2 and clicking its first child at
		// flat position 3 (group 2 at position 2, its child right after) selects TV > HD.
		cats.performItemClick(cats.getExpandableListAdapter().getGroupView(2, false, null, cats), 2, 2);
		cats.performItemClick(cats.getExpandableListAdapter().getChildView(2, 0, true, null, cats), 3, 3);
		assertEquals("TV > HD", text(R.id.newznab_current_category_textview));
		l = search("show");
		// Only the HD episode is in TV > HD, so the narrowed search gives one row.
		assertEquals(1, l.getAdapter().getCount());

		click(l, 0);
		Dialog report = ShadowDialog.getLatestDialog();
		assertEquals("5.0 MB", ((TextView) report.findViewById(R.id.newznab_report_size_text)).getText().toString());
		report.findViewById(R.id.newzbin_report_download_button).performClick();
		// The download button fetches the NZB before the save/open dialog appears; waiting for its
		// button tells that dialog apart from the report dialog.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.save_open_download_now_button) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.save_open_download_now_button).performClick();
		// Download now queues the NZB in GD.nntpDownloadApi, which happens asynchronously; item 0
		// takes the file name as title and a copy is also written to the NZB download directory.
		waitFor(() -> GD.nntpDownloadApi.getNZBItem(0) != null);
		assertEquals("Show.S01E01.720p.nzb", GD.nntpDownloadApi.getNZBItem(0).getTitle());
		assertTrue(new File(AppSettings.getNZBDownloadDirFile(act_), "Show.S01E01.720p.nzb").exists());
	}

	static boolean clickText(View v, String text) {
		// Depth-first search for a TextView whose text equals text exactly; a match whose
		// performClick returns false lets the search go on to later siblings.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v.performClick();
		for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
			if (clickText(((ViewGroup) v).getChildAt(n), text)) return true;
		}
		return false;
	}

	/** A long press on an indexer opens the action bar with edit and delete. */
	void action(String name) {
		ListView l = list(R.id.list_view);
		// Calls the long-click listener directly with the first child view, so it always acts on
		// the first indexer, the only one these tests add.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
		Host.idle();
		// The whole window's decor view is searched, so a title anywhere in the window is found;
		// assertTrue fails if no view with that text takes the click.
		assertTrue(clickText(act_.getWindow().getDecorView(), name));
		Host.idle();
	}

	@Test
	public void presetEditAndDelete() throws Exception {
		menu(R.id.menu_item_add_newznab);
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.spinner)).setSelection(2);
		Host.idle();
		assertEquals("http://nzb.su/", ((EditText) d.findViewById(R.id.url_edittext)).getText().toString());
		d.dismiss();
		indexer(KEY);
		// Back leaves the category list that indexer() opened, so the indexer list is on screen
		// for the long press.
		act_.onBackPressed();
		action("Edit");
		d = ShadowDialog.getLatestDialog();
		// The edit dialog is prefilled with the saved key; add_button saves the edit, so row 0
		// then shows the new name.
		assertEquals(KEY, ((EditText) d.findViewById(R.id.api_edittext)).getText().toString());
		set(d, R.id.name_edittext, "Renamed");
		d.findViewById(R.id.add_button).performClick();
		assertEquals("Renamed", row(list(R.id.list_view), 0, R.id.text_view));
		action("Delete");
		// Delete asks first; only the positive button removes the indexer, leaving the list empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(0, list(R.id.list_view).getAdapter().getCount());
	}

	/** Dates sort by their full value, parse on any device language, and new results keep the sort. */
	@Test
	public void sortByDateSticks() throws Exception {
		// Set before the search so the results' dates are handled with French as the default
		// locale; tearDown restores the old default.
		Locale.setDefault(Locale.FRANCE);
		indexer(KEY);
		ListView l = search("show");
		menu(R.id.menu_sort_date_old);
		// Oldest first puts E02, 2592000 s older, on top; newest first puts E01 back on top.
		assertEquals("Show.S01E02.SD", row(l, 0, R.id.newzbin_search_title_text));
		menu(R.id.menu_sort_date_new);
		assertEquals("Show.S01E01.720p", row(l, 0, R.id.newzbin_search_title_text));
		// The size sort chosen here must carry over to the next result set: the fresh "show"
		// search lists the 9.0 MB E02 first without choosing a sort again.
		menu(R.id.menu_sort_size_large);
		act_.onBackPressed();
		l = search("show");
		assertEquals("Show.S01E02.SD", row(l, 0, R.id.newzbin_search_title_text));
	}

	@Test
	public void wrongApiKeyAndHistory() throws Exception {
		// The key passes the dialog's check but not the server's, so the search ends with "Error
		// searching" and a toast carrying the server's message.
		indexer("wrongkey1");
		search("show");
		assertEquals("Error searching", text(R.id.newznab_search_info_textview));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Incorrect user credentials"));

		// 52 searches, q0 to q51, fired without waiting; with the earlier "show" search that is
		// 53, but history keeps 51, newest first, so q51 leads.
		for (int n = 0; n < 52; n++) {
			set(v_, R.id.newzbin_search_edittext, "q" + n);
			v_.findViewById(R.id.newzbin_search_image).performClick();
		}
		Host.idle();
		act_.onBackPressed();
		v_.findViewById(R.id.newznab_history_image).performClick();
		AlertDialog h = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(51, shadowOf(h).getItems().length);
		assertEquals("q51", shadowOf(h).getItems()[0].toString());
		// The menu item clears the history, so the dialog opened next has no items.
		menu(R.id.menu_item_newzbin_delete_history);
		v_.findViewById(R.id.newznab_history_image).performClick();
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}
}
