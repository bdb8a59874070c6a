/*
 * Builds and runs a file browser list for the file manager pager. It lists one directory at a
 * time, with subdirectories first and then files, each group sorted by name, and hands a chosen
 * file back to FileManFragment.fileManCallback. The display rows (mList) and their full paths
 * (path) are rebuilt together in getDirImpl and must stay index-aligned, because the click
 * handlers look up paths by list position. A long click starts an action mode in which clicks
 * toggle rows in actionFilesList, and the mode's menu deletes the selected entries or renames the
 * first one. currentPath, parentPath and lastPositions track navigation, so back moves up a level
 * and returning to a folder restores the row last clicked there.
 */
package com.zalbevo.powernzb.ActivityFileMan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

public class FilesFragmentView {
	final String LOG="ActivityFileMan";
	
	private TextView myPath;

	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ITEM_INFO = "info";
	private static final String ROOT = "/";

	private String parentPath;
	SimpleAdapter listAdapter ;

	FileManFragment top_;

	/**
	 * When this is non-null, only files whose lowercased name ends with one of these suffixes are
	 * listed; directories are listed regardless.
	 */
	private String[] formatFilter = null;
	private boolean canSelectDir = false;
	Context ctx_;

	/**
	 * Maps a directory path to the row last clicked in it. The entry is saved when entering a
	 * subdirectory and read by getDir when moving back up.
	 */
	private HashMap<String,Integer> lastPositions = new HashMap<String,Integer>();

	ListView list_ ;
	
	// Action mode stuff
	
	// since we can't use checkboxes for multiple selection, we instead store the ones
	// that are selected by adding them to this list, but because the list item position 
	// may change (or insert) , we store the full path here.
	private ArrayList<String> actionFilesList= new ArrayList<String>();
	
	View view_ = null;
	
	/**
	 * The fragment's activity must already be attached, because ctx_ is used at once to inflate
	 * the layout and to find the download directory.
	 */
	public FilesFragmentView(FileManFragment fileManFragment) {
		top_ = fileManFragment;
		ctx_ = top_.getActivity() ;
		
		onCreate(null);
		LayoutInflater inf = (LayoutInflater) ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onCreateView(inf,null,null);	
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view_ = ((LayoutInflater) ctx_     .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
		        inflate(R.layout.fileman_view, null);
		myPath = (TextView) view_.findViewById(R.id.path);
		list_ = (ListView) view_.findViewById(R.id.fileman_list);
		list_.setOnItemClickListener(listClick);
		list_.setOnItemLongClickListener(listLongClick);

		// The browser starts in the configured NZB download directory.
		getDir(AppSettings.getNZBDownloadDirFile(ctx_).toString());

		
		return view_;
	}

	private void getDir(String path_) {
		// This is worked out against currentPath before getDirImpl replaces it. A target path
		// shorter than the current one counts as moving up, for example /sdcard/nzb to /sdcard.
		// The saved row is restored only in that case, so entering a folder always starts at its
		// top.
		boolean moving_up = false ;
		if (path_ != null && currentPath != null) {
			if (path_.length()<currentPath.length()) { moving_up = true;  }
			else { moving_up = false; }
		}
		

		// The last-click index stored for the directory being returned to.
		Integer position = lastPositions.get(path_);
		
		
		getDirImpl(path_);
		
		
		// restore last position that we were at.
		if (position != null && moving_up) {
			list_.setSelection(position);
		}		
	}
	
	public void onResume() {
		updateView();
	}

	public void updateView() {
		if (GD.DEBUG) { Log.d(LOG,"updateView"); }
		if (view_ != null) {
			// The first visible row is kept across the rebuild, so a refresh after a delete,
			// rename or tab change does not jump back to the top.
			int last = list_.getFirstVisiblePosition();
			getDirImpl(currentPath);
			list_.setSelectionFromTop(last, 0);
		}
	}
	
	private String currentPath = ROOT;
	private List<String> path = null;
	private File selectedFile ;
	
	private void getDirImpl(String dirPath) {

		currentPath = dirPath;
		
		List<String> item = new ArrayList<String>();
		path = new ArrayList<String>();
		mList = new ArrayList<HashMap<String, Object>>();

		File f = new File(currentPath);
		File[] files = f.listFiles();

		// listFiles returns null for an unreadable or missing path. The code then falls back to
		// ROOT and, if that also fails, shows an empty list.
		if (files == null) {
			// can't list this directory, fall back to the root
			currentPath = ROOT;
			f = new File(currentPath);
			files = f.listFiles();
			if (files == null) files = new File[0];
		}
		
		myPath.setText(top_.getText(R.string.path) + ": " + currentPath);

		// Outside root, rows 0 and 1 are always "/" and "../". That is why the click handlers
		// treat only positions greater than 1 as real entries, or any position at root.
		if (!currentPath.equals(ROOT)) {
			item.add(ROOT);
			addItem(ROOT, R.drawable.file_folder, "");
			path.add(ROOT);

			item.add("../");
			addItem("../", R.drawable.file_folder, "");
			// The ../ row maps to the parent path, and parentPath is kept so that onBackPressed
			// can go up.
			path.add(f.getParent());
			parentPath = f.getParent();

		}

		// moved to using a map for sort straight away
		TreeMap<String, String> dirsMap = new TreeMap<String, String>();
		// Keys are file names in String natural order, which is case-sensitive, so "Zeta" sorts
		// before "alpha". Each path map uses the same keys as its name map, so names and paths
		// come out in the same order.
		TreeMap<String, String> dirsPathMap = new TreeMap<String, String>();
		TreeMap<String, String> filesMap = new TreeMap<String, String>();
		TreeMap<String, String> filesPathMap = new TreeMap<String, String>();

		for (File file : files) {

			if (file.isDirectory()) {
				String dirName = file.getName();
				dirsMap.put(dirName, dirName);

				dirsPathMap.put(dirName, file.getPath());
			} else {
				String fileName = file.getName();
				String fileNameLwr = fileName.toLowerCase();

				// With a filter of {".NZB"}, a file named "a.nzb" still matches, because both the
				// name and the suffix are lowercased.
				if (formatFilter != null) {
					boolean contains = false;
					for (int i = 0; i < formatFilter.length; i++) {
						String formatLwr = formatFilter[i].toLowerCase();
						if (fileNameLwr.endsWith(formatLwr)) {
							contains = true;
							break;
						}
					}

					if (contains) {
						filesMap.put(fileName, fileName);

						filesPathMap.put(fileName, file.getPath());
					}
				} else {
					filesMap.put(fileName, fileName);

					filesPathMap.put(fileName, file.getPath());
				}
			}
		}

		// add the sorted items to the final running so directories appear
		// first, files after.

		item.addAll(dirsMap.tailMap("").values());
		// Values come out in key order, so the list is the fixed rows, then the directories, then
		// the files.
		item.addAll(filesMap.tailMap("").values());

		path.addAll(dirsPathMap.tailMap("").values());
		path.addAll(filesPathMap.tailMap("").values());

		// The adapter reads mList, which the addItem loops below fill. The / and ../ rows were
		// already added above, so the order of mList matches the order of path.
		listAdapter = new SimpleAdapter(ctx_,
				                                 mList, R.layout.fileman_view_dialog_row,
				                                 new String[] { ITEM_KEY, ITEM_IMAGE, ITEM_INFO },
				                                 new int[] { R.id.fileman_fileName, R.id.fileman_fileIcon, R.id.fileman_fileinfo}
		
				) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View v = super.getView(position, convertView, parent);
				
				// Views are recycled, so the background must be reset first, or a selection colour
				// would carry over to other rows.
				v.setBackgroundColor(Color.TRANSPARENT);

				// highlight items selected in action mode
				for (String f : actionFilesList) {
					// The highlight compares full paths rather than positions, because positions
					// shift whenever the list is rebuilt.
					if (f.contentEquals(path.get(position))) {
						v.setBackgroundColor(text_ac_selected_color);
					}
				}
				
				return v;

			}
		};

		for (String dir : dirsMap.tailMap("").values()) {
				addItem(dir, R.drawable.file_folder, "Dir");
		}

		for (String file : filesMap.tailMap("").values()) {
			// File size is read from currentPath plus the name; directory rows show "Dir" instead
			// of a size.
			String info = GD.humanReadableByteCount(new File(currentPath + "/" + file).length(), true);

			// use the filename ext to set the image
			if (file.toLowerCase().endsWith(".rar")) {
				addItem(file, R.drawable.file_rar, info);
			} else	if (file.toLowerCase(Locale.US).endsWith(".zip")) {
				addItem(file, R.drawable.file_zip, info);
			} else	if (file.toLowerCase().endsWith(".par2")) {
				addItem(file, R.drawable.archive, info);
			} else	if (file.toLowerCase().endsWith(".001") || file.toLowerCase().endsWith(".000")) {
				addItem(file, R.drawable.file_join, info);
			} else {
				
				// Other files get an icon from the top-level part of their mime type, and a null
				// or unlisted type gets the generic icon.
				String mimetype = GD.getMimeType(file);
				 if (mimetype != null) {
                if (mimetype.startsWith("audio")) {
                    addItem(file, R.drawable.file_audio, info);
                } else if (mimetype.startsWith("video")) {
                    addItem(file, R.drawable.file_video, info);
                } else if (mimetype.startsWith("image")) {
                    addItem(file, R.drawable.file_image, info);
                    
                } else if (mimetype.startsWith("text")) {
                    addItem(file, R.drawable.file_text, info);
                } else {
                    addItem(file, R.drawable.file_unknown, info);
                }
            }
				 else {
					// unknown mimetype
					addItem(file, R.drawable.file_unknown, info);	 
				 }
			}
			
		}

		listAdapter.notifyDataSetChanged();

		// Setting a new adapter resets the list to its top, so callers that need the old position
		// restore it afterwards.
		list_.setAdapter (listAdapter);
	}

	

	/**
	 * Appends one display row to mList. Callers must add rows in the same order as their entries
	 * in path.
	 */
	private void addItem(String fileName, int imageId, String info) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageId);
		item.put(ITEM_INFO, info);

		mList.add(item);
	}

	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
			// In action mode a click toggles the row in or out of actionFilesList instead of
			// opening it. Outside root, the fixed / and ../ rows at positions 0 and 1 cannot be
			// selected.
			if (actionModeDisplayed) {
				// toggle the selectability
				if(position > 1 || currentPath.equals(ROOT)) {
					String sel = path.get(position);
					boolean removed = false;
					// remove if already selected
					for (Iterator<String> iter = actionFilesList.iterator(); iter.hasNext();) {
					    if (iter.next().contentEquals(sel)) {
					        removed = true;
					        iter.remove();
					    }
					}
					
					if (!removed) {
						// add to the list if wasn't selected before
						actionFilesList.add(sel);
					}
					
					listAdapter.notifyDataSetChanged();
				}
			} else {

				// Outside action mode, rows 0 and 1 navigate to root and to the parent through
				// their entries in path.
				File file = new File(path.get(position));

				if (file.isDirectory()) {
					if (file.canRead()) {
						// The clicked row is saved under the current folder before leaving it, so
						// getDir can restore it on the way back.
						lastPositions.put(currentPath, position);
						getDir(path.get(position));
						if (canSelectDir) {
							selectedFile = file;
							v.setSelected(true);
						}
					} else {
						// An unreadable folder is not entered; a dialog naming the folder is shown
						// instead.
						new AlertDialog.Builder(ctx_)
						.setIcon(R.drawable.ic_launcher) 
								.setTitle("[" + file.getName() + "] " + top_.getText(R.string.cant_read_folder))
								.setPositiveButton("OK",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}
				} else {
					// A file is passed to the fragment only when the app is licensed; otherwise a
					// toast is shown.
					if (GD.notLicensed) {
						Toast.makeText(ctx_, "Not licensed", Toast.LENGTH_LONG).show();
					} else {
						selectedFile = file;
						if (top_ != null && selectedFile != null) {
							top_.fileManCallback(selectedFile);
						}
						if(v != null) v.setSelected(true);
					}
				}
			}
		}
	};
	
	// on long click - select the item and start the file action mode
	private AdapterView.OnItemLongClickListener listLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
			boolean consumeEvent = false;
			
			// skip the root and parent entries
			if (position > 1 || currentPath.equals(ROOT)) {
				consumeEvent = true;
				
				// A long click starts a fresh selection that holds only this entry.
				actionFilesList.clear();
				actionFilesList.add(path.get(position));
				listAdapter.notifyDataSetChanged();
				// display an action bar with file options
				top_.getSherlockActivity().startActionMode(fileactionCABCallback);

			}

			// On the fixed rows the long press is not consumed and no action mode starts.
			return consumeEvent;
		}
	};

    
    // true while the action mode is shown, so list clicks toggle selection
    boolean actionModeDisplayed = false;
    
    // callback for action mode
	private ActionMode.Callback fileactionCABCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.fileman_fileaction_cab, menu);
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (GD.DEBUG) { Log.d(LOG,"onDestroyActionMode"); }
			//  MUST clear this, otherwise highlight might stick on list item after action mode goes away
			actionFilesList.clear();
			listAdapter.notifyDataSetChanged();
			actionModeDisplayed = false;
		}
		
		@Override
		public boolean onActionItemClicked(final ActionMode act, MenuItem item) {
			boolean handled = false;
			
			// delete or rename
			switch(item.getItemId()) {
			
				case R.id.menu_fileman_fileaction_delete:
					AlertDialog.Builder alert = new AlertDialog.Builder(ctx_);
					
					// The selection is copied because act.finish() below ends the mode, and
					// onDestroyActionMode clears actionFilesList before the user answers the
					// dialog.
					final ArrayList<String> files = new ArrayList<String>(actionFilesList);
					
					// change message to include selected filename and/or number of files if multiselected
					if (files.size() == 1) {
						alert.setMessage("Delete File/Directory? (" + actionFilesList.get(0)  + ")");
					} else {
						alert.setMessage("Delete " + files.size() + " Files/Directorys?");
					}
					
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							for (String f : files) {
								if (GD.DEBUG) {  Log.d(LOG,"files = "+f); }
								// deleteQuietly removes a directory together with its contents and
								// ignores failures; updateView then rebuilds the list at the same
								// scroll position.
								FileUtils.deleteQuietly(new File(f));
							}
							updateView();
						}
					});
					
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.cancel();
						}
					});
					
					act.finish();
					alert.show();
					handled = true;
					break;
				case R.id.menu_fileman_fileaction_rename:
					if (actionFilesList.size() > 0) {
						// only the first selected file is renamed
						final String filename = actionFilesList.get(0);
						// The path is read before act.finish() clears the selection, and only the
						// first selected path is renamed.
						final File file = new File(filename);
						
						final Dialog renameDialog = new Dialog(ctx_, R.style.Holo_Theme_Dialog);
						renameDialog.setTitle("Rename file");						
						
						LinearLayout layout = new LinearLayout(ctx_);
						layout.setOrientation(LinearLayout.VERTICAL);

						final EditText nameEdit = new EditText(ctx_);
						nameEdit.setText(file.getName());
						
						Button okButton = new Button(ctx_); 
						okButton.setText("Rename");
						
						// perform rename and update view
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {								
								// The new name stays in the same parent folder, and a failed
								// renameTo only shows a toast.
								File newName = new File(file.getParentFile(),nameEdit.getText().toString());
								if (!file.renameTo(newName)) {
									Toast.makeText(ctx_, "Error re-naming file", Toast.LENGTH_LONG).show();
								}
								renameDialog.dismiss();
								updateView();
							}
						});
							
						
						layout.addView(nameEdit);
						
						layout.addView(okButton);
						
						renameDialog.setContentView(layout);
						renameDialog.show();
					}
					act.finish();
					handled = true;
					break;
				default:
					act.finish();
					break;
					
			}
			
			return handled;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (GD.DEBUG) { Log.d(LOG,"onPrepareActionMode"); }
			actionModeDisplayed = true;
			// This marks the mode as shown so that list clicks toggle selection; returning false
			// reports that the menu was not changed.
			return false;
		}
	};

	private static final int text_ac_selected_color = 0x800000FF; // action mode selected list item

	private ArrayList<HashMap<String, Object>> mList;

	public void onBackPressed() {
		if (GD.DEBUG) { Log.d(LOG,"onBackPressed"); }
		
		// go up one directory unless already at root
		if (!currentPath.equals(ROOT)) {
			// parentPath was set by the last getDirImpl run outside root. getDir sees the shorter
			// path as moving up and restores the saved row.
			getDir(parentPath);
		}
	}

    
}
