/*
 * Robolectric tests that load NZB files into the download service and inspect what NNTPDownloadApi
 * queued. Files arrive through the Open NZB picker, as several marked files at once, or through a
 * VIEW intent, and the load options dialog is confirmed each time. setUp writes the fixtures into
 * "in" on external storage: show.nzb with four files, a text file, a truncated NZB, and a zip
 * holding one NZB. Queued paths must lie under the "nzb" folder. The tests read queue 1 as the
 * files to fetch and queue 3 as the files the options leave out.
 */
package com.zalbevo.powernzb.ActivityMain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.Host;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.SettingsActivity;
import com.zalbevo.powernzb.FileDialog.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** NZB files picked in FileDialog (or opened from outside) reach the service, in their category's folder. */
@RunWith(RobolectricTestRunner.class)
public class OpenNzbTest {
	/**
	 * in_ holds the fixtures; dl_ is the folder every queued path is expected under.
	 */
	File in_, dl_;
	PowerNzbActivity act_;
	NNTPDownloadApi api_;

	/** A file element of NAME with parts numbered backwards, part n being n*1000 bytes. */
	static String file(String name, int parts) {
		// Example: file("a", 2) gives the subject "\"a\" yEnc (1/2)" and segments 2 (2000 bytes,
		// a.2@test) then 1 (1000 bytes, a.1@test), 3000 bytes in all.
		String s = "<file poster=\"me\" date=\"1\" subject=\"&quot;" + name + "&quot; yEnc (1/" + parts
				+ ")\"><groups><group>alt.binaries.test</group><group>local.test</group></groups><segments>";
		for (int n = parts; n > 0; n--)
			s += "<segment bytes=\"" + n * 1000 + "\" number=\"" + n + "\">" + name + "." + n + "@test</segment>";
		return s + "</segments></file>";
	}

	static String nzb(String files) {
		// Wraps the file elements in an NZB 1.1 document with its doctype and namespace.
		return "<?xml version=\"1.0\"?><!DOCTYPE nzb PUBLIC \"-//newzBin//DTD NZB 1.1//EN\" "
				+ "\"http://www.newzbin.com/DTD/nzb/nzb-1.1.dtd\"><nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\">" + files + "</nzb>";
	}

	@Before
	public void setUp() throws Exception {
		// Licensed and with a server address, because without server settings the Open NZB menu
		// only shows a toast, as the last test checks.
		GD.notLicensed = false;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_address", "localhost").commit();
		in_ = new File(Environment.getExternalStorageDirectory(), "in");
		dl_ = new File(Environment.getExternalStorageDirectory(), "nzb");
		in_.mkdirs();
		dl_.mkdirs();
		write("show.nzb", nzb(file("show.part10.rar", 3) + file("show.part2.rar", 2) + file("show.par2", 1)
				+ file("show-sample.avi", 1)));
		write("notes.txt", "not listed");
		// Cutting the document at 200 characters leaves it unparseable, which gives the "Corrupt
		// NZB file" dialog.
		write("bad.nzb", nzb(file("x", 1)).substring(0, 200));
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(in_, "pack.zip")));
		zip.putNextEntry(new ZipEntry("inner.nzb"));
		zip.write(nzb(file("movie.mkv", 2)).getBytes("UTF-8"));
		zip.close();
	}

	void launch(Intent intent) {
		act_ = Host.launch(intent).get();
		// The API object is read from the static GD field only after the activity has launched.
		api_ = GD.nntpDownloadApi;
	}

	void write(String name, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(in_, name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Home menu "Open NZB": the FileDialog it starts, run as its own activity. */
	FileDialog openNzbMenu() {
		// The menu starts FileDialog for a result; the test builds that activity itself from the
		// started intent.
		shadowOf(act_).clickMenuItem(R.id.menu_item_open_nzb);
		Intent started = shadowOf(act_).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FileDialog.class, started).setup().get();
	}

	int position(ListView list, String name) {
		for (int n = 0; n < list.getCount(); n++)
			if (((File) list.getItemAtPosition(n)).getName().equals(name))
				return n;
		// Throwing makes a missing row fail the test at once, with the name in the message.
		throw new AssertionError(name + " not listed");
	}

	/** Hands the FileDialog's result back to the app and waits for the dialog that follows. */
	Dialog returnResult(FileDialog fd) throws Exception {
		// Picking a file must already have finished the picker. Its result code and intent are
		// then fed back under the original request intent.
		assertTrue(fd.isFinishing());
		shadowOf(act_).receiveResult(shadowOf(act_).getNextStartedActivityForResult().intent,
				shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
		return waitDialog();
	}

	Dialog waitDialog() throws Exception {
		// Polls up to 200 times, 20 ms apart, skipping progress dialogs shown while loading, and
		// returns the first other dialog that is showing.
		for (int n = 0; n < 200; n++) {
			Host.idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && !(d instanceof ProgressDialog) && d.isShowing())
				return d;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog");
	}

	/** Picks in_/name in a fresh FileDialog: up from the download dir, into "in", tap the file. */
	Dialog pick(String name) throws Exception {
		if (act_ == null)
			launch(new Intent(Intent.ACTION_MAIN));
		FileDialog fd = openNzbMenu();
		ListView list = (ListView) fd.findViewById(R.id.file_dialog_list);
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(position(list, "in"));
		// Tapping a file ends the picker with that file as its result.
		shadowOf(list).performItemClick(position(list, name));
		return returnResult(fd);
	}

	QueuedFile item(int queue, int n) throws Exception {
		return api_.getQueueItem(queue, n);
	}

	void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		Host.idle();
	}

	@Test
	public void openNzbAndZipQueueTheirFiles() throws Exception {
		Dialog d = pick("show.nzb");
		assertEquals("show.nzb", ((TextView) d.findViewById(R.id.nzb_filename_textview)).getText().toString());
		// 11.0 kB comes from the parts: 6000 + 3000 + 1000 + 1000 = 11000 bytes across the four
		// files.
		assertEquals("Contains 4 files. (11.0 kB)", ((TextView) d.findViewById(R.id.nzb_total_files_textview)).getText().toString());
		// With samples skipped, the sample joins the par2 file in queue 3.
		click(d, R.id.download_skipsample_checkbox);
		click(d, R.id.nzb_load_options_OK_button);

		assertEquals(2, api_.getQueueSize(1));
		QueuedFile f = item(1, 0);
		// part2 comes before part10 in the queue, which is number order, not text order.
		assertEquals("\"show.part2.rar\" yEnc (1/2)", f.subject_);
		assertEquals("\"show.part10.rar\" yEnc (1/3)", item(1, 1).subject_);
		assertArrayEquals(new String[] { "alt.binaries.test", "local.test" }, f.getGroups());
		assertEquals(2, f.nbrParts_);
		assertEquals(3000, f.totalSize_);
		// The part list starts with segment 1 even though the NZB lists segments from highest
		// down, and the ID is wrapped in angle brackets.
		assertEquals("<show.part2.rar.1@test>", f.getParts()[0].segArticleID);
		// Files go into a folder named after the NZB without its extension.
		assertEquals(new File(dl_, "show").getPath(), f.filePath_);
		assertEquals("\"show-sample.avi\" yEnc (1/1)", item(3, 0).subject_);
		assertEquals("\"show.par2\" yEnc (1/1)", item(3, 1).subject_);
		assertEquals("show.nzb", api_.getNZBItem(0).getTitle());
		assertEquals(f.NZBID_, api_.getNZBItem(0).getId());
		// Two files are left: only the two RAR files were queued to download.
		assertEquals(2, api_.getNZBItem(0).getNbrFilesLeft());

		// the picker starts where the last NZB came from and lists only .nzb and .zip files
		FileDialog fd = openNzbMenu();
		ListView list = (ListView) fd.findViewById(R.id.file_dialog_list);
		// "in" holds three .nzb or .zip files; the list shows four rows, and notes.txt is not
		// among them.
		assertEquals(4, list.getCount());
		shadowOf(list).performItemClick(position(list, "pack.zip"));
		d = returnResult(fd);
		click(d, R.id.nzb_load_options_OK_button);
		assertEquals(3, api_.getQueueSize(1));
		assertEquals("\"movie.mkv\" yEnc (1/2)", item(1, 2).subject_);
		// The folder is named after the zip, not the NZB inside it.
		assertEquals(new File(dl_, "pack").getPath(), item(1, 2).filePath_);
		assertEquals("pack.zip", api_.getNZBItem(1).getTitle());
	}

	/** Settings -> edit categories: adds the two, removes the first. */
	void addCategories() {
		// This launches its own activity, so a later pick reuses act_ instead of launching again.
		launch(new Intent(Intent.ACTION_MAIN));
		shadowOf(act_).clickMenuItem(R.id.menu_item_settings);
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(act_).getNextStartedActivityForResult().intent).setup().get();
		ListView prefs = settings.getListView();
		// The preference row is found by identity with the category preference, and clicking it
		// opens the category dialog.
		for (int n = 0; n < prefs.getCount(); n++)
			if (prefs.getItemAtPosition(n) == settings.findPreference("settings_edit_categories"))
				shadowOf(prefs).performItemClick(n);
		Dialog d = ShadowDialog.getLatestDialog();
		// "Old" has an empty path and is removed below; "TV" keeps the nested path "tv/shows".
		String[][] cats = { { "Old", "" }, { "TV", "tv/shows" } };
		for (String[] c : cats) {
			((EditText) d.findViewById(R.id.edit_cat_edit_text)).setText(c[0]);
			((EditText) d.findViewById(R.id.edit_cat_path_edit_text)).setText(c[1]);
			click(d, R.id.edit_cat_add_button);
		}
		Spinner s = (Spinner) d.findViewById(R.id.edit_cat_spinner);
		// Position 0 is "Old", so removing it leaves only "TV".
		s.setSelection(0);
		click(d, R.id.edit_cat_remove_button);
		assertEquals(1, s.getCount());
		assertEquals("TV", s.getItemAtPosition(0));
		d.dismiss();
		settings.finish();
	}

	@Test
	public void categoryPathSetsTheDownloadFolder() throws Exception {
		addCategories();
		Dialog d = pick("show.nzb");
		Spinner s = (Spinner) d.findViewById(R.id.download_cat_spinner);
		assertEquals("TV", s.getItemAtPosition(1));
		s.setSelection(1);
		click(d, R.id.nzb_load_options_OK_button);
		// The category path goes under dl_, and the NZB's own folder goes under that:
		// dl_/tv/shows/show.
		assertEquals(new File(dl_, "tv/shows/show").getPath(), api_.getNZBItem(0).getPath());
		assertEquals(api_.getNZBItem(0).getPath(), item(1, 0).filePath_);
	}

	@Test
	public void severalFilesAreQueuedWithStoredDefaults() throws Exception {
		addCategories();
		FileDialog fd = openNzbMenu();
		ListView list = (ListView) fd.findViewById(R.id.file_dialog_list);
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(position(list, "in"));
		// Idling lays out the rows, so getChildAt can reach each row's checkbox by its list
		// position.
		shadowOf(fd.getMainLooper()).idle();
		for (String name : new String[] { "show.nzb", "pack.zip" })
			((CheckBox) list.getChildAt(position(list, name)).findViewById(R.id.file_dialog_row_mark)).performClick();
		fd.findViewById(R.id.file_dialog_load_marked_button).performClick();
		Dialog d = returnResult(fd);
		// Several marked files share one options dialog, which shows their count instead of a file
		// name.
		assertEquals("Loading 2 NZB files", ((TextView) d.findViewById(R.id.nzb_filename_textview)).getText().toString());
		// This turns on the download of par2 files.
		click(d, R.id.download_par_checkbox);
		((Spinner) d.findViewById(R.id.download_cat_spinner)).setSelection(1);
		click(d, R.id.nzb_load_options_OK_button);
		// Loading two files finishes later, so this waits, up to 200 rounds of 20 ms, for queue 0
		// to reach two entries.
		for (int n = 0; n < 200 && api_.getQueueSize(0) < 2; n++) {
			Thread.sleep(20);
			Host.idle();
		}
		// par2 files wanted, samples kept: all five files download, each NZB in the category's path
		assertEquals(5, api_.getQueueSize(1));
		assertEquals(0, api_.getQueueSize(3));
		assertEquals(new File(dl_, "tv/shows/show").getPath(), api_.getNZBItem(0).getPath());
		// Index 4 is the last of the five files: show's four come first, then the movie from the
		// zip.
		assertEquals(new File(dl_, "tv/shows/pack").getPath(), item(1, 4).filePath_);
	}

	@Test
	public void noServerCorruptOrUnlicensedLoadsQueueNothing() throws Exception {
		// Clearing the preferences removes the server address.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		launch(new Intent(Intent.ACTION_MAIN));
		shadowOf(act_).clickMenuItem(R.id.menu_item_open_nzb);
		assertEquals("Please enter server settings first", ShadowToast.getTextOfLatestToast());
		// The refusal starts no picker.
		assertNull(shadowOf(act_).getNextStartedActivityForResult());
		// the server set in Settings reaches the service on return
		shadowOf(act_).clickMenuItem(R.id.menu_item_settings);
		PreferenceManager.getDefaultSharedPreferences(act_).edit().putString("server_address", "localhost").commit();
		// Coming back from settings with RESULT_OK is what makes the activity take the new
		// address.
		shadowOf(act_).receiveResult(shadowOf(act_).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Dialog d = pick("bad.nzb");
		assertEquals("Corrupt NZB file", shadowOf(d).getTitle());
		// The licence flag is checked when a file is loaded, so flipping it after launch is
		// enough.
		GD.notLicensed = true;
		FileDialog fd = openNzbMenu();
		ListView list = (ListView) fd.findViewById(R.id.file_dialog_list);
		// The picker opens in "in", where the last NZB came from, so show.nzb is listed without
		// navigating.
		shadowOf(list).performItemClick(position(list, "show.nzb"));
		// The picker's result is handed back directly and no dialog is awaited, since an
		// unlicensed load only shows a toast.
		shadowOf(act_).receiveResult(shadowOf(act_).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, shadowOf(fd).getResultIntent());
		Host.idle();
		assertEquals("Not licensed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, api_.getQueueSize(0));
		assertEquals(0, api_.getQueueSize(1));
	}

	@Test
	public void viewIntentLoadsTheNzb() throws Exception {
		// A VIEW intent with a file URI loads the NZB straight away, without the picker.
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(in_, "show.nzb"))));
		Dialog d = waitDialog();
		assertEquals("show.nzb", ((TextView) d.findViewById(R.id.nzb_filename_textview)).getText().toString());
		click(d, R.id.nzb_load_options_OK_button);
		// With default options, par2 is left out (one file in queue 3), while both RAR files and
		// the sample are queued: three files.
		assertEquals(3, api_.getQueueSize(1));
		assertEquals(1, api_.getQueueSize(3));
		assertEquals("show.nzb", api_.getNZBItem(0).getTitle());
	}
}
