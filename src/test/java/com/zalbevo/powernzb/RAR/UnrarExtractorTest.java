/*
 * Checks that the download service post-processes folders that are already fully downloaded. `dir`
 * makes a folder under the app's NZB download directory, and `queue` adds a record in the
 * unrar-queued state through `GD.nntpDownloadApi`. Each test then calls `until`, which runs
 * `Host.idle` between checks, until every record's status has moved past unrar. The folders come
 * from Archives: RAR store volumes, par2 sets made by the external par2 command, damaged bytes,
 * and plain numbered parts.
 */
package com.zalbevo.powernzb.RAR;

import static com.zalbevo.powernzb.RAR.Archives.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.Host;
import com.zalbevo.powernzb.NZB.NZBFileCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The download service post-processes an NZB folder whose files are all downloaded. */
@RunWith(RobolectricTestRunner.class)
public class UnrarExtractorTest {
	Context app = RuntimeEnvironment.getApplication();

	/**
	 * mkdirs also succeeds quietly when the folder exists, so a test may reuse a name.
	 */
	File dir(String name) {
		File d = new File(AppSettings.getNZBDownloadDirFile(app), name);
		d.mkdirs();
		return d;
	}

	/** Queues an NZB as the download leaves it (all files done, waiting for unrar) and returns the service's record. */
	NZBFileCollection queue(int id, File dir, int par) throws Exception {
		// The record is set up as a finished download: par repair as given, with unrar and archive
		// deletion both on.
		NZBFileCollection n = new NZBFileCollection();
		n.setId(id);
		n.setTitle(dir.getName());
		n.setPath(dir.toString());
		n.setPar(par);
		n.setUnrar(1);
		n.setDeleterar(1);
		n.setStatus(NZBFileCollection.STATUS_UNRAR_QUEUED);
		GD.nntpDownloadApi.addNZBFile(n);
		// Returns the service's own record rather than n, so later statuses are the ones the
		// service updates. The index id - 1 holds only when ids count up from 1 in a fresh queue,
		// as each test does right after launch.
		return GD.nntpDownloadApi.getNZBItem(id - 1);
	}

	/** Two NZBs that need par in one service run: each is repaired, extracted and its archives deleted. */
	@Test
	public void repairsWithParThenExtractsAndDeletesArchives() throws Exception {
		// This setting is the one under which the test expects both the .rar and the .par2 files
		// to be gone afterwards.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_delete_options", "RARPAR").commit();
		File[] d = { dir("show"), dir("second") };
		// With 50000-byte volumes, 90000 bytes give part1 and part2, and 70000 bytes also give two
		// volumes.
		byte[][] data = { random(90000, 1), random(70000, 4) };
		for (int i = 0; i < 2; i++) {
			rar(d[i], d[i].getName(), "show.mkv", data[i], 50000);
			par2(d[i], d[i].getName(), d[i].getName() + ".part1.rar", d[i].getName() + ".part2.rar");
			// Data in a volume starts after 60 header bytes (7 + 13 + 40), so offset 30000 lies
			// inside stored data and forces a par repair.
			damage(new File(d[i], d[i].getName() + ".part1.rar"), 30000);
		}
		// Launch ends services left by an earlier test, so this run starts with a fresh service
		// and queue.
		Host.launch(new Intent());

		// Both are queued before any pumping, so one service run handles both.
		final NZBFileCollection n = queue(1, d[0], 1), m = queue(2, d[1], 1);
		until(180, () -> n.getStatus() > NZBFileCollection.STATUS_UNRAR && m.getStatus() > NZBFileCollection.STATUS_UNRAR);

		for (int i = 0; i < 2; i++) {
			NZBFileCollection c = i == 0 ? n : m;
			assertEquals(c.getErrorInfo() + " " + c.getParInfo(), NZBFileCollection.STATUS_COMPLETE, c.getStatus());
			assertArrayEquals(data[i], read(new File(d[i], "show.mkv")));
			for (String f : d[i].list()) {
				if (f.endsWith(".rar") || f.endsWith(".par2")) throw new AssertionError(f + " left in " + Arrays.toString(d[i].list()));
			}
		}
	}

	@Test
	public void missingVolumeFailsAndSplitPartsJoin() throws Exception {
		File miss = dir("miss"), join = dir("join"), one = dir("one");
		// 30000 bytes in 20000-byte volumes make two volumes; deleting the second leaves part1
		// without its continuation.
		rar(miss, "miss", "a.bin", random(30000, 2), 20000).get(1).delete();
		byte[] data = random(30000, 3);
		write(new File(join, "b.bin.001"), Arrays.copyOf(data, 20000));
		// b.bin.001 and b.bin.002 form a two-part split set that should join into b.bin.
		write(new File(join, "b.bin.002"), Arrays.copyOfRange(data, 20000, 30000));
		write(new File(one, "c.bin.001"), data);
		Host.launch(new Intent());

		final NZBFileCollection m = queue(1, miss, 0), j = queue(2, join, 0), o = queue(3, one, 0);
		until(120, () -> m.getStatus() > 2 && j.getStatus() > 2 && o.getStatus() > 2);

		assertEquals(NZBFileCollection.STATUS_ERROR, m.getStatus());
		assertEquals("Error checking RAR file, possibly corrupt", m.getErrorInfo());
		assertEquals(j.getErrorInfo(), NZBFileCollection.STATUS_COMPLETE, j.getStatus());
		assertArrayEquals(data, read(new File(join, "b.bin")));
		// a single part is not a set to join
		assertEquals(NZBFileCollection.STATUS_ERROR, o.getStatus());
		assertEquals("Joiner: Error, only 1 part.", o.getErrorInfo());
	}
}
