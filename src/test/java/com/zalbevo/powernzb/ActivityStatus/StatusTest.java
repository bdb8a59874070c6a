/*
 * Checks the Status tab's four pages against queues filled directly through GD.nntpDownloadApi,
 * plus a completed queue read from a serialized file at launch. setUp writes compQueue.dat holding
 * one finished file, launches the activity, then adds NZB A (two download files and one scratch
 * file) and NZB B (one file), each record after its files. page swipes the ViewPager and returns
 * that page's list; rows and text read what is shown, while queue and nzbs read the api's own
 * state, so each test compares both after quick actions chosen through action.
 */
package com.zalbevo.powernzb.ActivityStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.Host;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.NZB.NZBFileCollection;
import com.zalbevo.powernzb.NZB.NzbFile;
import com.zalbevo.powernzb.NZB.NzbUtils;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/** The Status tab's four pages show the service's queues and their quick actions change them. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	PowerNzbActivity act_;
	StatusPagerFragment status_;
	NNTPDownloadApi api_;

	/** A queued file of NZB nzb, parsed from an NZB as the load does. */
	static QueuedFile file(String name, long nzb, long id) throws Throwable {
		// Each file has one 2048-byte segment; sizes use units of 1000, so one file shows "2.0 kB"
		// and A's two download files, 4096 bytes, show "4.1 kB".
		String x = "<nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\"><file subject=\"&quot;" + name
				+ "&quot; yEnc (1/1)\"><groups><group>local.test</group></groups><segments><segment bytes=\"2048\" number=\"1\">"
				+ name + "@test</segment></segments></file></nzb>";
		// Parsing through NzbUtils gives the NzbFile the fields a real load gives; only the first
		// file is used.
		NzbFile f = NzbUtils.parseFile(new ByteArrayInputStream(x.getBytes("UTF-8"))).getFiles().get(0);
		QueuedFile qf = new QueuedFile(f);
		// NZBID_ ties the file to its NZB record; ID_ is unique per file here, 1 to 4 in the live
		// queues and 9 for the finished one.
		qf.NZBID_ = nzb;
		qf.ID_ = id;
		return qf;
	}

	/** The NZB record, added after its files as the load does. */
	void addNzb(long id, String title) throws Exception {
		NZBFileCollection n = new NZBFileCollection();
		n.setId(id);
		n.setTitle(title);
		api_.addNZBFile(n);
	}

	@Before
	public void setUp() throws Throwable {
		// one finished file, as a former run left it
		File cache = AppSettings.getCacheDirFile(RuntimeEnvironment.getApplication());
		// The cache directory may not exist yet in a fresh app, and FileOutputStream needs it.
		cache.mkdirs();
		Vector<QueuedFile> done = new Vector<QueuedFile>();
		done.add(file("old.rar", 1, 9));
		// Plain Java serialization of a Vector<QueuedFile> named compQueue.dat; the completed page
		// listing old.rar shows the app reads it at launch.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(cache, "compQueue.dat")));
		out.writeObject(done);
		out.close();

		// The file is written before launch; the live queues are filled after, through the api the
		// launch left in GD.
		act_ = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
		api_ = GD.nntpDownloadApi;
		api_.addDownloadItem(0, file("a.part1.rar", 1, 1));
		api_.addDownloadItem(0, file("a.part2.rar", 1, 2));
		api_.addScratchItem(file("a.par2", 1, 3));
		addNzb(1, "A.nzb");
		api_.addDownloadItem(0, file("b.rar", 2, 4));
		addNzb(2, "B.nzb");

		act_.getSupportActionBar().setSelectedNavigationItem(PowerNzbActivity.FragmentTypes.STATUS.ordinal());
		status_ = (StatusPagerFragment) act_.getFragment(PowerNzbActivity.FragmentTypes.STATUS);
		Thread.sleep(200);	// the pager's adapter is set by an AsyncTask
		Host.idle();
	}

	/** Swipes to page n (0 NZB, 1 download, 2 completed, 3 scratch); returns its list. */
	ListView page(int n) {
		((ViewPager) status_.getView().findViewById(R.id.awesomepager)).setCurrentItem(n, false);
		Host.idle();
		// allListsViews_ is indexed like the pager's pages; idling lets the newly shown page bind
		// its list.
		return status_.allListsViews_.get(n).listView_;
	}

	static String text(ListView l, int row, int id) {
		return ((TextView) l.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The rows' texts of view id, and the page's header. */
	String rows(ListView l, int id) {
		// The header is the first child of the list's parent and the row texts follow it joined by
		// "|", so an empty page gives only the header.
		String s = ((TextView) ((ViewGroup) l.getParent()).getChildAt(0)).getText().toString();
		for (int n = 0; n < l.getChildCount(); n++)
			s += "|" + text(l, n, id);
		return s;
	}

	/** Taps a row and picks the quick action with that title. */
	void action(ListView l, int row, String title) {
		// The tap opens a quick-action popup; every item whose title matches is clicked, and the
		// popup must have closed itself afterwards.
		l.performItemClick(l.getChildAt(row), row, row);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView().findViewById(R.id.quickaction_tracks);
		for (int n = 0; n < items.getChildCount(); n++)
			if (((TextView) items.getChildAt(n).findViewById(R.id.quickaction_title)).getText().equals(title))
				items.getChildAt(n).performClick();
		assertFalse(popup.isShowing());
		Host.idle();
	}

	String queue(int q) throws Exception {
		String s = "";
		// File names of queue q in order, each followed by a space; the expected strings include
		// the trailing space.
		for (int n = 0; n < api_.getQueueSize(q); n++)
			s += GD.tryFindFilename(api_.getQueueItem(q, n).subject_) + " ";
		return s;
	}

	String nzbs() throws Exception {
		String s = "";
		// Queue 0's size is used as the number of NZB records; each prints title, files left, then
		// the unrar and deleterar flags as digits, e.g. "A.nzb:2:10" with only unrar on.
		for (int n = 0; n < api_.getQueueSize(0); n++) {
			NZBFileCollection c = api_.getNZBItem(n);
			s += c.getTitle() + ":" + c.getNbrFilesLeft() + ":" + c.getUnrar() + c.getDeleterar() + " ";
		}
		return s;
	}

	@Test
	public void pagesShowQueuesAndDeleteAllClearsTheShownOne() throws Exception {
		ListView l = page(0);
		// Headers count each page's items; B, with one file left, shows as downloading.
		assertEquals("NZB Queue (2)  ---->|A.nzb|B.nzb", rows(l, R.id.nzb_list_item_title_text));
		assertEquals("2 (4.1 kB)", text(l, 0, R.id.nzb_list_item_files_left_text));
		assertEquals("DOWNLOADING...", text(l, 1, R.id.nzb_list_item_status_text));
		assertEquals("<---- Download Queue (3)  ---->|a.part1.rar|a.part2.rar|b.rar", rows(page(1), R.id.file_list_item_subject_text));
		assertEquals("(0 B/2.0 kB)", text(page(1), 2, R.id.file_list_item_size_text));
		assertEquals("<---- Scratch Queue (1) |a.par2 (2.0 kB)", rows(page(3), R.id.file_list_item_subject_text));
		l = page(2);
		assertEquals("<---- Completed Queue (1)  ---->|old.rar (2.0 kB)", rows(l, R.id.file_list_item_subject_text));

		// Delete all empties only the page being shown, the completed one here; the dialog's first
		// option is clicked and the other queues keep their files.
		shadowOf(act_).clickMenuItem(R.id.delete_all);
		ViewGroup d = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) d.getChildAt(0)).getChildAt(0).performClick();
		Host.idle();
		assertEquals("<---- Completed Queue (0)  ---->", rows(l, R.id.file_list_item_subject_text));
		assertEquals("a.part1.rar a.part2.rar b.rar ", queue(1));
		assertEquals("a.par2 ", queue(3));
		assertEquals(2, api_.getQueueSize(0));
	}

	@Test
	public void nzbActions() throws Exception {
		ListView l = page(0);
		// Top on B also moves b.rar to the front of the download queue; Bottom on row 0, now B,
		// restores the first order.
		action(l, 1, "Top");
		assertEquals("B.nzb:1:00 A.nzb:2:00 ", nzbs());
		assertEquals("b.rar a.part1.rar a.part2.rar ", queue(1));
		action(l, 0, "Bottom");
		assertEquals("A.nzb:2:00 B.nzb:1:00 ", nzbs());
		assertEquals("a.part1.rar a.part2.rar b.rar ", queue(1));

		// Toggle Unrar cycles three states: unrar on (10), unrar with deleterar (11), then both
		// off (00).
		action(l, 0, "Toggle Unrar");
		assertEquals("A.nzb:2:10 B.nzb:1:00 ", nzbs());
		assertTrue(((CheckBox) l.getChildAt(0).findViewById(R.id.nzb_list_item_unrar_checkbox)).isChecked());
		action(l, 0, "Toggle Unrar");
		assertEquals("A.nzb:2:11 B.nzb:1:00 ", nzbs());
		action(l, 0, "Toggle Unrar");
		assertEquals("A.nzb:2:00 B.nzb:1:00 ", nzbs());

		// The state is unchanged until the positive button; then A and its files go, leaving B and
		// b.rar.
		action(l, 0, "Delete");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A.nzb:2:00 B.nzb:1:00 ", nzbs());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("B.nzb:1:00 ", nzbs());
		assertEquals("b.rar ", queue(1));
		page(1);	// the list shows the confirmed delete on its next refresh
		assertEquals("NZB Queue (1)  ---->|B.nzb", rows(page(0), R.id.nzb_list_item_title_text));
	}

	@Test
	public void downloadAndScratchActions() throws Exception {
		ListView l = page(1);
		// Top on b.rar at row 2 moves it first; Bottom on row 0 sends it back to the end.
		action(l, 2, "Top");
		assertEquals("b.rar a.part1.rar a.part2.rar ", queue(1));
		action(l, 0, "Bottom");
		assertEquals("a.part1.rar a.part2.rar b.rar ", queue(1));
		// Deleting a.part1.rar drops A's files left from 2 to 1 while A stays queued.
		action(l, 0, "Delete");
		assertEquals("a.part2.rar b.rar ", queue(1));
		assertEquals("A.nzb:1:00 B.nzb:1:00 ", nzbs());
		assertEquals("<---- Download Queue (2)  ---->|a.part2.rar|b.rar", rows(l, R.id.file_list_item_subject_text));

		// Download on the scratch page moves a.par2 to the end of the download queue and empties
		// the scratch queue.
		action(page(3), 0, "Download");
		assertEquals("", queue(3));
		assertEquals("a.part2.rar b.rar a.par2 ", queue(1));
	}
}
