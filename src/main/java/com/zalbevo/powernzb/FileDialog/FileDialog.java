/*
 * Lets the user browse the device's folders and pick files, then returns their paths to the
 * calling activity. showDir fills entries_ with the parent, the folders and the files that pass
 * the filter, and EntryAdapter draws them, with a check box only on files. A tap either opens a
 * folder through showDir or ends the activity with one path. Checked files are gathered in
 * marked_, which stays filled while the user moves between folders, so the marked button can
 * return files from several folders at once.
 */
package com.zalbevo.powernzb.FileDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.utils.AlphanumComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Picks files: starts in START_PATH, lists its folders and the files whose names end with one of
 * FORMAT_FILTER's endings ("" shows all). A tap on a folder goes into it ("../" goes up), a tap on
 * a file returns it as RESULT_PATH; files marked with their check box are returned together as
 * RESULT_PATHS by the "load marked" button.
 */
public class FileDialog extends Activity {

	private static final String LOG = "FileDialog";

	public static final String START_PATH = "START_PATH";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String RESULT_PATHS = "RESULT_PATHS";

	private String[] formatFilter_;
	private File currentDir_;
	private ArrayList<File> entries_ = new ArrayList<File>();
	/**
	 * Full paths of the checked files; this list drives both the check boxes and the marked
	 * button.
	 */
	private ArrayList<String> marked_ = new ArrayList<String>();
	private TextView pathTextView_;
	private Button loadMarkedButton_;
	private BaseAdapter adapter_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		pathTextView_ = (TextView) findViewById(R.id.file_dialog_path);
		loadMarkedButton_ = (Button) findViewById(R.id.file_dialog_load_marked_button);
		ListView listView = (ListView) findViewById(R.id.file_dialog_list);

		formatFilter_ = getIntent().getStringArrayExtra(FORMAT_FILTER);
		adapter_ = new EntryAdapter();
		listView.setAdapter(adapter_);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The parent entry is a folder too, so a tap on "../" goes up.
				File f = entries_.get(position);
				if (f.isDirectory()) {
					showDir(f);
				} else {
					Intent result = new Intent();
					result.putExtra(RESULT_PATH, f.getPath());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
		loadMarkedButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra(RESULT_PATHS, marked_.toArray(new String[marked_.size()]));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		// Shows a count of 0 and disables the button before anything is marked.
		updateLoadMarkedButton();

		// The last folder may be gone since it was stored: then start at the top.
		File start = new File(getIntent().getStringExtra(START_PATH));
		showDir(start.isDirectory() ? start : new File("/"));
	}

	private boolean matchesFilter(String name) {
		for (String ending : formatFilter_) {
			// Only the name is lowered, so the endings must be given in lower case: "Show.NZB"
			// matches ".nzb".
			if (name.toLowerCase().endsWith(ending))
				return true;
		}
		return false;
	}

	/** Lists the parent ("../") first, then the folders, then the matching files. */
	private void showDir(File dir) {
		if (GD.DEBUG) Log.d(LOG, "showDir " + dir);
		currentDir_ = dir;
		pathTextView_.setText(dir.getPath());
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		File[] list = dir.listFiles();
		// listFiles gives null for a folder that cannot be read; the list then holds only the
		// parent.
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory())
					dirs.add(f);
				else if (matchesFilter(f.getName()))
					files.add(f);
			}
		}
		Collections.sort(dirs, new AlphanumComparator());
		Collections.sort(files, new AlphanumComparator());
		entries_.clear();
		// At the root there is no parent, so there is no "../" row.
		if (dir.getParentFile() != null)
			entries_.add(dir.getParentFile());
		entries_.addAll(dirs);
		entries_.addAll(files);
		adapter_.notifyDataSetChanged();
	}

	private void updateLoadMarkedButton() {
		loadMarkedButton_.setText(getString(R.string.file_dialog_load_marked, marked_.size()));
		// The button is usable only while at least one file is marked.
		loadMarkedButton_.setEnabled(marked_.size() > 0);
	}

	private class EntryAdapter extends BaseAdapter {

		public int getCount() {
			return entries_.size();
		}

		public Object getItem(int position) {
			return entries_.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.file_dialog_row, parent, false);
			final File f = entries_.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.file_dialog_row_name);
			CheckBox mark = (CheckBox) convertView.findViewById(R.id.file_dialog_row_mark);
			// A recycled row still carries the listener of the file it showed before; without
			// clearing it, setChecked below would mark or unmark that other file.
			mark.setOnCheckedChangeListener(null);
			// The parent row is found by comparing with the current folder's parent, because it is
			// shown as "../" rather than by its own name.
			if (f.equals(currentDir_.getParentFile())) {
				name.setText("../");
				mark.setVisibility(View.GONE);
			} else if (f.isDirectory()) {
				name.setText(f.getName() + "/");
				mark.setVisibility(View.GONE);
			} else {
				name.setText(f.getName());
				mark.setVisibility(View.VISIBLE);
				// The box state comes from marked_, so it is right after scrolling or after
				// leaving a folder and coming back.
				mark.setChecked(marked_.contains(f.getPath()));
				mark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
							marked_.add(f.getPath());
						else
							marked_.remove(f.getPath());
						updateLoadMarkedButton();
					}
				});
			}
			return convertView;
		}
	}
}
