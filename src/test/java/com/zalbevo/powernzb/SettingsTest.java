package com.zalbevo.powernzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.zalbevo.powernzb.Service.NNTPDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;

/** J16 settings and J17 help, about and logcat, from the Home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	PowerNzbActivity act_;

	@Before
	public void setUp() {
		act_ = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	/** Home menu "Settings": the activity it starts for its result. */
	SettingsActivity openSettings() {
		shadowOf(act_).clickMenuItem(R.id.menu_item_settings);
		return Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(act_).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Taps a preference's row; returns the dialog it opens. */
	AlertDialog tap(SettingsActivity s, String key) {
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
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** Leaving settings: its result goes back to the Home screen. */
	void leave(SettingsActivity s) {
		s.finish();
		shadowOf(act_).receiveResult(shadowOf(act_).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		Host.idle();
	}

	@Test
	public void j16ServerAndThreadsReachService() throws Exception {
		SettingsActivity s = openSettings();
		edit(s, "server_address", "news.example.org");
		AlertDialog d = tap(s, "number_threads");
		shadowOf(d.getListView()).performItemClick(1);	// "2"
		Host.idle();
		assertEquals("not set", AppSettings.server.getServer());
		leave(s);
		assertEquals("news.example.org", AppSettings.server.getServer());

		Host.launch(new Intent(Intent.ACTION_MAIN));
		Field f = NNTPDownloadService.class.getDeclaredField("nbrThreads");
		f.setAccessible(true);
		assertEquals(2, f.getInt(Host.downloadService()));
	}

	@Test
	public void j16DrawerThrottleAndSpeed() {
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
	public void j16SaveAndLoadSettingsFile() {
		SettingsActivity s = openSettings();
		edit(s, "server_address", "saved.example.org");
		File file = new File(AppSettings.getNZBDownloadDirFile(act_), "my_settings.txt");
		edit(s, "settings_save_file", file.getPath());
		assertTrue(file.exists());

		edit(s, "server_address", "changed.example.org");
		edit(s, "settings_load_file", file.getPath());
		assertEquals("saved.example.org", AppSettings.server.getServer());
		assertEquals("saved.example.org", ((EditTextPreference) s.findPreference("server_address")).getText());
	}

	@Test
	public void j17HelpAboutLogcat() {
		act_.findViewById(R.id.main_activity_help_button).performClick();
		assertEquals(act_.getString(R.string.help_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(act_).clickMenuItem(R.id.menu_item_about);
		assertEquals(act_.getString(R.string.about_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		GD.DEBUG = false;
		act_.findViewById(R.id.main_activity_logcat_on).performClick();
		assertTrue(GD.DEBUG);
	}
}
