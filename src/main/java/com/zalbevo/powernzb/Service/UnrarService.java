/*
 * Extracts a RAR or ZIP archive, named by the "file" extra of a start intent, into the archive's
 * own directory on one worker thread, and reports progress through broadcasts and a bound RarApi
 * endpoint. onStartCommand records curFileName, and startNewFile resets the shared UnrarStatus and
 * starts the runnable. For RAR input the runnable first validates the archive with checkFile and
 * then extracts it entry by entry, with native progress arriving through callBack; for ZIP input
 * it walks the entries and streams them through copyFile. All changes to status are made while
 * holding its monitor, because the worker, the native callback and binder threads calling
 * getStatus all use it. The cancel flag, set through the endpoint, is polled by the loops and by
 * callBack.
 */
package com.zalbevo.powernzb.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.RAR.RARHeaderData;
import com.zalbevo.powernzb.RAR.RAROpenArchiveData;
import com.zalbevo.powernzb.RAR.Unrar;
import com.zalbevo.powernzb.RAR.UnrarCallbackInterface;
import com.zalbevo.powernzb.RAR.UnrarStatus;
import com.zalbevo.powernzb.RarApi;
import com.zalbevo.powernzb.utils.SingleMediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnrarService extends Service implements UnrarCallbackInterface {
    final String LOG = "UnrarService";    
    /**
     * Both intents carry this action; receivers can tell message broadcasts apart by the "toast"
     * extra.
     */
    public static final String BROADCAST_ACTION = "com.zalbevo.powernzb.Service.UnrarService.displayevent";
    /**
     * Carries no extras and is sent on every progress or state change.
     */
    Intent broadcastIntent;
    Intent broadcastIntentMessage;
	PowerManager.WakeLock wakeLock;
	PowerManager powerManager;
    long lastTime;
    /**
     * Set on a binder thread and read by the worker and the native callback, so it is volatile.
     */
    volatile boolean cancel = false;
    /**
     * Lets the anonymous runnable hand the service itself to Unrar.setCallback.
     */
    UnrarService thisservice;

	UnrarStatus status = new UnrarStatus();	
	long progress = 0;
    /**
     * The destination directory is taken as everything before the last '/', so this path must
     * contain a '/' or substring gets an index of -1.
     */
    String curFileName;

    @Override
    public void onCreate() {
        if (GD.DEBUG) Log.d(LOG, "onCreate");   
        broadcastIntent = new Intent(BROADCAST_ACTION);
        broadcastIntentMessage = new Intent(BROADCAST_ACTION);
        broadcastIntentMessage.putExtra("toast", true);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A full wake lock keeps the screen and CPU on during extraction. Because it is not
		// reference counted, a single release frees it however many times it was acquired.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RAR wake lock");
		wakeLock.setReferenceCounted(false);
        thisservice=this;
		AppSettings.reloadSettings(this.getApplicationContext());
    }
    
	/**
	 * Acquires with no timeout, so only wakeUnlock releases it.
	 */
	private void wakeLock() {
		if (wakeLock != null)
		{
			wakeLock.acquire();
		}
	}
	
	/**
	 * The isHeld check makes repeated calls harmless.
	 */
	private void wakeUnlock() {
		if ((wakeLock != null) && (wakeLock.isHeld()))
		{
			wakeLock.release();
		}
	}	
    
   
    @Override
    public IBinder onBind(Intent intent) { 
    	IBinder retval = null;
    	
    	// Only an intent whose action is this class's full name gets the API binder; any other
    	// bind receives null.
    	if (UnrarService.class.getName().equals(intent.getAction())) {
    		if (GD.DEBUG) Log.d(LOG, "Bound by intent " + intent);
    		retval = apiEndpoint;
    	}
    	return retval;
    }

        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (GD.DEBUG) Log.d(LOG, "onStartCommand"); 
        if (intent!=null) {
            String rarfile = intent.getStringExtra("file");
            if (GD.DEBUG) Log.d(LOG, "rarfile = " + rarfile); 
            // A non-null runner means a worker is active. A second request is refused with a toast
            // broadcast instead of replacing the current file.
            if (runner==null) {
            	curFileName=rarfile;
            	startNewFile();
            }
            else {
            	broadcastIntentMessage.putExtra("message", "Unrar already running, wait or Cancel current operation");
            	sendBroadcast(broadcastIntentMessage);
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which is why
        // intent is checked above.
        return START_STICKY;
    }

    /**
     * Holds the current worker. The RAR loop compares itself with this field, so clearing it makes
     * that loop exit at its next check.
     */
    private volatile Thread runner = null; 

    synchronized public void startThread() {
        if (runner == null) {
            runner = new Thread(unrarThread);
            runner.start(); 
        } 
    }

    /**
     * Clears runner before interrupting. The RAR loop ends on its next comparison, while the ZIP
     * loop watches only cancel.
     */
    synchronized public void stopThread() {
	  if (runner != null) {
	     Thread moribund = runner;
	      runner = null;
	      moribund.interrupt();
	  }
    }

    @Override
    public void onDestroy() {
        if (GD.DEBUG) Log.d(LOG, "onDestroy");
        super.onDestroy();
        stopThread();

        // save the last status to the cache dir
        File cacheDir = AppSettings.getCacheDirFile(getApplicationContext());
        if (!cacheDir.exists())
        	cacheDir.mkdirs();
        FileOutputStream fos = null;
        try {
        	fos = new FileOutputStream(new File(cacheDir, "rar_status.dat"));
        	ObjectOutputStream out = new ObjectOutputStream(fos);
        	// UnrarStatus has to be Serializable for this to work. An IOException is swallowed, so
        	// no status file is left behind.
        	out.writeObject(status);
        	out.close();
        } catch (IOException e) {
        } finally {
        	IOUtils.closeQuietly(fos);
        }
    }
	
	
    private Runnable unrarThread = new Runnable() {
        public void run() {
            Thread thisThread = Thread.currentThread();		
    		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        	wakeLock();	
            RAROpenArchiveData archDat;    
            
            RARHeaderData headdat;
            int RHCode;
            int PFCode;
            // The lower-case comparison also routes ".ZIP" to the ZIP branch. Every other name is
            // treated as RAR.
            if (!curFileName.toLowerCase(Locale.US).endsWith(".zip")){
	            // When checkFile reports corruption, the run returns here without the "Unrar
	            // finished" message and without stopSelf.
	            if (checkFile())
	            {	            	
	    			synchronized (status)
	    			{
	    				status.status = UnrarStatus.ERROR;
	    			}	            	
	            	runner = null;
	            	sendBroadcast(broadcastIntent);
	            	wakeUnlock();
	            	return;
	            }
	            else
	            {
			            Unrar rar = new Unrar();
				        archDat = new RAROpenArchiveData();
				        archDat.ArcName = curFileName;
				        archDat.OpenMode = Unrar.RAR_OM_EXTRACT;
				        int hArcData = rar.RAROpenArchive(archDat);        
				        
				            headdat = new RARHeaderData();
				        // Registers the native callback on this handle and routes it to callBack
				        // below, which both counts bytes and can abort extraction.
				        rar.RARSetCallback (hArcData);
				        rar.setCallback(thisservice);
				        RHCode = Unrar.ERAR_SUCCESS;
	        	        PFCode = Unrar.ERAR_SUCCESS;
				       
			            while (thisThread == runner)
			            {
				            	RHCode = rar.RARReadHeader(hArcData, headdat);
				                  
				            // Any result other than success, including ERAR_END_ARCHIVE, leaves
				            // the loop, and RHCode then decides the outcome below.
				            if (RHCode != Unrar.ERAR_SUCCESS)
				            {
				                break;
				    		}
				                  
				            	synchronized (status)
			    				{
				            	status.newFile(headdat);
			    				}
				            statusLog("Extracting file " + headdat.FileName);
	    			        sendBroadcast(broadcastIntent);
					        // Cancel is checked after the header is published but before the entry
					        // is extracted.
					        if (cancel) { break; }
					        // extract the file into the archive's directory
					        PFCode = rar.RARProcessFile(hArcData, Unrar.RAR_EXTRACT, archDat.ArcName.substring(0, archDat.ArcName.lastIndexOf('/')), null);
				            if (PFCode == Unrar.ERAR_SUCCESS)
				            {					                  
				                	sendBroadcast(broadcastIntent);
				            }
				            else {
				            	// Codes not listed are not logged here. In every failure case the
				            	// loop ends.
				            	switch (PFCode)
				            	{
					            	case Unrar.ERAR_BAD_DATA:
							        	statusLog("ERROR! ERAR_BAD_DATA");
							        	break;
					            	case Unrar.ERAR_BAD_ARCHIVE:
							        	statusLog("ERROR! ERAR_BAD_ARCHIVE");
							        	break;
					            	case Unrar.ERAR_UNKNOWN_FORMAT:
							        	statusLog("ERROR! ERAR_UNKNOWN_FORMAT");
							        	break;
					            	case Unrar.ERAR_EOPEN:
							        	statusLog("ERROR! ERAR_EOPEN");
							        	break;
					            	case Unrar.ERAR_ECREATE:
							        	statusLog("ERROR! ERAR_ECREATE");
							        	break;
					            	case Unrar.ERAR_ECLOSE:
							        	statusLog("ERROR! ERAR_ECLOSE");
							        	break;
					            	case Unrar.ERAR_EREAD:
							        	statusLog("ERROR! ERAR_EREAD");
							        	break;
					            	case Unrar.ERAR_EWRITE:
							        	statusLog("ERROR! ERAR_EWRITE");
							        	break;
				            	}
				                break;
				            }				                  
			            	progress++;
			          }
		
			          // Outcomes are checked in order of precedence. A failed RARProcessFile or a
			          // cleared runner leaves RHCode at ERAR_SUCCESS, so either lands in the
			          // second branch and logs ERAR_BAD_DATA.
			          if (cancel)
			          {
							synchronized (status)
							{
						          status.status = UnrarStatus.ERROR;
							}
			        	  statusLog("EXTRACTION CANCELED");
			          }
			          else if (RHCode != Unrar.ERAR_END_ARCHIVE)
			          {
							synchronized (status)
							{
						          status.status = UnrarStatus.ERROR;
							}
			        	  statusLog("ERROR! ERAR_BAD_DATA");
			          }
			          else if (PFCode == Unrar.ERAR_SUCCESS)
			          {
						            if (GD.DEBUG) Log.d(LOG, "File extraced OK");
		            		synchronized (status)
		    				{
						    	status.status = UnrarStatus.READY; // done
		    				}
		            	statusLog("COMPLETED EXTRACTION");
			          } 
			          else
			          {
							synchronized (status)
							{
						          status.status = UnrarStatus.ERROR;
							}
						  statusLog("ERROR!");
			          }
	
			          sendBroadcast(broadcastIntent);
			        rar.RARCloseArchive(hArcData);
		        }
            }
            else
            {
                File dest_path_file = new File(curFileName.substring( 0, curFileName.lastIndexOf('/')) );
                
	          ZipFile zipFile = null;
	          FileOutputStream out = null;
	          boolean zipError = false;
	          try
	          {
			          zipFile = new ZipFile(curFileName);
			          Enumeration entries = zipFile.entries();
			          File tempFile = null;
			          // A single header object is reused for each entry so that status.newFile
			          // receives the same shape as in the RAR path.
			          headdat = new RARHeaderData();
	        	        headdat.ArcName = curFileName; 
			          // Cancel is checked before each entry, and copyFile also checks it within an
			          // entry.
			          while (!cancel && entries.hasMoreElements())
			          {
			              ZipEntry entry = (ZipEntry) entries.nextElement();
			              if (entry.isDirectory())
			              {
			                  System.err.println("Extracting directory: " + entry.getName());
			                  File dirFile = new File(dest_path_file, entry.getName());
			                  // Entries whose names resolve outside the destination, such as
			                  // "../x", are logged and skipped.
			                  if (!isInsideDir(dest_path_file, dirFile))
			                  {
			                      statusLog("Skipping entry " + entry.getName());
			                      continue;
			                  }
			                  dirFile.mkdirs();
			                  continue;
			              }
	
			              tempFile = new File(dest_path_file, entry.getName());
			              if (!isInsideDir(dest_path_file, tempFile))
			              {
			                  statusLog("Skipping entry " + entry.getName());
			                  continue;
			              }
			              tempFile.getParentFile().mkdirs();
			              
				          if (GD.DEBUG) Log.d(LOG, "Extracting file: " + entry.getName());
				        headdat.FileName = entry.getName();
				        // getSize returns -1 when the entry records no size, and that value is
				        // passed on as is.
				        headdat.UnpSize = (int)entry.getSize();			              
				    		synchronized (status)
							{
				    	status.newFile(headdat);
							}
		            	statusLog("Extracting file " + headdat.FileName);	        			        
				        sendBroadcast(broadcastIntent);
				        
				        final File outFile = new File(dest_path_file, entry.getName());				        
				        if (outFile.getParentFile() != null)
					        outFile.getParentFile().mkdirs();		        				        
				        out = new FileOutputStream(outFile);
				        // The entry's input stream is read to its end, or until cancel is set.
				        copyFile(zipFile.getInputStream(entry), out);
				        out.close();
			          }
			          zipFile.close();
	          }
	          catch (IOException e)
	          {
	            if (GD.DEBUG) Log.d(LOG, "IOException: " + e.toString());
	            statusLog("Error: " + e.toString());
	            zipError = true;
	          }
	          finally
	          {
	            // Closing quietly covers both the normal path, where out and zipFile are already
	            // closed, and the exception path.
	            IOUtils.closeQuietly(out);
	            IOUtils.closeQuietly(zipFile);
	          }
	          
		          // An I/O error takes precedence over cancel when the final status is chosen.
		          if (zipError)
		          {
						synchronized (status)
						{
					          status.status = UnrarStatus.ERROR;
						}
		          }
		          else if (cancel)
		          {
						synchronized (status)
						{
					          status.status = UnrarStatus.ERROR;
						}
		        	  statusLog("EXTRACTION CANCELED");
		          }	
		          else
		          {
		          		synchronized (status)
		    				{
		    				          status.status = UnrarStatus.READY; // done
		    				}
		          	
			            if (GD.DEBUG) Log.d(LOG, "File extraced OK");
			            statusLog("COMPLETED EXTRACTION");
			          }
    			        sendBroadcast(broadcastIntent);
            }            

			// The shared message intent is reused, and its "message" extra is overwritten on each
			// send.
			broadcastIntentMessage.putExtra("message",  "Unrar finished");
            sendBroadcast(broadcastIntentMessage);

			// scan extracted files to be shown on the android OS
			if (AppSettings.updateMediaLib){
		    	// Asks the media scanner to index the archive's directory, where the entries were
		    	// written.
		    	new SingleMediaScanner(getApplicationContext(), true, curFileName.substring(0, curFileName.lastIndexOf(File.separator)));
		    }
            wakeUnlock();
	        // stopSelf leads to onDestroy, which saves the final status. runner is cleared
	        // afterwards so that new start requests are accepted again.
	        stopSelf();
	        runner = null;
            
        }
    };

    /**
     * Log messages are added under the status monitor so that getStatus copies never see a list
     * that is half updated.
     */
    void statusLog(String msg)
    {
		synchronized (status)
		{
    		status.addLogMessage(msg);
		}		                      	
    }

	
	/**
	 * Binder calls arrive on binder threads, concurrently with the worker.
	 */
	private final RarApi.Stub apiEndpoint = new RarApi.Stub() {
				
		@Override
		public void cancel() throws RemoteException {
			if (GD.DEBUG) Log.d(LOG, "cancel"); 
			// The flag stays true until startNewFile clears it for the next archive.
			cancel = true;
		}
		@Override
		public UnrarStatus getStatus() throws RemoteException {
			// Returns a copy taken under the lock, so the worker's later changes don't reach it.
			synchronized (status) {
				// Writing the status to a Parcel and reading it back produces an independent
				// object to return across the binder.
				Parcel p = Parcel.obtain();
				status.writeToParcel(p, 0);
				p.setDataPosition(0);
				UnrarStatus copy = UnrarStatus.CREATOR.createFromParcel(p);
				p.recycle();
				return copy;
			}
		}

	};
	
	
    /**
     * Clears cancel and resets status before starting the thread, so the new worker never sees the
     * previous run's flag or counters.
     */
    void startNewFile()
    {
      	cancel = false;
		synchronized (status)
		{
	        status.status = UnrarStatus.PROCESSING;
	        status.reset();
		}

        startThread();
    }

	
    /**
     * Walks every header in list mode to add up totalSize for progress; returns true on any header
     * error other than ERAR_END_ARCHIVE.
     */
    boolean checkFile()
    {
        statusLog("Checking File...");
    	int RHCode;
        RAROpenArchiveData newInfo;
        
        Unrar rar = new Unrar();
        newInfo = new RAROpenArchiveData();
        newInfo.ArcName = curFileName;
        newInfo.OpenMode = Unrar.RAR_OM_LIST;
        // List mode reads headers without extracting, which is enough to sum the sizes.
        int hArcData = rar.RAROpenArchive(newInfo);
        
        RARHeaderData headdat = new RARHeaderData();
        
        while (true)
        {
        RHCode = rar.RARReadHeader(hArcData, headdat);
            
        if (RHCode != Unrar.ERAR_SUCCESS && RHCode != Unrar.ERAR_END_ARCHIVE)
        {
        	statusLog("...ERROR! Archive corrupt");
            rar.RARCloseArchive(hArcData);
            return true;
        }
        
        if (RHCode == Unrar.ERAR_END_ARCHIVE )
        {
        	statusLog("...File looks OK");
            rar.RARCloseArchive(hArcData);
        	return false;
        }

		synchronized (status)
		{
			// Adds up uncompressed sizes; for example, entries of 100 and 250 give a totalSize of
			// 350 for progress.
			status.totalSize += headdat.UnpSize;
		}
        // skip to the next file
        rar.RARProcessFile(hArcData, Unrar.RAR_SKIP, null, null);
        }
    }
	
	
    /**
     * Canonical paths resolve ".." and symlinks before the comparison. Adding the trailing
     * separator keeps "/a/bc" from counting as inside "/a/b". An IOException propagates to the ZIP
     * catch, which marks the run as failed.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Copies in 1024-byte reads and adds each read to fileExtractedSoFar. A broadcast goes out
     * every 4000 reads, which is about 4 MB when the reads are full. Cancel stops mid-file and
     * leaves a partial output file.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;

        int count = 0;
        while ((read = in.read(buffer)) != -1)
        {
        	out.write(buffer, 0, read);
			synchronized (status) {                    
				status.fileExtractedSoFar += read;	        		// update total extracted file size
            }

			count++;
        	if (count == 4000)
        	{
        		sendBroadcast(broadcastIntent);
				count = 0;
        	}
            if (cancel) { break; }
        }
    }


    /**
     * Follows the UnRAR callback convention: returning -1 asks the library to abort, and 1 lets it
     * continue. While cancel is set, every callback aborts.
     */
    @Override
    public int callBack(int msg, long UserData, long P1, long P2)
    {
        long timeout;
        int ret = -1;
        
        
        if (cancel)
        {	
    		return ret;
        }
        
	       if (msg == Unrar.UCM_PROCESSDATA)
	        {
				synchronized (status) {                    
		        	// For UCM_PROCESSDATA, P2 is the byte count of the block just unpacked. It is
		        	// added both to the current file's total and to the whole archive's total.
		        	status.fileExtractedSoFar += P2;	        		// update total extracted file size
		        	status.extractedSoFar += P2;				// total extracted file size
	            }
	        }
	        else if (msg == Unrar.UCM_NEEDPASSWORD)
	        {
	        	 statusLog("ERROR! Archive needs password, not yet supported!");
	        	 sendBroadcast(broadcastIntent);
	    		return ret;
	        }
	        else if (msg == Unrar.UCM_CHANGEVOLUME)
	        {
	        	// P2 == RAR_VOL_ASK means the next volume was not found, so extraction is aborted;
	        	// otherwise 1 lets it go on to that volume.
	        	if (P2 == Unrar.RAR_VOL_ASK)
	        	{
	        		// the next volume could not be found
		        	statusLog("ERROR! Archive part missing!");
		        	sendBroadcast(broadcastIntent);
		    		return ret;
	        	}
	        	else
	        		return 1;
	        }

	        // Throttles progress broadcasts to one per 500 ms. lastTime starts at 0, so the first
	        // data callback broadcasts immediately.
	        timeout = System.currentTimeMillis() - lastTime;
             if (timeout > 500)
             {
            	 sendBroadcast(broadcastIntent);
                 lastTime = System.currentTimeMillis();
             }
             ret = 1;
        
        return ret;
    }	

}
