/*
 * Runs a foreground Android service that downloads queued file parts through a pool of
 * DownloadThread workers, tracks NZB collections, and hands finished collections to an
 * UnrarExtractor. One dispatcher thread (runner) waits on processingQueue for work, then checks
 * the network type and the paused flag. It waits on threadsRead until a worker is idle, picks the
 * next part still to fetch, and gives it to the first ready worker, which reports back through
 * threadCallback and downloadSizeCallback. A one-second timer broadcasts speed, message and
 * remaining bytes, refreshes the notification, starts extraction and stops the service after a
 * long idle spell while unbound. Clients use the bound NNTPDownloadApi stub, whose queue edits
 * lock the same monitors the dispatcher uses.
 */
package com.zalbevo.powernzb.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.DownloadThreadCallbackInterface;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NNTP.DownloadThread;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.NNTPDownloadListener;
import com.zalbevo.powernzb.NZB.NZBFileCollection;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.QueuedFilePart;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.RAR.UnrarExtractor;
import com.zalbevo.powernzb.ServiceQueueActionList;
import com.zalbevo.powernzb.utils.AverageCalc;
import com.zalbevo.powernzb.utils.SingleMediaScanner;
import com.zalbevo.powernzb.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

public class NNTPDownloadService extends Service implements DownloadThreadCallbackInterface  {
    final String LOG="NNTPDownloadService";


	// Queues 
	Vector<NZBFileCollection> NZBQueue = null;
	/**
	 * Files still being downloaded, in download order; its monitor is also what the dispatcher
	 * waits on when the queue is empty, so every add must notify it.
	 */
	Vector<QueuedFile> processingQueue = null;
	/**
	 * Files the dispatcher has finished; saved to disk trimmed to the newest 200 entries.
	 */
	Vector<QueuedFile> completedQueue = null;
    /**
     * Files kept outside the download order; procQueueAction action 6 moves one into
     * processingQueue. Saved with the same 200-entry cap.
     */
    Vector<QueuedFile> scratchQueue = null;
    
    // Threads
	int nbrThreads = 4;
	/**
	 * Filled once by createDownloadThreads with nbrThreads workers, and set to null by the
	 * dispatcher as it exits, which is why later users check for null.
	 */
	List<DownloadThread> downloadThreads = new ArrayList <DownloadThread>();
	
	// listener stuff
	private NNTPDownloadListener listener = null;
	/**
	 * Guards listener, which binder threads replace through addListener/removeListener and the
	 * timer task reads.
	 */
	Object listener_lock = new Object();
	
	// message to UI
	String serviceMessage;
	/**
	 * Guards serviceMessage, written by the dispatcher and by pause/resume and read by the timer
	 * broadcast and getMessage.
	 */
	Object messageLock = new Object();
	
	// misc 
	AtomicBoolean paused = new AtomicBoolean(false);
	AverageCalc averageCalc = new AverageCalc();
	/**
	 * Counts timer ticks with nothing in processingQueue; downloading, extraction, queued NZBs
	 * (unless auto shutdown is on) or being bound reset it, and past 40 while unbound the service
	 * stops itself.
	 */
	int idleCount = 0;
	/**
	 * Stays null when no WifiManager is available; lockWifi and unlockWifi check for that.
	 */
	WifiManager.WifiLock wifiLock;


	/**
	 * Set by onBind and onRebind, cleared by onUnbind; the timer only counts towards idle shutdown
	 * while it is false.
	 */
	boolean bound = false;
	/**
	 * Set through the API; the next onUnbind then calls stopSelf.
	 */
	boolean killMe = false;
	/**
	 * Set by updateStatusQueues and cleared by the timer after it calls notifyQueuesChanged, so
	 * many changes within one second cause a single listener call.
	 */
	boolean doQueueUpdate = false;
	/**
	 * Per-worker speed limit passed along with each part; recomputed every tick by the timer, 0
	 * when throttling is off.
	 */
	int threadThrottleSpeed = 0;

	Context ctx;
	
	/**
	 * One intent reused for every UI broadcast: the timer overwrites its extras each tick and the
	 * dispatcher adds "finish" when it exits.
	 */
	Intent broadcastIntent;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	Notification notification,notificationAlive;
	NotificationManager notificationManager;
    PendingIntent contentIntent;
	UnrarExtractor unrarExtractor; // for extracting archives 
	
	Timer timer1Second;		// update the notification bar
	
    @Override
    public void onCreate() {
    	if (GD.DEBUG) Log.d(LOG,"onCreate");
    	ctx = this.getApplicationContext();
    	broadcastIntent = new Intent(BROADCAST_ACTION);
     	powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
     	// Not reference counted, so the repeated acquire calls from lockWifi are undone by a
     	// single release.
     	wakeLock= powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "NZB wake lock");
 		wakeLock.setReferenceCounted(false);
 		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
 		if (wifiManager != null) {
 			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NZB wifi lock");
 			wifiLock.setReferenceCounted(false);
 		}

     	notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
     	notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download; 
		notification.tickerText = "PowerNZB downloading...";
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Ongoing and not clearable by the user, and alerting only once so the per-second updates
        // do not alert again.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

    	Intent notificationIntent = new Intent(this, PowerNzbActivity.class);
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,0);
    	
        // Run in the foreground with a second notification, so the download one can change its text on its own
        notificationAlive = new Notification();
        notificationAlive.icon = R.drawable.ic_launcher;
        notificationAlive.flags |= Notification.FLAG_NO_CLEAR;
    	Intent i = new Intent(this, PowerNzbActivity.class);
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     	PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		notificationAlive.setLatestEventInfo(this, "Power NZB Service is Alive", "Touch to open Power NZB", pi);
        // Foreground id 123 is kept apart from id 1, which the timer posts and cancels for the
        // progress text, so cancelling progress does not drop the foreground state.
        startForeground(123, notificationAlive);

     	// The queues must exist before the dispatcher and timer start, because both lock
     	// processingQueue and the Vectors.
     	loadQueues();

     	AppSettings.reloadSettings(getApplicationContext());
    	SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(ctx);
     	String threads = prefs.getString("number_threads", "4");
   	    if (GD.DEBUG) Log.d(LOG,"Number threads =  "+threads);
     	// The preference is stored as a string; a non-numeric value makes parseInt throw here. The
     	// value sizes the worker pool and is also the idle count the dispatcher compares
     	// threadsRead against.
     	nbrThreads = Integer.parseInt(threads);
     	
     	// create download threads 
     	createDownloadThreads();
     	
     	// Start the data fetching
     	startThread();
    	
     	// update timer, for updating the info bar
     	timer1Second = new Timer();
     	// First tick after 100 ms, then every 1000 ms until stopThread cancels the timer.
     	timer1Second.schedule(new UpdateTimeTask(), 100, 1000);
     	
     	idleCount = 0; 
    }
    
    // Hold the wifi and wake locks while downloading
    private void lockWifi() {
		// Called from both the dispatcher and the timer; because neither lock is counted, extra
		// acquires need no matching releases.
		if (wifiLock != null) wifiLock.acquire();
		if (wakeLock != null) wakeLock.acquire();
    }
    
    private void unlockWifi() {
    	// The isHeld checks let callers release without tracking whether the locks were taken.
    	if (wifiLock != null) if (wifiLock.isHeld()) wifiLock.release();
    	if (wakeLock != null) if (wakeLock.isHeld()) wakeLock.release();    	
    }
  

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (GD.DEBUG) Log.d(LOG,"onStartCommand");
        // Asks the system to recreate the service if it is killed; onCreate then restores only the
        // completed and scratch queues until a client calls loadOldQueue.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
    	if (GD.DEBUG) Log.d(LOG,"onBind");
        // Only an intent whose action is this class's name gets the API binder; any other bind
        // request gets null.
        if (NNTPDownloadService.class.getName().equals(intent.getAction())) {
            if (GD.DEBUG) Log.d(LOG, "Bound by intent " + intent);
            bound = true;
            return apiEndpoint;
        } else {
        	if (GD.DEBUG) Log.d(LOG, "NOT BOUND BY "+intent);
            return null;
        }
    }
    
    @Override
    public void onRebind(Intent intent) {
        if (GD.DEBUG) Log.d(LOG, "onRebind" );
        // Reached on later binds because onUnbind returns true.
        bound = true;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	if (GD.DEBUG) Log.d(LOG, "onUnbind!!!" );
    	bound = false;
    	// A kill request waits until the client unbinds, and then the service stops itself.
    	if (killMe) {
    		stopSelf();
    	}
        return true;
    }
    
    /**
     * Returns a file and each of its parts to the not-started state so the dispatcher fetches
     * every part again; used when a saved partial file cannot be resumed.
     */
    private void resetQueueFile(QueuedFile qf) {
    	qf.completedSize_ = 0;
    	qf.nbrMissingParts_ = 0;
    	qf.status_ = 0;
    	qf.fileName_ = null;
    	// reset parts 
    	for (int n=0; n < qf.getParts().length; n++) {
    		QueuedFilePart qfp = qf.getParts()[n];
    		qfp.status.processing = 0;
    		qfp.status.complete = 0; 
    		qfp.status.incompletes = 0;
    	}
    }
    
    
    
    // Try pause the download, but we need to wait for the recvd parts to be saved first
    private void pauseDownload() {
		// Only the first call acts; the dispatcher sees the flag at its pause step and waits on
		// paused until resume clears it.
		if (!paused.get()) {
			synchronized(messageLock) {
        		serviceMessage = "Pausing...";
        	}
			synchronized (paused) {
				paused.set(true);
			}
			// wake up the main thread if it's waiting so it can sort this out
			synchronized (processingQueue) {
				// An idle dispatcher waiting on an empty queue is woken so it reaches the pause
				// step and shows the paused message.
				processingQueue.notifyAll();
			}
		}
    }
    
    /**
     * Moves each downloading NZB with no files left either to STATUS_UNRAR_QUEUED, when unrar or
     * par is requested, for the timer to hand to the extractor, or straight to STATUS_COMPLETE
     * with the optional sound. Runs after a file completes and after deletes, clears and reloads;
     * it locks only NZBQueue.
     */
    private void processNZBQueue() {
    	// Process NZB queue and mark as ready for extraction if able
    	synchronized (NZBQueue) {
			for (NZBFileCollection nzb : NZBQueue) {
				if (nzb.getStatus() == NZBFileCollection.STATUS_DOWNLOADING) {
					// no more files in dl queue for this NZB, mark as ready to be extracted
					// but only if we actually want to extract
    				if (nzb.getNbrFilesLeft() == 0) {
    					if (nzb.getUnrar() == 1 || nzb.getPar() == 1) {		
    						nzb.setStatus(NZBFileCollection.STATUS_UNRAR_QUEUED);
    					} else {
    						// no processing, set to complete and we're done
        					if (AppSettings.soundNotification) {
        						GD.soundAlarm(ctx);
        					}
    						nzb.setStatus(NZBFileCollection.STATUS_COMPLETE);
    					}
    				}
    			}
			}	
			
    	}
    }

	/**
	 * Only sets a flag; the listener is called on the next timer tick, which spreads bursts of
	 * queue changes out to one call per second.
	 */
	void updateStatusQueues() {
		// queue changed, signal listener
		doQueueUpdate = true;
	}
  

	

	/**
	 * Bytes still to fetch: the sum of totalSize_ minus completedSize_ over the processing queue.
	 * For example, a 100 MB file with 40 MB done plus an untouched 50 MB file gives 110 MB.
	 */
	private long getTotalProcQueueSize() {
    	long size = 0;
		synchronized (processingQueue) {
			for (QueuedFile f : processingQueue) {
				size += (f.totalSize_ - f.completedSize_);
			}
		}
		return size;
	}

    

    /**
     * Reads one serialized Vector from the cache directory. A missing or unreadable file or an
     * unknown class gives an empty Vector, typed for the NZB queue or for files by the file name,
     * instead of null, so callers can loop over the result directly.
     */
    private Vector<?> loadQueueFromDisk(String filename) {
    	File cacheDir = AppSettings.getCacheDirFile(ctx);
    	Vector<?> v = null;
    	FileInputStream fis = null;
    	try {
    		fis = new FileInputStream(new File(cacheDir, filename));
    		// Closing the object stream also closes fis; closeQuietly in finally covers the
    		// failure paths.
    		ObjectInputStream in = new ObjectInputStream(fis);
    		v = (Vector<?>)in.readObject();
    		if (GD.DEBUG) Log.d(LOG,"loadQueueFromDisk: Queue loaded OK");
    		in.close();
    	} catch(IOException ex) {
    		if (GD.DEBUG)  Log.d(LOG,"loadQueueFromDisk: Queue load FAILED: "+ex.toString());
    		if (filename.contentEquals(NZBQUEUE_FILENAME)) {
    			v = new Vector<NZBFileCollection>();
    		} else {
    			v = new Vector<QueuedFile>();
    		}
    	} catch(ClassNotFoundException ex) {
    		if (GD.DEBUG) Log.d(LOG,"loadQueueFromDisk: Queue load FAILED: "+ex.toString());
    		if (filename.contentEquals(NZBQUEUE_FILENAME)) {

    			v = new Vector<NZBFileCollection>();
    		} else {
    			v = new Vector<QueuedFile>();
    		}
    	} finally {
    		IOUtils.closeQuietly(fis);
    	}
    	return v;
    }
    /**
     * With max above 0 the oldest entries at the front are dropped from the live Vector first, so
     * 230 entries with max 200 lose the first 30; max 0 keeps everything. Write errors are
     * ignored.
     */
    private void saveQueueToDisk(Vector<?> qu, String name, int max) {
    	File cacheDir = AppSettings.getCacheDirFile(ctx);
		// check cache dir exists !
    	if (cacheDir.exists() == false) {
    		cacheDir.mkdirs();
    	}
    	if (max > 0) {
    		while (qu.size() > max)
    		{
    			qu.remove(0);
    		}
    	}
    	FileOutputStream fos = null;
    	try {
    		fos = new FileOutputStream(new File(cacheDir,name)); 
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		out.writeObject(qu);
    		out.close();
    	} catch(IOException ex) {
    		
    	} finally {
    		IOUtils.closeQuietly(fos);
    	}
    }

    /**
     * Processing and NZB queues start empty here; their saved copies are only restored when a
     * client calls loadOldQueue.
     */
    private void loadQueues() {
    	if (GD.DEBUG) Log.d(LOG,"loadQueues");
		// load done / scratch queue regardless
		completedQueue = (Vector<QueuedFile>)loadQueueFromDisk(COMPLETEDQUEUE_FILENAME);
		scratchQueue = (Vector<QueuedFile>)loadQueueFromDisk(SCRATCHQUEUE_FILENAME);
		
		processingQueue = new Vector<QueuedFile>();
		NZBQueue = new Vector<NZBFileCollection>();
    }
    
    /**
     * Writes completed and scratch queues every time; the processing and NZB queues are written
     * only when they have entries, otherwise their files are deleted so getLoadOldQueue reports
     * nothing to restore.
     */
    private void saveQueues() {
    	saveQueueToDisk(completedQueue, COMPLETEDQUEUE_FILENAME,200);
    	saveQueueToDisk(scratchQueue, SCRATCHQUEUE_FILENAME,200);
		// When partial files are not kept, both live queues are emptied, which sends them to the
		// delete branches below.
		if (AppSettings.saveParitalfiles == false) {
			processingQueue.clear();
			NZBQueue.clear();
		}
		
		if (processingQueue.size() > 0) {
			saveQueueToDisk(processingQueue,PROCQUEUE_FILENAME,0);
		} else {
			if (GD.DEBUG) Log.d(LOG,"DL queue empty, deleting");
		   	File cacheDir = AppSettings.getCacheDirFile(ctx);
			File f = new File(cacheDir,PROCQUEUE_FILENAME);
			f.delete();
		}
		
		// Remove finished NZBs, reset the ones being processed and save the remains
		Iterator<NZBFileCollection> it = NZBQueue.iterator();
		while (it.hasNext()) {
			NZBFileCollection nzb = it.next();
			if (nzb.getStatus() == NZBFileCollection.STATUS_COMPLETE) {
				it.remove(); // remove NZB from list
			} else if (nzb.getStatus() == NZBFileCollection.STATUS_ERROR
					|| nzb.getStatus() == NZBFileCollection.STATUS_UNRAR || nzb.getStatus() == NZBFileCollection.STATUS_UNRAR_QUEUED) {
				nzb.setStatus(NZBFileCollection.STATUS_DOWNLOADING);
				nzb.setParInfo(null);
				nzb.setErrorInfo(null);
			}
		}
		
		if (NZBQueue.size() > 0) {
			saveQueueToDisk(NZBQueue,NZBQUEUE_FILENAME,0);
		} else {
			if (GD.DEBUG) Log.d(LOG,"NZB queue empty, deleting");
		   	File cacheDir = AppSettings.getCacheDirFile(ctx);
			File f = new File(cacheDir,NZBQUEUE_FILENAME);
			f.delete();
		}
    }

    
    
	/**
	 * Dispatcher loop. It runs only while runner is this thread; stopThread clears runner and
	 * interrupts it, each wait or sleep breaks out on interruption, and the runner null checks
	 * between stages end the loop as soon as possible.
	 */
	private Runnable downloadDataThread = new Runnable()  {
		public void run() {
			QueuedFile qf = null;
			// Never reassigned, so the part search below runs on every pass; the flag is also
			// handed on in each work item.
			boolean sequential = true;
			
			int next_seg,t;
			// Process threads and queues
			while (Thread.currentThread() == runner) {
				// Flags a UI refresh on every pass, so the listener hears of changes within a tick
				// while the dispatcher is busy.
				updateStatusQueues();
				if (runner == null) {
					break;
				}

				// With nothing queued, locks are dropped and the thread waits; addDownloadItem,
				// scratch moves, NZB reorders and deletes, loadOldQueue and pauseDownload notify
				// this monitor.
				synchronized (processingQueue) {
					// check if we have anything to download then wait
					if (processingQueue.size() == 0) {
						// no queue, enter wait state
						// this is woken up when a new item is queued
						unlockWifi();
						synchronized(messageLock) {
		            		serviceMessage = "Ready";
		            	}
						try {
							// wait releases the processingQueue monitor, so binder calls can add
							// items meanwhile.
							processingQueue.wait();
						} catch (InterruptedException ie) {
							break;	
						}
						lockWifi();
					}
				}
				
				if (runner == null) {
					break;
				}
				
				// Check for internet connections
				int connectionType = GD.getConnectionType(NNTPDownloadService.this.getApplicationContext());
				
				// With mobile data allowed any connection will do; otherwise only wifi. Both loops
				// poll every 2 seconds and give up on pause or stop so the steps below handle
				// those.
				if (AppSettings.useMobileData) {
					while (connectionType == -1) {
						if (paused.get() || runner == null) {
							break;
						}
						synchronized(messageLock) {
		            		serviceMessage = "Waiting for network";
		            	}

						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							break;
						}
						connectionType = GD.getConnectionType(NNTPDownloadService.this.getApplicationContext());
					}
				} else {
					// only use wifi
					while (connectionType != ConnectivityManager.TYPE_WIFI) {
						if (paused.get() || runner == null) {
							break;
						}
						synchronized(messageLock) {
		            		serviceMessage = "Waiting for wifi";
		            	}

						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							break;
						}
						connectionType = GD.getConnectionType(NNTPDownloadService.this.getApplicationContext());
						if (GD.DEBUG) Log.d(LOG,"wifi connection: "+connectionType);
					}				
					
				}
				if (runner == null) {
					break;
				}
				// While paused, locks are dropped and the thread waits on paused until resume
				// clears the flag and notifies it; locks are taken again afterwards.
				synchronized (paused) {
					while (paused.get()) {
						if (runner == null) { break; }
						// pause unlock wifi lock)
						unlockWifi();
						try {
							synchronized(messageLock) {
			            		serviceMessage = "-- Paused --";
			            	}
    					    paused.wait();
						} catch (InterruptedException e) {
							break;
						}
						lockWifi();
						
					}
				}
							
				synchronized(messageLock) {
            		serviceMessage = "Downloading..";
            	}
					
				if (runner == null) {
					break;
				}
				
				// wait for 1 thread to be ready. This should normally be imediate once we have a process queued
				synchronized(threadsRead) {
					t = threadsRead.get();
				    if (t<=0) {
				    	try {
				    		synchronized(messageLock) {
			            		serviceMessage = "Downloading...";
			            	}
				    		threadsRead.wait();
				    	} catch (InterruptedException ie) {
				    		break;
				    	}
				    }
				}

				if (runner == null) {
					break;
				}

				// Stays -1 when no part is chosen this pass.
				next_seg = -1;
				synchronized(processingQueue) {
					// Walks files in queue order. For each file the first part not yet complete is
					// chosen, but a part in flight ends the search in that file, so the scan moves
					// on to the next file; for example parts complete, processing, pending are
					// skipped, while complete, complete, pending picks part 2.
					if (sequential) {
						Iterator<QueuedFile> it = processingQueue.iterator();
						while (it.hasNext()) {
							qf = it.next();
							synchronized (qf) {
								// status_ 2 marks a finished file: it is optionally media-scanned,
								// moved to completedQueue and counted off its NZB with its size
								// added, then removed through the iterator so the scan can go on.
								if (qf.status_ == 2) {
									if (GD.DEBUG) Log.d(LOG,"File complete: "+qf.fileName_);
									if (AppSettings.updateMediaLib) new SingleMediaScanner(ctx,false, qf.filePath_+"/"+qf.fileName_);
									synchronized(completedQueue) {
										completedQueue.add(qf);
									}
									synchronized (NZBQueue) {
										for (NZBFileCollection nzb : NZBQueue) {
											if (qf.NZBID_ == nzb.getId()) {										
												// The guard keeps the NZB's count of files left from
												// going below zero.
												if (nzb.getNbrFilesLeft() > 0) {
													nzb.setNbrFilesLeft(nzb.getNbrFilesLeft() - 1);
													nzb.setCompleteSize(nzb.getCompleteSize() + qf.totalSize_);
												}
											}
										}
									}
							    	processNZBQueue();
									// remove from processing queue
									it.remove(); 
									updateStatusQueues();
								} else {
									// Stays true when every part is neither in flight nor waiting
									// to be fetched, or the file has no parts; such a file is
									// dropped and counted off its NZB without adding its size.
									boolean failed = true;
									for (int n=0; n < qf.getParts().length; n++) {
										QueuedFilePart qfp = qf.getParts()[n];
										if (qfp.status.processing == 1) {
											failed = false;
											break;
										} else if (qfp.status.complete == 0) {
											next_seg = n;
											failed = false;
											break;
										}	
									}
									if (failed == true) {
										if (GD.DEBUG) Log.d(LOG,"FILE FAILED, Removing!");
										// nothing left to fetch for this file, remove it
										// and decrement from collection
										synchronized (NZBQueue) {
											for (NZBFileCollection nzb : NZBQueue) {
												if (qf.NZBID_ == nzb.getId()) {										
													if (nzb.getNbrFilesLeft() > 0)
														nzb.setNbrFilesLeft(nzb.getNbrFilesLeft() - 1);
												}
											}
										}
										
										it.remove();
									} else if (next_seg != -1) {
										break;
									}
								}
							}
						}
					}
				}
				if (runner == null) {
					break;
				}
				
				// No part to send: if some workers are busy, wait for one to finish, since that
				// can free a file for the next scan; when every worker is idle the loop starts
				// over at once.
				if (next_seg == -1) {
					// nothing to fetch right now, wait for a download thread to finish
					if (processingQueue.size() > 0) {
						if (GD.DEBUG) Log.d(LOG,"SLEEPING");
						synchronized(threadsRead) {
							if (GD.DEBUG) Log.d(LOG,"threadsRead "+threadsRead.toString()+ " processingQueue = "+processingQueue.size());
							t = threadsRead.get();
							if (t < nbrThreads)
							{
								try {
									synchronized(messageLock) {
										serviceMessage = "Downloading....";
									}
									threadsRead.wait();
								} catch (InterruptedException ie) {
									break;
								}
							}
						}
					}
					continue;
				}
				
				// send package to the first ready thread
		 		if (downloadThreads != null) {
					// Gives the part to the first worker reporting ready and counts one idle
					// worker as used; the labelled break stops after a single handoff. If no
					// worker is ready, nothing is sent and the same part is found again next pass.
					n:for (int n=0; n<downloadThreads.size(); n++) {
				 		if (downloadThreads.get(n).ready()) {
							DownloadThread.DownloadThreadItem item = new DownloadThread.DownloadThreadItem(qf,next_seg,sequential);
							downloadThreads.get(n).downloadPart(item,threadThrottleSpeed);
							synchronized(threadsRead) {
								threadsRead.decrementAndGet();
								break n;
							}
						}
					}
				}
			}
			if (GD.DEBUG) Log.d(LOG,"Service Thread exiting");

			// stop all download threads that might be still running
			for (DownloadThread th : downloadThreads) {
				if (th != null) {
					th.stopThread();
				}
			}

			// give threads a few seconds to come back and tell us they're finished 
			if (AppSettings.saveParitalfiles == false) {
				if (GD.DEBUG) Log.d(LOG,"DONT SAVE PARTIAL QUEUES");
			} else {
				int count = 0;
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (GD.DEBUG) Log.d(LOG,"Sync threadRead");
					synchronized(threadsRead) {
						int n = threadsRead.get();
						if (GD.DEBUG) Log.d(LOG,"...waiting for threads to finish, got "+n);
						if (n == nbrThreads) {
							break;
						}							
					} 
					count ++;
					// Polls once a second and gives up after 60 polls even if threadsRead has not
					// reached nbrThreads.
					if (count > 60) {
						Log.e(LOG,"Waited 60 seconds, but not all threads returned");
						break;
					}
				}
			}
			
			
			if (GD.DEBUG) Log.d(LOG,"Saving up queues");
			
			// close files so they get flushed
			Iterator<QueuedFile> it = processingQueue.iterator();
			while (it.hasNext()) {
				QueuedFile f = it.next();
				synchronized (f.fileLock_) {
					// close file
					if (f.file_ != null) {
						try {
							f.file_.close();
						} catch (IOException e) {
						}
					}
				}
			}
			
			// Cleared before saving; the dispatch step and reloadSettings check for null.
			downloadThreads = null;
			saveQueues();
			
			// make sure the download notification gets removed
			notificationManager.cancel(1);
			
			if (GD.DEBUG) Log.d(LOG,"Sending finish broadcast");
			broadcastIntent.putExtra("finish", true);
			sendMyBroadcast(broadcastIntent);
		}
	};
	 
	
	
	/**
	 * Synchronized so that two calls cannot start two dispatchers; does nothing while one is
	 * running.
	 */
	public synchronized void startThread() {
		if (runner == null) {
			runner = new Thread(downloadDataThread);
			runner.start();
		}
	}

	/**
	 * Cancels the timer and any extraction, then clears runner before interrupting it, so the
	 * loop's identity check fails and any wait or sleep ends with an exception that breaks the
	 * loop.
	 */
	public synchronized void stopThread() {
		timer1Second.cancel();
		if (unrarExtractor != null) unrarExtractor.cancel();
		if (runner != null) {
			Thread moribund = runner;
			runner = null;
			moribund.interrupt();
		}
		
	}
	 

    @Override
    public void onDestroy() {
        super.onDestroy();
    	if (GD.DEBUG) Log.d(LOG,"onDestroy");
        // Queue saving happens on the dispatcher thread as it exits, not here.
        stopThread();
    }
    
    /**
     * Wakes any thread waiting on the downloadDataThread object's monitor while a dispatcher
     * exists.
     */
    public synchronized void resumeThread() {
    	if (runner != null) {
    		synchronized(downloadDataThread) {
    			if (GD.DEBUG) Log.d(LOG,"resuming thread");
    			downloadDataThread.notifyAll();
    		}
		}
    }
    
    /**
     * One worker per configured thread, given its index, the current server settings and this
     * service as callback, started at once.
     */
    void createDownloadThreads() {
    	for (int n=0; n<nbrThreads; n++) {
 		    DownloadThread t = new DownloadThread(n,AppSettings.server,this);
 		    t.start();
 		    downloadThreads.add(t);
    	}  
    }
    
       
    // Read Download thread callback, runs in download thread context
    AtomicInteger threadsRead = new AtomicInteger(0);
    @Override
	public synchronized void threadCallback(Thread thread) {
	    synchronized(threadsRead) {
		   threadsRead.incrementAndGet();
		   threadsRead.notifyAll();
	    }
	}

	long ammountDownloaded = 0;
    @Override
	public synchronized void downloadSizeCallback(int size) {
		ammountDownloaded += size;
	}

	/**
	 * Counts ticks between extraction and free-space checks; the check runs when it passes 5, so
	 * on every 6th tick, about every 6 seconds.
	 */
	int rarCounter = 0;
    
    // fire broadcast 
    void sendMyBroadcast(Intent i) {
    		this.sendBroadcast(i);
    }
    
    
    // Display / notification updater
    class UpdateTimeTask extends TimerTask {
        /**
         * Per-second tick: pushes queue changes to the listener, broadcasts status, updates
         * throttle and notification, runs the periodic extraction and space check, and decides on
         * idle shutdown.
         */
        public void run() {
        	
        // Do queue update (notify UI)
           if (doQueueUpdate) {
	        	synchronized (listener_lock) {
	        		if (listener != null) {
	        			try {
							listener.notifyQueuesChanged();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
	        		}
	        	}
	        	doQueueUpdate = false;
	        }
        	
        // Update speed and ammount left
		   float speed = averageCalc.newValue(ammountDownloaded);
		   broadcastIntent.putExtra("dl_speed", speed);
           synchronized(messageLock) {
        	   broadcastIntent.putExtra("message", serviceMessage);
           }
		   long sizeleft = getTotalProcQueueSize();
		   broadcastIntent.putExtra("total_proc_size", sizeleft);
         // send/sync broadcast msg to UI
         sendMyBroadcast(broadcastIntent);
         
		   if (processingQueue != null && processingQueue.size() > 0) {
		       if (AppSettings.throttle) {
		    	   // The limit is shared among the workers that can be busy, at most one per
		    	   // queued file; a 1000 limit with 4 threads and 2 files gives 500 each, and with
		    	   // 8 files 250 each.
		    	   threadThrottleSpeed = AppSettings.throttleSpeed / Math.min(nbrThreads,processingQueue.size()); 
		       } else {
		    	   threadThrottleSpeed = 0;
		       }
		       


		       // Update the notification bar text
		       if (AppSettings.disableDLNotify == false) {
		        notification.when = System.currentTimeMillis();
		           
		    		String eta_text;
		    		// show ETA on second line, split on :
		    		if ((long)speed == 0) {
		    			// paused or too slow to estimate
		    			eta_text = "NA";
		    		} else {
		    			// ETA in seconds is the bytes left divided by the bytes/sec speed; for
		    			// example 7,200,000 left at 1000/sec gives 7200, shown as 2:00:00. The
		    			// hour field does not wrap.
		    			long eta = sizeleft / (long)speed;
		    	    	eta_text = String.format("%d:%02d:%02d", eta/3600, eta/60 % 60, eta % 60);
		    		}
		    		String txt = GD.humanReadableByteCount((long)speed,true)+"/sec ("+GD.humanReadableByteCount(sizeleft,true)+") ETA:"+ eta_text;
		            notification.setLatestEventInfo(ctx, "PowerNZB downloading",txt, contentIntent);
		            notificationManager.notify(1, notification);
		    	}
                // Any queued download counts as activity.
                idleCount = 0;
           } else {
        	   // turn off notification
        	   notificationManager.cancel(1);
        	   // Nothing queued: progress notification removed and one idle tick counted.
        	   idleCount ++;
           }
           
          
           // ###########  check for things we might want to extract
			rarCounter ++;
			
		   if (rarCounter > 5) {
				updateStatusQueues();
				// Only start unrar if one isn't already running. 
				if (unrarExtractor == null) {
					unrarExtractor = new UnrarExtractor(ctx);
				}
				
				if (unrarExtractor.isRunning() == false) {
					// allow wifi to turn off here, unless files are downloading
					if (processingQueue.size() == 0 || paused.get()) unlockWifi();
					synchronized (NZBQueue) {
						for (NZBFileCollection nzb : NZBQueue) {
							// Only the first queued NZB is started per check; the next one waits
							// for a later check after this extraction ends.
							if (nzb.getStatus() == NZBFileCollection.STATUS_UNRAR_QUEUED) {
								unrarExtractor.extractNZB(nzb);
								idleCount = 0; 
								break;
							}
						}
						
						// keep the service alive while NZBs are queued, unless auto shutdown is on
						if (AppSettings.autoShutdown == false) {
							if (NZBQueue.size() > 0) {
								idleCount = 0;
							}

						}
					}
				} else {
					// archive extractor is running, lock wifi so we don't lose connections
					lockWifi();
					idleCount = 0;
				}
				
				// Lock and check if sd full
				if (processingQueue != null && processingQueue.size() > 0) {
					// Below five times the minimum free space the download is paused; it resumes
					// only when a client calls resume.
					if (GD.getSDFreeSpace(ctx) < GD.SD_MIN_SPACE*5L) {
						pauseDownload();
					}
				}
				rarCounter = 0;
			}

			// ##### Stop service if we will
			if (bound == false) {
				// timeout here
				if (idleCount > 40) {
					// stop the service
					 if (GD.DEBUG) Log.d(LOG,"idle count, stopping service");
					 // stopSelf leads to onDestroy and stopThread, which ends the dispatcher and
					 // saves the queues.
					 stopSelf();
				}
			} else {
				// reset idle count if bound
				idleCount = 0;
			}

        }
    }

	// service interface stuff
	
	public static final String BROADCAST_ACTION = "com.zalbevo.powernzb.Service.NNTPDownloadService.displayevent"; 
	/**
	 * Queue file names inside the cache directory.
	 */
	final static String NZBQUEUE_FILENAME = "nzbQueue.dat";	
	final static String PROCQUEUE_FILENAME = "procQueue.dat";
	final static String COMPLETEDQUEUE_FILENAME = "compQueue.dat";
    final static String SCRATCHQUEUE_FILENAME = "scrtQueue.dat";
    
    /**
     * List selectors used by getQueueSize, getQueueItem, procQueueAction and clearQueue.
     */
    public static final int LIST_NZB = 0;
    public static final int LIST_PROCESSING = 1;
    public static final int LIST_COMPLETE = 2;
    public static final int LIST_SCRATCH = 3;
	/**
	 * Volatile because the dispatcher reads it without a lock while stopThread clears it from
	 * another thread.
	 */
	private volatile Thread runner;



	
	// #### Service interface
     private final NNTPDownloadApi.Stub apiEndpoint = new NNTPDownloadApi.Stub() {


		@Override
		public int addNZBFile(NZBFileCollection item) throws RemoteException {
			synchronized (processingQueue) {
				synchronized (NZBQueue) {
					// count the files of this NZB that are already queued
					for (QueuedFile f : processingQueue) {
						if (f.NZBID_ == item.getId()) {
							if (GD.DEBUG) Log.d(LOG,"file = "+f.subject_+" NZB number in queue = "+item.getNbrFilesLeft());
							// add to the NZB's total size
							item.addTotalSize(f.totalSize_);
						}
					}
						
					if (GD.DEBUG) Log.d(LOG,"NZB number in queue = "+item.getNbrFilesLeft());
					NZBQueue.add(item);
				}
				return 0;
			}
		}

		@Override
		public int addDownloadItem(int top,QueuedFile item) throws RemoteException {
			synchronized (processingQueue) {
				item.postParts = 0;
				if (GD.DEBUG) Log.d(LOG,"ADDING "+item.subject_);
				if (top == 0) {
					// add to end of list
					processingQueue.add(item);
				} else {
					processingQueue.add(0, item);
				}
				
				processingQueue.notifyAll();
				return 0;
			}
		}

		@Override
		public int addScratchItem(QueuedFile item) throws RemoteException {
			synchronized(scratchQueue) {
				scratchQueue.add(item);
				return 0;
			}
		}

		@Override
		public long getDownloadedSize() throws RemoteException {
			// Total downloaded since we started
			return ammountDownloaded;
		}
		
		@Override
		public void addListener(NNTPDownloadListener l) throws RemoteException {
			if (GD.DEBUG) Log.d(LOG,"Listener added");
			synchronized(listener_lock) {
				listener = l;
				if (listener != null) {
					try {
						listener.notifyQueuesChanged();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}	
		}
		
		
		@Override
		public void removeListener(NNTPDownloadListener l)
				throws RemoteException {
			if (GD.DEBUG) Log.d(LOG,"Listener removed");
			synchronized(listener_lock) {
				listener = null;
			}
		}

		@Override
		public String getMessage() throws RemoteException {
			synchronized(messageLock) {
				return serviceMessage;
			}
		}

		@Override
		public long getTotalSizeInQueue() throws RemoteException {
			return getTotalProcQueueSize();
		}

		@Override
		public int getQueueSize(int qu) throws RemoteException {
			if (qu == LIST_PROCESSING) {
				return processingQueue.size();
			} else if (qu == LIST_COMPLETE) {
				return completedQueue.size();
			} else if (qu == LIST_SCRATCH) {
				return scratchQueue.size();
			} else if (qu == LIST_NZB) {
				return NZBQueue.size();
			}
			return 0;
		}

		@Override
		public QueuedFile getQueueItem(int qu, int i) throws RemoteException {
			QueuedFile file = null;
			if (qu == LIST_PROCESSING) {
				synchronized(processingQueue) { 
					if (i < processingQueue.size()) {
						file = processingQueue.get(i);
					}
				}
			} else if (qu == LIST_COMPLETE) {
				synchronized(completedQueue) {
					if (i < completedQueue.size()) {
						file = completedQueue.get(i);
					}
				}
			} else if (qu == LIST_SCRATCH) {
				synchronized(scratchQueue) {
					if (i < scratchQueue.size()) {
						file = scratchQueue.get(i);
					}
				}
			}

			return file;
		}

		@Override
		public NZBFileCollection getNZBItem(int i) throws RemoteException {
			NZBFileCollection nc = null;
			synchronized(NZBQueue) {
				if (i < NZBQueue.size()) {
					nc = NZBQueue.get(i);
				}
			}
			return nc;
		}

		@Override
		public void pause() throws RemoteException {
			pauseDownload();
		}

		@Override
		public void resume() throws RemoteException {
			if (paused.get()) {
	        	synchronized(messageLock) {
	        		serviceMessage = "Resuming...";
	        	}
				synchronized(paused) {
	    			paused.set(false);
					paused.notifyAll();
				}
			}
		}
		

		@Override
		public int procQueueAction(ServiceQueueActionList items) throws RemoteException {
			if (GD.DEBUG) Log.d(LOG,"procQueueAction list = "+items.whichList_+" action = "+items.action_+items.itemIDs_.toString());

			if (items.whichList_ == LIST_PROCESSING) {
				// accessing processing queue, lock it so we can change files etc
				// this will be waiting in the data fetching thread
				synchronized(processingQueue) {
					final int len = items.itemIDs_.size();
					for (int n = 0; n < len; n++) {
						long id = items.itemIDs_.get(n);
						int procsize = processingQueue.size();
						// The break after the switch ends the scan, so the captured size stays
						// valid even after a removal.
						for (int p = 0; p < procsize; p++) {
							QueuedFile qf = processingQueue.get(p);
							if (qf.ID_ != id) {
								continue;
							}
							
							switch(items.action_) {
							case 1: // move up
								// Swaps with the entry above; moving C in A, B, C gives A, C, B.
								// Several ids are handled in the order given.
								if (p > 0) {
									Collections.swap(processingQueue, p, p-1);
								}
								break;
							case 2: // move to top
								if (p > 0) {
									processingQueue.remove(p);
									processingQueue.add(0, qf);
								}
								break;
							case 3: // move down
								if (p < procsize-1) {
									Collections.swap(processingQueue, p, p+1);
								}
								break;
							case 4: // move to bottom
								if(p < procsize-1) {
									processingQueue.remove(p);
									processingQueue.add(qf);
								}
								break;
							// Closes the partial output, counts the file off its NZB, lets
							// processNZBQueue move an NZB left with no files, then removes the
							// file.
							case 5: // delete
                                // clear out partial download
                                if (qf.file_ != null) {
                                    try {
                                        qf.file_.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // remove from NZB
								synchronized (NZBQueue) {
									for (NZBFileCollection nzb : NZBQueue) {
										if (qf.NZBID_ == nzb.getId()) {										
											nzb.setNbrFilesLeft(nzb.getNbrFilesLeft() - 1);
										}
									}
								}
								// Rechecks NZB's in case this was the last file for it 
								processNZBQueue();
								processingQueue.remove(p);
								break;
							}
							break;
						}
					}
				}	
			} else if (items.whichList_ == LIST_SCRATCH) {
				int len = items.itemIDs_.size();
				for (int n = 0; n < len; n++) {
					long id = items.itemIDs_.get(n);
					int procsize = scratchQueue.size();
					for (int p = 0; p < procsize; p++) {
						QueuedFile qf = scratchQueue.get(p);
						if (qf.ID_ != id) {
							continue;
						}
						switch(items.action_) {
							// Moves the file to the end of the download order and wakes the
							// dispatcher.
							case 6: // move to processing queue
								synchronized(processingQueue) {
									// add to processing queue
									processingQueue.add(qf);
									scratchQueue.remove(qf);
									processingQueue.notifyAll();
								}
								break;
						}					
						break;
					}
				}
			} else if (items.whichList_ == LIST_NZB) {
				int len = items.itemIDs_.size();
				for (int n = 0; n < len; n++) {
					long id = items.itemIDs_.get(n);
					int procsize = NZBQueue.size();
					for (int p = 0; p < procsize; p++) {
						NZBFileCollection nzb = NZBQueue.get(p);
						if (nzb.getId() != id) {
							continue;
						}
						switch(items.action_) {
						// change NZB queue position by inserting to top/bottom
						case 2: // move to top
							NZBQueue.remove(p);
							NZBQueue.add(0,nzb);
							// change processing queue order
							synchronized(processingQueue) {
								int size = processingQueue.size();
								// move to the start, keeping the files' order
								for (int m=0, to=0; m<size; m++) {
									QueuedFile qf = processingQueue.get(m);
									if (qf.NZBID_ == id) {
										processingQueue.remove(m);
										processingQueue.add(to++, qf);
									}
								}
								processingQueue.notifyAll();
							}
							break;
						// Scans from the end, moving the NZB's files to the tail in order. For A1,
						// x1, A2, x2: A2 goes to 3, then A1 to 2, giving x1, x2, A1, A2.
						case 4: // move to bottom
							NZBQueue.remove(p);
							NZBQueue.add(nzb);
							// change processing queue order
							synchronized(processingQueue) {
								int len2 = processingQueue.size();
								// move to the end, keeping the files' order
								for (int m=len2-1, to=len2; m>=0; m--) {
									QueuedFile qf = processingQueue.get(m);
									if (qf.NZBID_ == id) {
										processingQueue.remove(m);
										processingQueue.add(--to, qf);
									}
								}
								processingQueue.notifyAll();
							}
							break;
						// Closes and drops every queued file of this NZB, then the NZB itself.
						case 5: // delete
							// Remove from NZB queue
							synchronized(processingQueue) {
								Iterator<QueuedFile> it = processingQueue.iterator();
								while (it.hasNext()) {
									QueuedFile qf = it.next();
									if (qf.NZBID_ == id) {
                                        if (qf.file_ != null) {
                                            try {
                                                qf.file_.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
										it.remove();
									}
								}

								NZBQueue.remove(nzb);
								processingQueue.notifyAll();
							}
							break;
						case 7: // unrar toggle
							// cycles: unrar on -> unrar and delete archives -> both off
							if (nzb.getUnrar() == 1) {
								if (nzb.getDeleterar() == 1) {
                                    nzb.setUnrar(0);
                                    nzb.setDeleterar(0);
								} else {
                                    nzb.setDeleterar(1);
								}
							} else {
								nzb.setUnrar(1);
							}
							break;
						}
						break;
					}
				}
			}	
			return 0;
		}
		
		@Override
		public void clearQueue(int list) throws RemoteException {
			File cacheDir = AppSettings.getCacheDirFile(ctx);
			File f;
			Vector<QueuedFile> qflist = null;
			
			if (list == LIST_PROCESSING) {
				f = new File(cacheDir,PROCQUEUE_FILENAME);
				if (f.exists()) {
					f.delete();
				}
				qflist = processingQueue;
				// mark any NZBs as already done, this gets picked up by processing thread and set to complete
				synchronized(NZBQueue) {
					for (NZBFileCollection nzb : NZBQueue) {
						nzb.setNbrFilesLeft(0);
					}
				}
				processNZBQueue();
			} else if (list == LIST_COMPLETE) {
				f = new File(cacheDir,COMPLETEDQUEUE_FILENAME);
				if (f.exists()) {
					f.delete();
				}
				qflist = completedQueue;
			} else if (list == LIST_SCRATCH) {
				f = new File(cacheDir,SCRATCHQUEUE_FILENAME);
				if (f.exists()) {
					f.delete();
				}
				qflist = scratchQueue;
			}
			
			if (qflist != null) {
				synchronized(qflist) {
					Iterator<QueuedFile> it = qflist.iterator();
					while (it.hasNext()) {
						QueuedFile qf = it.next();
						synchronized(qf.fileLock_) {
							// close file
							if (qf.file_ != null) {
								try {
									qf.file_.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						it.remove();	
					}
				}
			}
		}

		@Override
		public void reloadSettings(String file) throws RemoteException {
			if (GD.DEBUG) Log.d(LOG,"reloadSettings file = "+file);
			// load settings from file
			if (file != null) {
				try {
					Utils.loadSettingsFromFile(NNTPDownloadService.this.getApplicationContext(), file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			AppSettings.reloadSettings(NNTPDownloadService.this.getApplication());
			// Signal download threads to reset connections because servers may have changed
			if (downloadThreads != null) {
				for (DownloadThread d : downloadThreads) {
					if (d != null) {
						d.setDisconnect();
					}
				}
			}
		}

		@Override
		public void killMe() throws RemoteException {
			killMe = true;
		}
		
		@Override
		public int getLoadOldQueue() throws RemoteException {
			// return 1 if an old queue exists
			File cacheDir = AppSettings.getCacheDirFile(ctx);
			File pc =  new File(cacheDir,PROCQUEUE_FILENAME);
			File nzb = new File(cacheDir,NZBQUEUE_FILENAME);

        	if (pc.exists() || nzb.exists()) {
        		return 1;
        	}
			return 0;
		}

		@Override
		public void loadOldQueue() throws RemoteException {
			if (GD.DEBUG) Log.d(LOG,"loadOldQueue");
			// Need to lock both NZBQueue & processingQueue
			
			synchronized (processingQueue) {
				synchronized(NZBQueue) {
					processingQueue.clear();
					
					Vector<QueuedFile> old_queue = (Vector<QueuedFile>)loadQueueFromDisk(PROCQUEUE_FILENAME);

					// fix incomplete file names and reopen partial files for appending
					for (int n=0; n<old_queue.size(); n++) {
						QueuedFile qf = old_queue.get(n);
						if (qf.fileName_ == null) {
							resetQueueFile(qf);
						} else {
							// In turbo mode only the _tmp file's presence is checked; no stream is
							// opened here.
							if (AppSettings.turboDownload) {
								File outfile = new File(qf.filePath_, qf.fileName_+"_tmp");
								if (outfile.exists() == false) {
									// clear filename, it gets set when opening in download thread
									qf.fileName_ = null;
									resetQueueFile(qf);
								}
							} else {
								File outfile = new File(qf.filePath_, qf.fileName_+"_tmp");
								if (GD.DEBUG) Log.d(LOG,"loadOldQueue, appending to file  "+outfile.toString());
								if (outfile.exists() == false) {
									// clear filename, it gets set when opening in download thread
									qf.fileName_ = null;
									resetQueueFile(qf);
								} else {
									try {
										// Append mode keeps the bytes already written so new parts
										// follow them.
										qf.file_ = new FileOutputStream(outfile, true);
									} catch (FileNotFoundException e) {
										// clear filename, it gets set when opening in download thread
										qf.fileName_ = null;
										resetQueueFile(qf);
									}
								}
							}
						} 
						processingQueue.add(qf);
					}
					
					// load NZB's
					Vector<NZBFileCollection> old_nzb = (Vector<NZBFileCollection>)loadQueueFromDisk(NZBQUEUE_FILENAME);

					for (int n=0; n<old_nzb.size(); n++) {
						NZBFileCollection nzb = old_nzb.get(n);
						if (GD.DEBUG) Log.d(LOG,"loadOldQueue, adding NZB "+nzb.getTitle());
						NZBQueue.add(nzb);
					}
					
					deleteOldQueue();
					processNZBQueue();
					processingQueue.notifyAll();
				}
			}
		}

		@Override
		public void deleteOldQueue() throws RemoteException {
			if (GD.DEBUG) Log.d(LOG,"deleteOldQueue");
			File cacheDir = AppSettings.getCacheDirFile(ctx);
			File f = new File(cacheDir,PROCQUEUE_FILENAME);
			f.delete();
			f = new File(cacheDir,NZBQUEUE_FILENAME);
			f.delete();
		}
   		   		
    };

}
