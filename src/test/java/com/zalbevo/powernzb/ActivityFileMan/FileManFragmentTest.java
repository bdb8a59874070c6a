/*
 * Robolectric tests that drive the Files tab of PowerNzbActivity through its list rows, long-press
 * actions and dialogs. Each test writes its files into dl, the app's download folder, and then
 * calls open so the tab lists them. After acting, the tests check the files on disk, the list
 * rows, toasts, and the status views of the extract, par and join screens. Work that finishes
 * later is waited for with until rather than a single Host.idle. write, read, random, rar, par2,
 * damage and until come from the static import of Archives.
 */
package com.zalbevo.powernzb.ActivityFileMan;

import static com.zalbevo.powernzb.RAR.Archives.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.Host;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.Service.UnrarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Files tab of the app. */
@RunWith(RobolectricTestRunner.class)
public class FileManFragmentTest {
	/**
	 * Host.service looks the running service up by this class name, and extract compares the
	 * results by identity.
	 */
	static final String UNRAR = UnrarService.class.getName();
	File dl = AppSettings.getNZBDownloadDirFile(RuntimeEnvironment.getApplication());
	PowerNzbActivity act;
	FileManFragment frag;

	/**
	 * GD.notLicensed is static, so it has to be set before launch. Selecting FILES by ordinal
	 * creates the fragment, and Host.idle lets it finish before getFragment is called.
	 */
	void open(boolean licensed) {
		GD.notLicensed = !licensed;
		act = Host.launch(new Intent()).get();
		act.getSupportActionBar().setSelectedNavigationItem(PowerNzbActivity.FragmentTypes.FILES.ordinal());
		Host.idle();
		frag = (FileManFragment) act.getFragment(PowerNzbActivity.FragmentTypes.FILES);
	}

	/**
	 * The view shows "Path: " followed by the folder, which the tests compare against.
	 */
	String path() {
		return ((TextView) frag.fileManView.view_.findViewById(R.id.path)).getText().toString();
	}

	/** The list row showing that name, or -1. */
	int row(String name) {
		// Each adapter item is a Map whose "key" entry holds the row's file name.
		ListView l = frag.fileManView.list_;
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (name.equals(((Map<?, ?>) l.getAdapter().getItem(i)).get("key"))) return i;
		}
		return -1;
	}

	/**
	 * The row position is passed as both position and id; a long press calls the long-click
	 * listener directly, and Host.idle then runs the work it posted.
	 */
	void click(String name, boolean longPress) {
		ListView l = frag.fileManView.list_;
		int p = row(name);
		View v = l.getAdapter().getView(p, null, l);
		if (longPress) l.getOnItemLongClickListener().onItemLongClick(l, v, p, p);
		else l.performItemClick(v, p, p);
		Host.idle();
	}

	/**
	 * Depth-first search that returns the first view of the given type whose text equals text, or
	 * the first of that type when text is null. A non-null text casts to TextView, so it only
	 * suits TextView types such as Button and EditText.
	 */
	static View find(View v, Class<?> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), type, text);
			if (f != null) return f;
		}
		return null;
	}

	/** Clicks a file and waits for its extraction to end: its toast shown, the stopped service replaced. */
	void extract(String name) throws Exception {
		// Remembers the service instance from before the click. The wait then needs both a
		// different instance and the finish toast, so a toast left over from an earlier extraction
		// cannot end it early.
		final Service s = Host.service(UNRAR);
		click(name, false);
		until(60, () -> Host.service(UNRAR) != s && "Unrar finished".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void browsesFoldersButOpensNoFileWithoutLicence() throws Exception {
		write(new File(dl, "sub/a.rar"), new byte[10]);
		write(new File(dl, "z.txt"), new byte[10]);
		open(false);
		assertEquals("Path: " + dl, path());
		// Both the root path and the relative order of "sub" and "z.txt" are checked.
		assertTrue(row("sub") < row("z.txt"));

		click("sub", false);
		assertEquals("Path: " + dl + "/sub", path());
		// Without a licence, tapping an archive only shows a toast; no service is started.
		click("a.rar", false);
		assertEquals("Not licensed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// Back goes up one folder instead of leaving the screen.
		act.onBackPressed();
		assertEquals("Path: " + dl, path());
	}

	@Test
	public void extractsRarAndZipShowingStatusAndLog() throws Exception {
		byte[] movie = random(70000, 4), pic = random(5000, 5);
		// The test opens "movie.part1.rar", the first volume of this set.
		rar(dl, "movie", "movie.avi", movie, 40000);
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dl, "pics.zip")));
		z.putNextEntry(new ZipEntry("pics/p.jpg"));
		z.write(pic);
		z.close();
		write(new File(dl, "bad.zip"), random(300, 6));
		open(true);
		UnrarFragmentView u = frag.unrarView;

		extract("movie.part1.rar");
		// A finished extraction switches the pager to the RAR view, and the archive line turns
		// green on success.
		assertEquals(frag.RAR_VIEW, frag.viewPager.getCurrentItem());
		assertArrayEquals(movie, read(new File(dl, "movie.avi")));
		assertEquals(dl + "/movie.part1.rar", u.archiveTextView_.getText().toString());
		assertEquals(Color.GREEN, u.archiveTextView_.getCurrentTextColor());
		assertTrue(u.logTextView_.getText().toString().contains(">Extracting file movie.avi\n>COMPLETED EXTRACTION"));
		// The list is refreshed, so the extracted file now has a row.
		assertTrue(row("movie.avi") > 1);

		extract("pics.zip");
		assertArrayEquals(pic, read(new File(dl, "pics/p.jpg")));
		assertTrue(u.logTextView_.getText().toString().contains(">Extracting file pics/p.jpg\n>COMPLETED EXTRACTION"));

		// a zip that cannot be read ends as failed
		extract("bad.zip");
		assertEquals(Color.RED, u.archiveTextView_.getCurrentTextColor());
		assertTrue(u.logTextView_.getText().toString().contains(">Error: "));
		// The log holds only the current run: the earlier runs' COMPLETED lines are gone.
		assertFalse(u.logTextView_.getText().toString().contains("COMPLETED"));
	}

	@Test
	public void verifiesParAndRepairsWithTheButtonThenUnrars() throws Exception {
		byte[] data = random(40000, 7);
		List<File> vols = rar(dl, "ep", "ep.mkv", data, 25000);
		par2(dl, "ep", "ep.part1.rar", "ep.part2.rar");
		// The first volume is corrupted, so verification finds something to repair.
		damage(vols.get(0), 1000);
		open(true);
		final ParFragmentView p = frag.parView;

		click("ep.par2", false);
		// The repair button becomes visible only after verification finds that a repair is
		// possible.
		until(60, () -> p.repairButton_.getVisibility() == View.VISIBLE);
		assertEquals(frag.PAR_VIEW, frag.viewPager.getCurrentItem());
		assertTrue(p.infoTextView_.getText().toString().startsWith("Repair possible using "));

		p.repairButton_.performClick();
		// Repair goes on to extraction, so the test waits for the unrar log and then checks the
		// par text and the extracted bytes.
		until(60, () -> frag.unrarView.logTextView_.getText().toString().contains("COMPLETED EXTRACTION"));
		assertEquals("Repaired!", p.infoTextView_.getText().toString());
		assertArrayEquals(data, read(new File(dl, "ep.mkv")));
	}

	@Test
	public void deletesAndRenamesFromTheLongPressActions() throws Exception {
		File gone = write(new File(dl, "gone.txt"), new byte[3]);
		write(new File(dl, "old.txt"), new byte[3]);
		open(true);

		// A long press shows the actions as views titled with text, found here by their titles
		// anywhere in the window.
		click("gone.txt", true);
		((View) find(act.getWindow().getDecorView(), TextView.class, "Delete")).performClick();
		Host.idle();
		// Delete asks for confirmation first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(gone.exists());
		assertEquals(-1, row("gone.txt"));

		click("old.txt", true);
		find(act.getWindow().getDecorView(), TextView.class, "Rename").performClick();
		Host.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) find(d.getWindow().getDecorView(), EditText.class, null)).setText("new.txt");
		find(d.getWindow().getDecorView(), Button.class, null).performClick();
		Host.idle();
		assertTrue(new File(dl, "new.txt").exists());
		assertTrue(row("new.txt") > 1);
	}

	/** Split parts are joined, then deleted on request; a join that fails keeps them; ".001" alone is no set. */
	@Test
	public void joinsSplitPartsAndKeepsThemWhenTheJoinFails() throws Exception {
		byte[] data = random(30000, 8);
		write(new File(dl, "b.bin.001"), Arrays.copyOf(data, 20000));
		write(new File(dl, "b.bin.002"), Arrays.copyOfRange(data, 20000, 30000));
		// The c.bin parts hold data only to have content; this join is meant to fail.
		File kept = write(new File(dl, "c.bin.001"), data);
		write(new File(dl, "c.bin.002"), data);
		new File(dl, "c.bin").mkdir();	// the joined file's name is taken by a folder
		// A file named only ".001" has an empty base name; the last step checks that tapping it
		// opens no dialog.
		write(new File(dl, ".001"), data);
		open(true);

		click("b.bin.001", false);
		ShadowDialog.getLatestDialog().findViewById(R.id.join_go_button).performClick();
		until(30, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The delete question appears as an alert after the join ends, and it is kept to compare
		// against later.
		final Dialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Now DELETE parts?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertArrayEquals(data, read(new File(dl, "b.bin")));
		assertFalse(new File(dl, "b.bin.001").exists());

		click("c.bin.001", false);
		ShadowDialog.getLatestDialog().findViewById(R.id.join_go_button).performClick();
		until(30, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error joining: "));
		// After the failed join the latest alert is still the one from b.bin, so no delete
		// question was shown, and the parts remain.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == delete);
		assertTrue(kept.exists());

		Dialog last = ShadowDialog.getLatestDialog();
		click(".001", false);
		// The latest dialog is unchanged, which proves the tap opened none.
		assertTrue(ShadowDialog.getLatestDialog() == last);
	}

}
