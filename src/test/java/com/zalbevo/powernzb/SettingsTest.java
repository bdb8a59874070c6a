/*
 * Drives the Home screen and SettingsActivity under Robolectric and checks that settings reach
 * AppSettings and the running download service. Each settings change follows the same order:
 * openSettings builds the activity from the intent Home started, tap and edit click preference
 * rows and commit their dialogs, and leave returns a result to Home. Only after leave do the
 * asserted values show up in AppSettings. act_ is the Home activity every helper works on, and
 * serverSettingsReachService replaces it with one launched for an NZB file.
 */
package com.zalbevo.powernzb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.zalbevo.powernzb.Service.DownloadTest;
import com.zalbevo.powernzb.Service.NNTPDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Settings, and help, about and logcat, from the Home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * setUp launches this for every test, and serverSettingsReachService swaps it for a launch on
	 * an NZB file, so the helpers that follow act on the newer activity.
	 */
	PowerNzbActivity act_;

	@Before
	public void setUp() {
		act_ = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	/** Home menu "Settings": the activity it starts for its result. */
	SettingsActivity openSettings() {
		// Clicking the menu only records the started intent; the settings activity is then built
		// from that intent so the test holds the instance.
		shadowOf(act_).clickMenuItem(R.id.menu_item_settings);
		return Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(act_).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Taps a preference's row; returns the dialog it opens. */
	AlertDialog tap(SettingsActivity s, String key) {
		// Scans every row and clicks the one whose item is this key's preference. If no row
		// matches, nothing is clicked and the returned dialog is just the latest one shown.
		ListView list = s.getListView();
		for (int n = 0; n < list.getCount(); n++)
			if (list.getItemAtPosition(n) == s.findPreference(key))
				shadowOf(list).performItemClick(n);
		Host.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into a text preference's dialog and presses OK. */
	void edit(SettingsActivity s, String key, String text) {
		AlertDialog d = tap(s, key);
		((EditTextPreference) s.findPreference(key)).getEditText().setText(text);
		// The EditText is filled before OK, so the positive button commits the typed text to the
		// preference.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Leaving settings: its result goes back to the Home screen. */
	void leave(SettingsActivity s) {
		s.finish();
		// getNext consumes the recorded start, so the next openSettings peeks at a fresh one. The
		// result is RESULT_CANCELED with no data, and the assertion after leave shows Home applies
		// settings on that result anyway.
		shadowOf(act_).receiveResult(shadowOf(act_).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Host.idle();
	}

	/**
	 * Server and thread count set in Settings reach the service; a file that waits on a wrong port
	 * downloads once the port is corrected, with no restart.
	 */
	void serverSettingsReachService(boolean turbo) throws Exception {
		SettingsActivity s = openSettings();
		edit(s, "server_address", "localhost");
		edit(s, "server_port", "1191");
		AlertDialog d = tap(s, "number_threads");
		// Item 1 of the thread-count list is the "2" later read back from nbrThreads.
		shadowOf(d.getListView()).performItemClick(1);	// "2"
		Host.idle();
		// Still the default while settings is open; the value changes only after leave.
		assertEquals("not set", AppSettings.server.getServer());
		leave(s);
		assertEquals("localhost", AppSettings.server.getServer());

		// One 3000-byte segment whose article text is the yEnc encoding of data, written into the
		// NZB below.
		byte[] data = DownloadTest.data(3000, 5);
		File nzb = new File(Environment.getExternalStorageDirectory(), "w.nzb");
		Files.write(nzb.toPath(), ("<nzb><file poster=\"t\" date=\"1\" subject=\"w\"><groups><group>local.test</group>"
				+ "</groups><segments><segment bytes=\"3000\" number=\"1\">" + DownloadTest.yenc("w.bin", data, 3000)[0]
				+ "</segment></segments></file></nzb>").getBytes("UTF-8"));
		// These preferences are written directly, not through settings; turbo picks which download
		// path this run covers.
		PreferenceManager.getDefaultSharedPreferences(act_).edit().putBoolean("use_mobile_data", true)
				.putBoolean("turbo_download", turbo).commit();
		GD.notLicensed = false;
		act_ = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(nzb))).get();
		// nbrThreads is private, so it is read by reflection to show the "2" chosen in settings
		// reached the service.
		Field f = NNTPDownloadService.class.getDeclaredField("nbrThreads");
		f.setAccessible(true);
		assertEquals(2, f.getInt(Host.downloadService()));
		// Polls up to 100 times at 50 ms (about 5 s) until the latest dialog is the load-options
		// one with its OK button.
		for (int n = 0; n < 100 && (ShadowDialog.getLatestDialog() == null
				|| ShadowDialog.getLatestDialog().findViewById(R.id.nzb_load_options_OK_button) == null); n++) {
			Thread.sleep(50);
			Host.idle();
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.nzb_load_options_OK_button).performClick();
		File out = new File(AppSettings.getNZBDownloadDirFile(act_), "w/w.bin");
		// Two seconds on port 1191: the file must still sit in the processing list, neither
		// finished nor dropped.
		for (int n = 0; n < 20; n++) {
			Thread.sleep(100);
			Host.idle();
		}
		assertEquals(1, GD.nntpDownloadApi.getQueueSize(NNTPDownloadService.LIST_PROCESSING));

		// Correcting the port to 119 through settings, with no service restart, must let the
		// queued file complete.
		s = openSettings();
		edit(s, "server_port", "119");
		leave(s);
		// Waits up to 300 × 100 ms for the output, then compares it byte for byte with the source
		// data.
		for (int n = 0; n < 300 && !out.exists(); n++) {
			Thread.sleep(100);
			Host.idle();
		}
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void serverAndThreadsReachService() throws Exception {
		// Same scenario with turbo_download off.
		serverSettingsReachService(false);
	}

	@Test
	public void serverChangeReachesTurboThreads() throws Exception {
		// Same scenario with turbo_download on.
		serverSettingsReachService(true);
	}

	@Test
	public void drawerThrottleAndSpeed() {
		SlidingDrawer drawer = (SlidingDrawer) act_.findViewById(R.id.main_activity_options_drawer);
		drawer.open();
		act_.findViewById(R.id.main_activity_throttle_enable).performClick();
		((EditText) act_.findViewById(R.id.main_activity_throttle_speed)).setText("120");
		drawer.close();
		Host.idle();
		assertTrue(AppSettings.throttle);
		assertEquals(120, AppSettings.throttleSpeed);
		assertEquals(120, PreferenceManager.getDefaultSharedPreferences(act_).getInt("throttle_speed", 0));
	}

	@Test
	public void saveAndLoadSettingsFile() {
		SettingsActivity s = openSettings();
		edit(s, "server_address", "saved.example.org");
		tap(s, "server_login");
		// An empty username and a password with a space check that such values survive the file
		// round trip.
		edit(s, "server_username", "");
		edit(s, "server_password", "two words");
		File file = new File(AppSettings.getNZBDownloadDirFile(act_), "my_settings.txt");
		// Saving to the typed path writes the file as soon as OK is pressed.
		edit(s, "settings_save_file", file.getPath());
		assertTrue(file.exists());

		edit(s, "server_address", "changed.example.org");
		edit(s, "server_username", "changed");
		edit(s, "server_password", "changed");
		// Loading overwrites the changed values both in AppSettings and in the preference's shown
		// text.
		edit(s, "settings_load_file", file.getPath());
		assertEquals("saved.example.org", AppSettings.server.getServer());
		assertEquals("saved.example.org", ((EditTextPreference) s.findPreference("server_address")).getText());
		// values with spaces, and empty ones, come back too
		assertEquals("", AppSettings.server.getUsername());
		assertEquals("two words", AppSettings.server.getPassword());
	}

	@Test
	public void helpAboutLogcat() {
		act_.findViewById(R.id.main_activity_help_button).performClick();
		assertEquals(act_.getString(R.string.help_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(act_).clickMenuItem(R.id.menu_item_about);
		assertEquals(act_.getString(R.string.about_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// DEBUG is cleared first so the assertion proves the logcat button set it.
		GD.DEBUG = false;
		act_.findViewById(R.id.main_activity_logcat_on).performClick();
		assertTrue(GD.DEBUG);
	}
}
