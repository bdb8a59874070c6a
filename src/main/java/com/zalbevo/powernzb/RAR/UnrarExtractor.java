package com.zalbevo.powernzb.RAR;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NZB.NZBFileCollection;
import com.zalbevo.powernzb.common.ParApi;
import com.zalbevo.powernzb.common.ParStatus;
import com.zalbevo.powernzb.utils.AlphanumComparator;
import com.zalbevo.powernzb.utils.FileJoiner;
import com.zalbevo.powernzb.utils.JoinFilter;
import com.zalbevo.powernzb.utils.ParFilter;
import com.zalbevo.powernzb.utils.RarFilter;
import com.zalbevo.powernzb.utils.SingleMediaScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs PAR repair, then RAR extraction or a file join, for one NZB folder at a time on a single
 * worker thread; the thread re-arms itself for each remaining RAR set in allRarFiles.
 */
public class UnrarExtractor implements UnrarCallbackInterface {
	final String LOG = "UnrarExtractor";
	Context ctx;

	private String rarFileName;

	private volatile Thread runner = null;
	UnrarStatus status = new UnrarStatus();
	/**
	 * Read by the worker thread and by callBack() and written from other threads, so volatile.
	 */
	volatile boolean cancel = false;

	/**
	 * Entries are set to null by checkFile() when they match a name inside the archive, so
	 * deleteRar() never removes a file that extraction may have produced.
	 */
	File[] originalFiles;   // the list of original files so we can delete them
	NZBFileCollection curNzb;

	/**
	 * Lets the anonymous Runnable pass the extractor itself as the native callback target.
	 */
	UnrarExtractor this_ = this;
	ArrayList<String> allRarFiles = new ArrayList<String>();

	boolean isJoin = false;
	
	/**
	 * Filled in asynchronously by the service connection; the worker thread polls it instead of
	 * waiting on a lock.
	 */
	ParApi parApi = null;   // assume there is only one PAR api running at once!!
	boolean parBound = false;


	// connector for the par service
	ServiceConnection parServiceConection = new ServiceConnection() {

		public void onServiceConnected(ComponentName arg0, IBinder binder) {

			if (GD.DEBUG) { Log.i(LOG, "Service bound "); }
			parApi = ParApi.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			if (GD.DEBUG) { Log.i(LOG, "Service Unbound "); }

			parApi = null;
		}

	};

	public UnrarExtractor(Context context) {
		ctx = context;
	}


	// entry point to extract the files
	// Extract the full NZBFileCollection, taking care of all operations required
	// if NZBFileCollection has both par and unrar then perform PAR first, then unrar.
	public void extractNZB(NZBFileCollection nzb) {
		// Resetting the list stops leftover sets from an earlier NZB from being extracted here.
		curNzb = nzb;
		allRarFiles.clear();


		if (GD.DEBUG) {
			Log.d(LOG,  "extractNZB: " + nzb.toString());
		}

		// first get a list of all the rar files
		File f = new File (nzb.getPath());
		File[] files = f.listFiles(new RarFilter());
		// Taken before extraction so the delete pass only sees files that were present beforehand.
		this.originalFiles = f.listFiles();   // get a list of all the files in the list for later delete

		// convert to a simple string array
		ArrayList<String> fileArray = new ArrayList<String>();
		if (files != null) {
			for (File fi: files) {
				fileArray.add(fi.toString());
			}
		}

		// sort it using the Alphanumeric comparator so we have FILE.part01.rar first then part02.rar and then .rar
		Collections.sort(fileArray, new AlphanumComparator());

		// build a list of files to extract in part1, part2, part3 etc order
		// there is no need to have any other processing here as the above sort ensurs the correct order "in general"
		// we want to filter out the File.r01 and any other part stuff and just leave the .rar files here
		String fname;
		// Takes the first name left after sorting as the set's entry volume, then drops every name
		// sharing its base; for example, a.part01.rar, a.part02.rar and b.rar leave a.part01.rar
		// and b.rar.
		while (fileArray.size() > 0){
			String rarname = fileArray.get(0);
			allRarFiles.add(rarname);
			fname = rarname.substring(rarname.lastIndexOf("/")+1, rarname.length());

			// remove all files with the same base name
			Iterator<String> it = fileArray.iterator();
			String next_file;
			while (it.hasNext()) {
				next_file = it.next();   // must be called before you can call it.remove()
				next_file = next_file.substring(next_file.lastIndexOf("/")+1, next_file.length());

				// Computed inside the loop even though fname stays the same for the whole pass.
				String cur_pref = getRarName(fname);
				String next_pref = getRarName(next_file);
				// A name with no dot makes getRarName return null, so such names are dropped
				// rather than kept as a set of their own.
				if (cur_pref == null || next_pref == null) {
					// could be a broken file ending with .rarxyz for instance
					it.remove();
				}
				else if (cur_pref.contentEquals(next_pref)) {
					it.remove();
				}
			}
		}

		if (allRarFiles.size() > 0) {
			// start extracting
			curNzb.setStatus(NZBFileCollection.STATUS_UNRAR);
			String rarfile = allRarFiles.get(0);
			allRarFiles.remove(0);
			this.isJoin = false;
			// Only the first set is started here; the worker thread takes the rest from
			// allRarFiles when it finishes.
			extractFile(rarfile);
		}
		else {
			// no rar files to extract, maybe it's a join instead? Lets look for files that end with .join
			File[] joinfiles = f.listFiles(new JoinFilter());

			if (joinfiles != null && joinfiles.length > 0) {
				// lets check for more than one join we dont know how to handle that
				if (joinfiles.length == 1) {
					this.isJoin = true;
					curNzb.setStatus(NZBFileCollection.STATUS_UNRAR);
					extractFile(joinfiles[0].toString());
				}
				else {
					curNzb.setErrorInfo("Could not determin which file to join");
					curNzb.setStatus(NZBFileCollection.STATUS_ERROR);
				}
			}
			else {
				// perhaps this is a par only situation, lets check
				if (curNzb.getPar() == 1) {
					// par only situation, lets continue with extractFile() which will skip rar extraction
					curNzb.setStatus(NZBFileCollection.STATUS_UNRAR);
					// The empty name tells the worker to run PAR and then skip unrar and join.
					extractFile("");  // empty filename as there is no rar or join file here
				}
				else {				
					// nothing to par, join or extract
					curNzb.setErrorInfo("No RAR files found in directory");
					curNzb.setStatus(NZBFileCollection.STATUS_ERROR);
				}
			}
		}
	}

	/**
	 * Strips the extension and any trailing ".partNN" segment, so "a.part03.rar" gives "a" and
	 * "a.rar" gives "a"; returns null when the name has no dot.
	 */
	private String getRarName(String rar)
	{
		String s;
		try{
			s = rar.substring(0, rar.lastIndexOf("."));
			if (s.lastIndexOf(".") != -1) {
				if (s.substring(s.lastIndexOf(".")+1).startsWith("part")) {
					s = s.substring(0, s.lastIndexOf("."));  // remove the .part01
				}
			}
		}
		catch (Exception e) {
			s = null;
		}
		return s;
	}

	// extract the file if no extraction is running
	public void extractFile(String file) {

		if (GD.DEBUG) {
			Log.d(LOG, "extractFile: " + file);
		}
		// Ignored while a worker is running; the later sets are started from within the worker
		// after it sets runner to null.
		if (runner == null) {
			rarFileName = file;
			startNewFile();
		}
	}


	public boolean isRunning() {
		return runner != null;
	}


	// entry point to start the extraction thread
	public synchronized void startThread() {
		if (runner == null) {
			runner = new Thread(unrarThread);
			runner.start();
		}
	}

	// stop extraction thread
	public synchronized void stopThread() {
		if (runner != null) {
			// we take a local copy then nullify runner
			Thread moribund = runner;
			// The extraction loop keeps going only while the current thread equals runner, so
			// clearing it ends the loop after the current file.
			runner = null;    // set runner to null to flag the thread to leave it's loop
			moribund.interrupt();  // interrupt it in case it's blocked
		}
	}

	// begin extracting a new file
	void startNewFile() {
		cancel = false;
		// Status 1 marks extraction as running, and reset() runs under the same lock as the
		// progress updates made in callBack().
		synchronized (status) {
			status.status = UnrarStatus.PROCESSING;
			status.reset();
		}
		startThread();
	}

	public void cancel() {
		cancel = true;
	}

	private Runnable unrarThread = new Runnable() {
		public void run() {


			if (AppSettings.unrarThreadPriority == 0) {
				if (GD.DEBUG) {
					Log.d(LOG, "Thread Priority MIN");
				}
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			}
			else if (AppSettings.unrarThreadPriority == 2) {
				if (GD.DEBUG) {
					Log.d(LOG, "Thread Priority MAX");
				}
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			}


			// PAR runs first so that repaired volumes are what gets extracted.
			if (curNzb.getPar() == 1) {
				if (GD.DEBUG) { Log.d(LOG, "Performing Par check"); }
				curNzb.setParInfo("Starting Par check");

				// A non-null api here means an earlier run is still bound, so PAR is skipped
				// rather than started twice.
				if (parApi != null) {
					curNzb.setParInfo("Par Error: par API still connected");					
				}
				else {
					File f = new File (curNzb.getPath());
					File[] files = f.listFiles(new ParFilter());

					if (files != null && files.length > 0) {

						// connect to the par2 service

						Intent svc = new Intent("com.zalbevo.powernzb.parlib.ParService");

						if (GD.DEBUG) { Log.d(LOG, "stating PAR service"); }
						svc.putExtra("file", files[0].toString());
						svc.putExtra("batch", true);
						ctx.startService(svc);
						parBound = ctx.getApplicationContext().bindService(svc, parServiceConection, 0);

						// lets give it a few seconds to start running, so we can check it's working
						try {
							// Binding is asynchronous; after a fixed 3 s wait parApi is taken as
							// the answer to whether the service came up.
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						if (parApi != null) {
							// try and get more details about the par process so we can work
							// out how much progress we have made
							File[] allfiles = f.listFiles();
							// A rough progress scale of 1024 per file in the folder; 10 files
							// gives a total of 10240, compared with parStatus.prog * 1024.
							curNzb.setTotalSize(allfiles.length * 1024);  // approx guess at par filesize
							curNzb.setCompleteSize(0);


							if (GD.DEBUG) { Log.d(LOG, "Connected to Par Service"); }
							curNzb.setParInfo("Par: Connected to Par Service");


							try {
								parApi.repair();

								// wait until it's finished
								while (true) {
									if (cancel) {
										if (parApi != null) parApi.cancel();
										break;
									}
									else {
										if (parApi != null) {
											ParStatus parStatus = parApi.getStatus();
											curNzb.setParInfo("Par Progress: " + parStatus.curOperation);
											curNzb.setCompleteSize(parStatus.prog * 1024);

											// State 4 is the point where polling stops; any other
											// state is checked again after 5 s.
											if (parStatus.state == 4) {
												break;
											}
											else {
												if (GD.DEBUG) { Log.d(LOG, "Waiting for par to finish"); }
												try {
													Thread.sleep(5000);
												} catch (InterruptedException e) {
													e.printStackTrace();
													break; // stopThread() asks the worker to stop
												}
											}
										}
										else {
											curNzb.setParInfo("Par Error: Par service dissapeared");
											break;
										}
									}
								}
							} catch (RemoteException e) {
								curNzb.setParInfo("Par Error: Could not communicate with Par service");
							}
						} else {
							curNzb.setParInfo("Par Error: Could not connect to Par service");
						}
					} else {
						curNzb.setParInfo("Par Error: Can not find any par2 files");
					}
				}
			}

			// disconnect service and move onto unrar file if any
			if (parApi != null) {
				try {
					// Runs after every PAR attempt, including a completed one; a RemoteException
					// is taken to mean the service is gone.
					parApi.cancel();
				} catch (RemoteException e) {
					// this error means that the service is not connected
					// so set the api to null and continue as if it has disconnected
					parApi = null;
					e.printStackTrace();
				}
			}
			// release the binding, so the next NZB's PAR check starts a fresh one
			if (parBound) {
				ctx.getApplicationContext().unbindService(parServiceConection);
				parBound = false;
				parApi = null;
			}

			// if rar file is specified - extract it
			if (curNzb.getUnrar() == 1 && !rarFileName.contentEquals("")) {
				if (isJoin) {
					// perform join, notice we dont do threads, so this function blocks
					FileJoiner joiner = new FileJoiner(ctx, rarFileName, false);
					if (joiner.getError() != null) {
						curNzb.setErrorInfo("Joiner: " + joiner.getError());
						curNzb.setStatus(NZBFileCollection.STATUS_ERROR);
						runner = null;
					}
					else {
						// perform the join

						joiner.doJoin();

						if (joiner.getError() != null) {
							curNzb.setErrorInfo("Joiner: " + joiner.getError());
							curNzb.setStatus(NZBFileCollection.STATUS_ERROR);
							runner = null;
						}
						else {
							// join is ok, so we are done successfully

							status.status = UnrarStatus.READY;
							curNzb.setStatus(NZBFileCollection.STATUS_COMPLETE);
							runner = null;
							if (GD.DEBUG) { Log.d(LOG,  "File Joined OK"); }
						}
					}
				}
				else {
					boolean checkError = checkFile();

					if (checkError) {
						synchronized (status) {
							status.status = UnrarStatus.ERROR;
						}
						curNzb.setErrorInfo("Error checking RAR file, possibly corrupt");
						curNzb.setStatus(NZBFileCollection.STATUS_ERROR);
						runner = null;
						if (AppSettings.soundNotification) {
							GD.soundAlarm(ctx);
						}
					}
					else {
						// totalSize is the sum of unpacked sizes that checkFile() collected in its
						// listing pass.
						if (status.totalSize > GD.getSDFreeSpace(ctx)) {
							curNzb.setErrorInfo("Not enough space on SD card");
							curNzb.setStatus(NZBFileCollection.STATUS_ERROR);
							runner = null;
							if (AppSettings.soundNotification) {
								GD.soundAlarm(ctx);
							}
						}
						else {
							Unrar rar = new Unrar();
							RAROpenArchiveData r = new RAROpenArchiveData();

							r.ArcName = rarFileName;
							r.OpenMode = Unrar.RAR_OM_EXTRACT;
							int handle = rar.RAROpenArchive(r);

							int RHCode = 0;
							int retCode=0;
							RARHeaderData rhd = new RARHeaderData();

							// set the callback function for this archive
							rar.RARSetCallback(handle);
							rar.setCallback(this_);

							// Leaves the loop when stopThread() clears runner, when a header read
							// fails, on cancel, or when a file fails to extract.
							while (Thread.currentThread() == runner) {

								RHCode = rar.RARReadHeader(handle, rhd);

								if (RHCode != 0) {
									break; // end of archive or header read error
								}

								synchronized (status) {
									status.newFile(rhd);
								}

								if (cancel == true) {
									break;
								}

								// The output directory is derived from the archive path; dest_name
								// is null, so entries keep their names from the archive.
								retCode = rar.RARProcessFile(handle, Unrar.RAR_EXTRACT, AppSettings.getExtractDirFromFile(r.ArcName), null);

								if (retCode != 0) {
									break;
								}
							}
							
							if (cancel == true) {
								curNzb.setErrorInfo("Extraction canceled");
								status.status = UnrarStatus.ERROR;
								rar.RARCloseArchive(handle);
								curNzb.setStatus(NZBFileCollection.STATUS_ERROR);
								runner = null;
								return;
							}

							// Only ERAR_END_ARCHIVE counts as a clean finish; any other header
							// code is a failure even if every file so far extracted.
							if (RHCode != Unrar.ERAR_END_ARCHIVE) {
								curNzb.setErrorInfo("Error extracting, R = " + RHCode + " P = " + retCode);
								status.status = UnrarStatus.ERROR;
							}
							else { // end of loop, no more files
								if(retCode == 0) {
									status.status = UnrarStatus.READY;

									// delete the rar files, if that's set
									if (allRarFiles.size() == 0) {
										// Deletion waits until the last RAR set in the folder has
										// extracted cleanly.
										deleteRar();
									}
									if (GD.DEBUG) { Log.d(LOG, "File extracted OK"); }
								}
								else {
									curNzb.setErrorInfo("Error extracting, R = " + RHCode + " P = " + retCode);
									status.status = UnrarStatus.ERROR;
								}
							}
							rar.RARCloseArchive(handle);
							
							if (AppSettings.updateMediaLib) {
								// Assumes rarFileName contains File.separator; otherwise
								// lastIndexOf returns -1 and substring throws.
								String extractPath = rarFileName.substring(0, rarFileName.lastIndexOf(File.separator));
								
								new SingleMediaScanner(ctx, true, extractPath);
							}

							if (status.status == UnrarStatus.ERROR) {
								curNzb.setStatus(NZBFileCollection.STATUS_ERROR);
							}
							else {
								curNzb.setStatus(NZBFileCollection.STATUS_COMPLETE);
							}
							// Must be cleared before extractFile() below, because extractFile()
							// does nothing while runner is set.
							runner = null;
							if (AppSettings.soundNotification) {
								GD.soundAlarm(ctx);
							}
							
							// check if there are any more files
							if (allRarFiles.size() > 0) {
								curNzb.setStatus(NZBFileCollection.STATUS_UNRAR);
								String rarfile = allRarFiles.get(0);
								allRarFiles.remove(0);
								extractFile(rarfile);
							}
						}
					}
				}
			}
			else {
				// no unrar file specified, well processed par at least!

				curNzb.setStatus(NZBFileCollection.STATUS_COMPLETE);
				runner = null;
				if (GD.DEBUG) { Log.d(LOG,  "Completed Par/Extract/Join"); }
				if (AppSettings.soundNotification) {
					GD.soundAlarm(ctx);
				}
			}

		}   
	};


	// method: checkFile
	// check to see if the RAR file has any format problems or passwords
	// return true if error is detected
	boolean checkFile() {

		// Lists the archive without extracting, adding up unpacked sizes into status.totalSize and
		// removing archive entry names from the delete list; returns true on any header error.
		boolean error = false;
		Unrar rar = new Unrar();
		RAROpenArchiveData r = new RAROpenArchiveData();

		r.ArcName = this.rarFileName;
		r.OpenMode = Unrar.RAR_OM_LIST;
		int handle = rar.RAROpenArchive(r);

		RARHeaderData rhd = new RARHeaderData();

		while (true) {
			int RHCode = rar.RARReadHeader(handle, rhd);

			if (GD.DEBUG) { Log.i(LOG,  "Rar filename = " + rhd.FileName); }

			if (rhd.FileName != null && rhd.FileName.length() > 0) {
				if (originalFiles != null) {
					for (int n=0; n< originalFiles.length; n++) {
						if (originalFiles[n] != null) {
							// This is a suffix match on the path, so a short entry name can also
							// keep an unrelated file whose name happens to end with it.
							if (originalFiles[n].toString().endsWith(rhd.FileName)) {
								if (GD.DEBUG) { Log.i(LOG,  "Removing from delete list: " + rhd.FileName); }
								originalFiles[n] = null;
							}
						}
					}
				}
			}

			// This is checked after the name scan because a final header read may still have left
			// a usable name in rhd.
			if (RHCode == Unrar.ERAR_END_ARCHIVE) {
				// everything is OK
				rar.RARCloseArchive(handle);

				// update the total file size - this is needed to check for enough free space on the SD card
				curNzb.setTotalSize(status.totalSize);
				return error;
			}
			else if(RHCode != Unrar.ERAR_SUCCESS) {
				// a missing volume, bad data (probably a password) or an unknown format, so abort now
				break;
			}

			synchronized (status) {
				// totalSize is not reset here; startNewFile() clears it through status.reset().
				status.totalSize += rhd.UnpSize;
			}

			// skip to the next file
			rar.RARProcessFile(handle, Unrar.RAR_SKIP, null, null);
		}
		rar.RARCloseArchive(handle);

		error = true;
		return error;
	}


	// delete the rar files from the finished folder
	private void deleteRar()
	{
		// do we need to delete rar files?
		if(curNzb.getDeleterar() == 1) {
			// delete all RAR files as well

			String regex = ".*\\.r[0-9]{2}";   // .r00 .r01 .r02 ... .r99
			Pattern pattern = Pattern.compile(regex);

			if (GD.DEBUG) {
				Log.d(LOG, "deleting rar files, options = " + AppSettings.autoDeleteOptions.toString());
			}

			// delete the files here
			if (this.originalFiles != null) {
				for (int n=0; n< originalFiles.length; n++) {
					if (originalFiles[n] != null) {
						boolean delete_file = false;

						// Matches ".rar" and ".rNN" exactly as written; the .par2 test below
						// lowercases the name first.
						if (AppSettings.autoDeleteOptions == AppSettings.AutoDeleteOptions.RAR || AppSettings.autoDeleteOptions == AppSettings.AutoDeleteOptions.RARPAR) {
							Matcher matcher = pattern.matcher(originalFiles[n].toString());

							if (originalFiles[n].toString().endsWith(".rar")) {
								delete_file = true;
							}
							else if (matcher.matches()) {
								delete_file = true;
							}
						}

						if (AppSettings.autoDeleteOptions == AppSettings.AutoDeleteOptions.RARPAR) {
							String lowercase = originalFiles[n].toString().toLowerCase();
							if (GD.DEBUG) { Log.d(LOG,  "Deleting par2 files: " + lowercase); }

							if (lowercase.endsWith(".par2")) {
								delete_file = true;
							}
						}

						if (AppSettings.autoDeleteOptions == AppSettings.AutoDeleteOptions.ALL) {
							if (GD.DEBUG) { Log.d(LOG,  "Deleting all files"); }
							delete_file = true;
						}

						if (GD.DEBUG) { Log.d(LOG,  "delete_file = " + delete_file + " file =" + originalFiles[n].toString()); }

						if (delete_file) {
							originalFiles[n].delete();
						}
					}
				}
			}
		}
	}

	public int callBack(int msg, long UserData, long P1, long P2) {
		if (!cancel) {
			if (GD.DEBUG) { Log.d(LOG, "callBack"); }

			if (msg == Unrar.UCM_CHANGEVOLUME) {
				// Returning -1 when P2 is RAR_VOL_ASK stops the native side instead of waiting on a
				// missing volume.
				return P2 != Unrar.RAR_VOL_ASK ? 1:-1;
			}
			else if (msg == Unrar.UCM_PROCESSDATA) {
				synchronized (status) {
					// P2 is the size of the chunk just processed; it is added to both the per-file
					// and the overall totals.
					status.fileExtractedSoFar += P2;
					status.extractedSoFar += P2;
				}
				curNzb.setCompleteSize(status.extractedSoFar);
				return 1;
			}
			else if (msg == Unrar.UCM_NEEDPASSWORD) {
				// Passwords are not supported, so an encrypted archive is aborted.
				return -1;
			}
			else {
				return 1;
			}
		}
		// After cancel() every event returns -1, telling the native side to stop.
		return -1;
	} 


}
