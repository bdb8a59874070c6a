package com.zalbevo.powernzb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.zalbevo.powernzb.ActivitySAB.SabSettings;
import com.zalbevo.powernzb.utils.EditCatagories;
import com.zalbevo.powernzb.utils.Utils;
import com.zalbevo.powernzb.utils.WebviewUtils;

import java.io.File;
import java.io.IOException;

/**
 * The preferences AppSettings and SabSettings read, the category and web page editors, and saving
 * the settings to a file and loading them back through the download service. The Home screen
 * reloads the service's settings when this activity returns.
 */
public class SettingsActivity extends PreferenceActivity {
	static final String LOG = "SettingsActivity";
	static final String SETTINGS_FILE = "settings.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferences();
	}

	/** Builds the screen from the stored values; run again after a load from file. */
	@SuppressWarnings("deprecation")
	void addPreferences() {
		addPreferencesFromResource(R.xml.settings);

		// the download folder's default is only known at run time
		EditTextPreference dir = (EditTextPreference) findPreference("download_dir");
		// setText also stores the default, so later reads find a value.
		if (dir.getText() == null) dir.setText(AppSettings.getNZBDownloadDirFile(this).toString());

		findPreference("settings_edit_categories").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new EditCatagories(SettingsActivity.this);
				return true;
			}
		});

		findPreference("settings_edit_webviews").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new WebviewUtils(SettingsActivity.this);
				return true;
			}
		});

		findPreference("settings_current_sab_server").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				chooseSabServer();
				return true;
			}
		});

		// the file to save to or load from: the download folder's settings.txt unless the user types another
		String file = new File(AppSettings.getNZBDownloadDirFile(this), SETTINGS_FILE).toString();
		EditTextPreference save = (EditTextPreference) findPreference("settings_save_file");
		save.setText(file);
		save.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				saveSettings(newValue.toString().trim());
				// false keeps the typed path from being stored; the handler has already acted on
				// it.
				return false;
			}
		});

		EditTextPreference load = (EditTextPreference) findPreference("settings_load_file");
		load.setText(file);
		load.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				loadSettings(newValue.toString().trim());
				return false;
			}
		});
	}

	/** current_sab_server is an index into the servers SabSettings found complete. */
	void chooseSabServer() {
		// Reloads first so the list matches the current preferences; the stored value is the
		// picked row's index.
		SabSettings.reloadSettings(this);
		// With no complete server there is nothing to choose.
		if (SabSettings.sabServers.size() == 0) {
			Toast.makeText(this, R.string.settings_no_sab_server, Toast.LENGTH_LONG).show();
			return;
		}
		String[] names = new String[SabSettings.sabServers.size()];
		for (int n = 0; n < names.length; n++) {
			names[n] = SabSettings.sabServers.get(n).getName();
		}
		int cur = AppSettings.getIntOption(this, "current_sab_server", 0);
		new AlertDialog.Builder(this)
			.setTitle(R.string.settings_current_sab_server)
			.setSingleChoiceItems(names, cur, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppSettings.setIntOption(SettingsActivity.this, "current_sab_server", which);
					dialog.dismiss();
				}
			})
			.show();
	}

	void saveSettings(String file) {
		if (GD.DEBUG) Log.d(LOG, "saveSettings " + file);
		try {
			// Creates the folder before writing.
			new File(file).getParentFile().mkdirs();
			Utils.saveSettingsToFile(this, file);
			Toast.makeText(this, getString(R.string.settings_saved, file), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/** The service reads the file into the preferences and reloads; the screen then shows them. */
	@SuppressWarnings("deprecation")
	void loadSettings(String file) {
		if (GD.DEBUG) Log.d(LOG, "loadSettings " + file);
		// Loading goes through the service, so nothing happens without a connection.
		if (GD.nntpDownloadApi == null) {
			Toast.makeText(this, R.string.settings_not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			GD.nntpDownloadApi.reloadSettings(file);
		} catch (RemoteException e) {
			Toast.makeText(this, R.string.settings_not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		// addPreferencesFromResource adds to the screen already shown, so without removeAll every
		// preference would appear twice.
		getPreferenceScreen().removeAll();
		addPreferences();
		Toast.makeText(this, getString(R.string.settings_loaded, file), Toast.LENGTH_LONG).show();
	}
}
