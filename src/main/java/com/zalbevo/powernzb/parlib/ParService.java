/*
 * Runs the native Par verify and repair on one par file in a worker thread, driven by start
 * intents and by calls on the ParApi binder. A manual start verifies at once and then waits for
 * repair(); a batch start only records the file, and the later repair() call verifies and repairs
 * in one pass. Native events come back through callBack, which updates the shared ParStatus,
 * broadcasts it and returns the cancel flag. Only one worker is tracked in runner at a time, and a
 * service stop ends in onDestroy, which saves the status in manual mode and exits the process.
 */
package com.zalbevo.powernzb.parlib;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.zalbevo.powernzb.common.ParApi;
import com.zalbevo.powernzb.common.ParBlockStatus;
import com.zalbevo.powernzb.common.ParSourceFile;
import com.zalbevo.powernzb.common.ParStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class ParService extends Service implements ParCallbackInterface {
	final String LOG = "ParService";
	final boolean DEBUG = true;
	
	Par par = null;
	/**
	 * Set by the bound cancel() and never cleared; callBack returns it to the native side, and
	 * since onDestroy exits the process, a new start sees it false.
	 */
	boolean cancel = false;
	String curFileName;
	
	boolean isBatch = false;
	
	/**
	 * Written by the worker and by native callbacks, and read by binder calls; getStatus returns
	 * this same object.
	 */
	ParStatus parStatus;
	
	Intent broadcastIntent;
	Intent broadcastIntentMessage;
	Intent broadcastIntentProg;
	/**
	 * Inside the anonymous Runnables, this means the Runnable, so they pass this field to
	 * Par.setCallback instead.
	 */
	ParService thisservice;
	
	 PowerManager powerManager;
	 PowerManager.WakeLock   wakeLock;
	
	@Override
	public void onCreate() {
		if(DEBUG) Log.d(LOG, "onCreate");
		broadcastIntent = new Intent(ParStatus.BROADCAST_ACTION);
		broadcastIntentMessage = new Intent(ParStatus.BROADCAST_ACTION);
		broadcastIntentMessage.putExtra("toast",true);
		
		broadcastIntentProg = new Intent(ParStatus.BROADCAST_ACTION);
		broadcastIntentProg.putExtra("progress", true);
		thisservice = this;
		
		parStatus = new ParStatus();
		parStatus.state = ParStatus.READY;
		
		// Setup wake lock
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "PAR wake lock");
		// Not reference counted, so one release frees the lock however many acquire calls came
		// before.
		wakeLock.setReferenceCounted(false);
		
		File directory = new File(Environment.getExternalStorageDirectory(),
		"Android/data/com.zalbevo.powerznb");
		
		File statusfile = new File(directory,"par_status.dat");
		// Removes a status file left by an earlier manual run; onDestroy writes it again at the
		// same path.
		statusfile.delete();
	}
	
	private void wakeLock() {
		if(wakeLock != null)
			wakeLock.acquire();
	}
	
	private void wakeUnlock()
	{
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		IBinder iBinder = null;
	
	    // Only an intent whose action is this class's full name gets the binder; any other bind
	    // receives null and no interface.
	    if (ParService.class.getName().equals(intent.getAction())) {
	        if(DEBUG) Log.d(LOG, "Bound by intent " + intent);
	        iBinder = apiEndpoint;
	    }
	    return iBinder;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(DEBUG) Log.d(LOG, "onStartCommand");
		
		if(intent != null) {
			String parfile = intent.getStringExtra("file");
			if(DEBUG) Log.d(LOG, "parfile = " + parfile);
			isBatch	 = intent.getBooleanExtra("batch", false);
			
			if(isBatch) {
				
		    	// A batch start only records the file while idle; nothing runs until a client
		    	// calls repair() on the binder.
		    	if(parStatus.state == ParStatus.READY) {
		    		curFileName = parfile;
					parStatus.isBatch = 1;
				}
			}
			else
		    {
		    	if(parStatus.state == ParStatus.READY && parStatus.isBatch != 1) {
		    		if(runner == null) {
		    			curFileName = parfile;
			    		parStatus.state = ParStatus.VERIFYING;
			    		startThread(parThread);
		    		}
		    		else {
		    			broadcastIntentMessage.putExtra("message","Par already running, wait or Cancel current operation");
		    			sendBroadcast(broadcastIntentMessage);
		    		}
		    	}
		    	else {
		    		broadcastIntentMessage.putExtra("message","Par already loaded, wait or Cancel current operation");
		    		sendBroadcast(broadcastIntentMessage);
		    	}
		    	
		    	sendBroadcast(broadcastIntent);
			}
		}
		else {
			// Android passes a null intent when it restarts a sticky service after its process was
			// killed; with no file to work on, the service stops and asks not to be restarted.
			this.stopSelf();
			return Service.START_NOT_STICKY;
		}
		
		/* We want this service to continue running until it is explicitly
	     * stopped, so return sticky.
	     */
	    return Service.START_STICKY;
	}
	
	private final ParApi.Stub apiEndpoint = new ParApi.Stub() {
		@Override
		public void cancel() throws RemoteException {
			if(DEBUG) Log.d(LOG, "cancel");
			cancel = true;
			if(isBatch) {
				// Batch cancel stops the service at once; onDestroy then interrupts the worker and
				// exits the process, even mid-repair.
				stopSelf();
			}
			else {
				// With a worker running, the state only becomes CANCELING here; the worker sets
				// CANCELED once the native call returns.
				if(runner != null) 
					parStatus.state = ParStatus.CANCELING;
				else {
					parStatus.state = ParStatus.CANCELED;
					stopAndSaveMe();
				}
			}
		}

		@Override
		public ParStatus getStatus() throws RemoteException {
			if(DEBUG) Log.d(LOG, "getStatus");
			return(parStatus);
		}
		
		@Override
		public void repair() throws RemoteException {
			// Batch repair starts at once, whatever the state. Manual repair needs a finished
			// verify (VERIFIED).
			if(isBatch) {
				if(DEBUG) Log.d(LOG, "Performing batch repair");
				parStatus.state = ParStatus.REPAIRING;
				startThread(parThreadBatch);
			} else {
				// In any other state, such as VERIFYING or ERROR, a manual repair call does
				// nothing and sends no message.
				if(parStatus.state == ParStatus.VERIFIED) {
					if(runner == null) {
						parStatus.state = ParStatus.REPAIRING;
						startThread(parThread);
					}
					else {
						broadcastIntentMessage.putExtra("message","Can not repair, Par already running, wait or Cancel current operation");
		    			sendBroadcast(broadcastIntentMessage);
					}
				}
			}
		}
	};
	
	 private volatile Thread runner = null;
	 /**
	  * Starts at most one worker: while runner is set, the given Runnable is neither started nor
	  * queued.
	  */
	 public synchronized void startThread(Runnable thread) {
		 if (runner == null) {
	          runner = new Thread(thread);
	          runner.start();
		 }
	 }
	
	 public synchronized void stopThread() {
		 if (runner != null) {
			 Thread moribund = runner;
			 runner = null;
			 moribund.interrupt();
		 }
	 }
	 
	 private Runnable parThreadBatch = new Runnable() {
	 		
		 	public void run() {
		 		wakeLock();
		 		
		 		if(DEBUG) Log.d(LOG, "Starting batch mode");
		 		
		 		// par is only ever assigned, never reset, so a second batch repair in the same
		 		// process takes the else branch below.
		 		if(par == null) {
		 	    	par = new Par();
		 	    	par.setCallback(thisservice);

		 	    	if(DEBUG) Log.d(LOG, "Batch verify");
		 	    	parStatus.curOperation = "Verifying files...";
		 	    	parStatus.prog = 0;
		 	    	int parResult = par.initPar(curFileName);
		 	    	if(DEBUG) Log.d(LOG, "Batch verify result = " + parResult);
		 	    	
		 	    	if(parResult == Par.eSuccess) {
		 	    		par.getBlockStatus(parStatus.blockStatus);
		 	    		if(DEBUG) Log.d(LOG, "Batch verify block status = " + parStatus.blockStatus.toString());
		 	    		if(parStatus.blockStatus.checkCanRepair() == ParBlockStatus.RepairStatus.NOT_POSSIBLE) {
		 	    			// The shortfall is missing minus recovery blocks, e.g. 10 missing and
		 	    			// 6 recovery reports need 4 more blocks.
		 	    			parStatus.curOperation = "Repair not possbile, need " + (parStatus.blockStatus.missingBlocks - parStatus.blockStatus.recoveryBlocks) + " more blocks";
		 	    			// Every batch outcome ends in state 4; only curOperation tells them
		 	    			// apart.
		 	    			parStatus.state = 4;
		 	    		}
		 	    		else if(parStatus.blockStatus.checkCanRepair() == ParBlockStatus.RepairStatus.NOT_REQUIRED) {
		 	    			parStatus.curOperation = "Files OK, repair not required";
		 	    			parStatus.state = 4;
		 	    	    }
		 	    		else if(parStatus.blockStatus.checkCanRepair() == ParBlockStatus.RepairStatus.POSSIBLE){
		 	    			parStatus.curOperation = "Repairing...";
		 	    			parStatus.prog = 0;
		 	    			parResult = par.repair();
		 	    			if(parResult != 0) {
		 	    				parStatus.curOperation = "Error repairing, code: " + parResult;
		 	    			}
		 	    			else {
		 	    				parStatus.curOperation = "Files REPAIRED";
		 	    			}
		 	    			parStatus.state = 4;
		 	    		}
		 	    	}
		 	    	else if(parResult == Par.eRepairNotNeeded) {
		 	    		parStatus.curOperation = "Files OK, repair not needed";
		 	    		parStatus.state = 4;
		 	    	}
		 	    	else {
		 	    		parStatus.curOperation = "Error checking files, code: " + parResult;
		 	    		parStatus.state = 4;
		 	    	}
		 		} else {
		 			parStatus.curOperation = "Internal error, par not null (is manual par running?)";
		 			parStatus.state = 4;
		 		}
		 		
		 		// in batch mode we stop self only if manually canceled
		 		
		 		runner = null;
		 		wakeUnlock();
		 	}
	 };

	 
	 private Runnable parThread = new Runnable() {
	 		
	 		public void run() {
	 			wakeLock();
	 			
	 			int parResult = 0;
	 			
	 			// The first run does initPar (verify). A later run in REPAIRING repairs with the
	 			// same Par object.
	 			if(par == null) {
	 		    	par = new Par();
	 		    	par.setCallback(thisservice);
	 		    	
	 		    	// A code other than eSuccess or eRepairNotNeeded leaves the state at VERIFYING
	 		    	// with a non-zero parResult, which the check below turns into ERROR.
	 		    	parResult = par.initPar(curFileName);
	 		    	
	 		    	if(parResult == Par.eSuccess) {
	 		    		parStatus.state = ParStatus.VERIFIED;
	 		    	}
	 		    	else if(parResult == Par.eRepairNotNeeded) {
	 		    		parStatus.state = ParStatus.REPAIR_NOT_REQ;
	 		    		// Zeroed so the error check below does not count this outcome as a
	 		    		// failure.
	 		    		parResult = 0;
	 		    	}
	 			}
	 			else if(parStatus.state == ParStatus.VERIFYING) {
	 				parStatus.state = ParStatus.VERIFIED;
	 			}
	 			else if(parStatus.state == ParStatus.REPAIRING) {
	 				parResult = par.repair();
	 				// Set whatever repair returns; a non-zero result is overwritten with ERROR
	 				// below.
	 				parStatus.state = ParStatus.REPAIRED;
	 			}

	 			if(DEBUG) Log.d(LOG, "parResult = " + parResult);
	 			
	 			// Cancel wins over an error: a cancelled run becomes CANCELED and its errorCode is
	 			// not recorded.
	 			if(cancel) {
	 				if(DEBUG) Log.d(LOG, "CANCELED");
	 				parStatus.state = ParStatus.CANCELED;
	 			}
	 			else if(parResult != 0) {
	 				parStatus.errorCode = parResult;
	 				parStatus.state = ParStatus.ERROR;
	 			} 
	 		
	 			// Get block status after repairs etc
	 			if(parStatus.state == ParStatus.REPAIRED || parStatus.state == ParStatus.CANCELED
	 				|| parStatus.state == ParStatus.REPAIR_NOT_REQ || parStatus.state == ParStatus.ERROR) {
	 				par.getBlockStatus(parStatus.blockStatus);
	 				sendBroadcast(broadcastIntent);
	 				// stopSelf returns at once, so run() continues past this block and broadcasts
	 				// the block status again before clearing runner.
	 				stopAndSaveMe();
	 			}
	 	 		
	 			// Get block status after loading for verify, just for file list presumably
	 			par.getBlockStatus(parStatus.blockStatus);
	 			sendBroadcast(broadcastIntent);
	 		
	 			runner = null;
	 			
	 			wakeUnlock();
	 		}
	 };
	 
	 @Override
	 public void onDestroy() {
	 
	 	if(DEBUG) Log.d(LOG, "onDestroy");
	 	super.onDestroy();
	 	stopThread();
	 	
		// Dont save status in batch mode	
	 	if(!isBatch) {
		 	// Serialize
			File directory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.zalbevo.powerznb");
			
			if(!directory.exists()) {
				directory.mkdirs();
			}
			
			try 
			   {
			   FileOutputStream fos =
			      new FileOutputStream(new File(directory,"par_status.dat"));
			   // ParStatus and everything it references must be Serializable; a
			   // NotSerializableException is an IOException, so the empty catch would swallow it
			   // and leave an incomplete file.
			   ObjectOutputStream out = new ObjectOutputStream(fos);
			   out.writeObject(parStatus);
			   out.close();
			   }catch(IOException ex)
			   {
			   }
	 	
	 	}
	 	
		// Ends the whole process, clearing par, cancel and any native library state, so the next
		// start begins fresh.
		System.exit(0);
	 }

	@Override
	public int callBack(int event, String strP1, long longP2, long longP3) {
		
		int ret = 0;
		
		if(DEBUG) Log.d(LOG, "isBatch = " + isBatch + " type = " + event + ", text = " + strP1 + ", p1 = " + longP2 + ", p2 = " + longP3);
		
		// Batch callbacks send no broadcasts; prog just counts par and source file reports, e.g. 3
		// par and 5 source reports give 8.
		if(isBatch) {
			switch(event) {
				case Par.CALLBACK_GOT_PAR_FILE:
					parStatus.prog += 1;
				break;
			
				case Par.CALLBACK_SRC_FILE_INFO:
					parStatus.prog += 1;
				break;
			}
			
			// A non-zero return asks the native side to stop
			ret = cancel ? 1 : 0;
		}
		else {
			switch(event) {
				
				case Par.CALLBACK_STARTING_OP:
					parStatus.curOperation = strP1;
					sendBroadcast(broadcastIntent);
				break;
				
				case Par.CALLBACK_PROGRESS:
					// Native progress arrives as a long and is narrowed to int before going out
					// under the value extra.
					parStatus.prog = (int) longP2;
					broadcastIntentProg.putExtra("value", parStatus.prog);
					sendBroadcast(broadcastIntentProg);  
				break;
				
				case Par.CALLBACK_GOT_PAR_FILE:
					ParSourceFile file = new ParSourceFile();
					
					file.type = ParSourceFile.PAR;
					file.name = strP1;
					file.avaliableBlocks = (int) longP2;
					file.totalBlocks = 0;
					
					boolean existing = false;
					// Replaces an entry of the same name rather than adding a duplicate, e.g.
					// a.par2 reported with 5 blocks then 7 leaves one entry with 7; par and source
					// entries share one name space.
					for(int n=0;n<parStatus.files.size();n++) {
						if(parStatus.files.get(n).name.contentEquals(file.name)) {
							existing = true;
							parStatus.files.set(n, file);
							break;
						}
					}
					
					if(!existing) {
						parStatus.files.add(file);
					}
					
					sendBroadcast(broadcastIntent);
				break;
				
				case Par.CALLBACK_SRC_FILE_INFO:
					ParSourceFile f = new ParSourceFile();
					
					f.type = ParSourceFile.SOURCE;
					f.name = strP1;
					f.avaliableBlocks = (int) longP2;
					f.totalBlocks = (int)longP3;
					
					boolean pExisting = false;
					for(int n=0;n<parStatus.files.size();n++) {
						if(parStatus.files.get(n).name.contentEquals(f.name)) {
							pExisting = true;
							parStatus.files.set(n, f);
							break;
						}
					}
					
					if(!pExisting) {
						parStatus.files.add(f);
					}
					
					sendBroadcast(broadcastIntent);
				break;
			}
			
			ret = cancel ? 1 : 0;
		}
		
		return ret;
	}
	
	void statusLog(String txt) {
	}
	
	void stopAndSaveMe() {
		if(DEBUG) Log.d(LOG, "stopAndSaveMe");
		
		broadcastIntentMessage.putExtra("message","Par Finished");
		sendBroadcast(broadcastIntentMessage);
		stopSelf();
	}
}
