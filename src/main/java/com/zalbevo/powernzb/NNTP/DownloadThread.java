/*
 * Runs one worker that downloads article segments of queued files from a news server and decodes
 * them into a temporary file. A coordinator hands work over through downloadPart, which puts the
 * item on a one-slot queue. The run loop reports through threadCallback, marks itself ready, then
 * blocks on take. Each segment is fetched either natively or through NNTPConnection into a byte
 * buffer and decoded into the file name plus _tmp. That file is renamed once all parts are
 * complete. The outcome of each segment is kept in lastError, and status and file fields are
 * shared with other threads working on the same QueuedFile.
 */
package com.zalbevo.powernzb.NNTP;

import android.util.Log;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.DownloadThreadCallbackInterface;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.QueuedFilePart;
import com.zalbevo.powernzb.YENC.DecodingException;
import com.zalbevo.powernzb.YENC.YEncDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DownloadThread extends Thread {
		
	/**
	 * Pairs a queued file with one segment index; the constructor looks the segment up in
	 * getParts(), so segmentNbr must be a valid index into that array.
	 */
	public static class DownloadThreadItem {
			final QueuedFile file;
			final int segmentNbr;
			final QueuedFilePart segment;
			final boolean sequential;
			
			public DownloadThreadItem(QueuedFile file, int segmentNbr, boolean sequential)
			{
				this.file = file;
				this.segmentNbr = segmentNbr;
				this.segment = file.getParts()[this.segmentNbr];
				this.sequential = sequential;
			}
	}	
	
	String LOG="DownloadThread";
	boolean useNative = true;
	int nbr;

	
	/**
	 * True while the run loop is waiting for its next item; readyLock guards it so ready() and
	 * stopThread read a consistent value.
	 */
	Boolean ready=false;
	final Object readyLock=new Object();
	boolean result=false;
	boolean endMe=false;
	boolean disconnect=false;
	YEncDecoder yenc=new YEncDecoder();
	
	/**
	 * Outcome of the current segment as run sets it: 0 success, 1 output file error, 2 no filename
	 * found, 3 decode error, 4 connection failure or stop, 5 article missing, 6 target file
	 * already exists.
	 */
	int lastError=0;
	
	DownloadThreadCallbackInterface callback;
	/**
	 * Capacity one, so a put in downloadPart blocks until the run loop has taken the previous
	 * item.
	 */
	BlockingQueue<DownloadThreadItem> queue= new ArrayBlockingQueue<DownloadThreadItem>(1);
	ServerCredentials server_;
	
	
	boolean running=true;
	
	byte[] buffer;
	NNTPConnection nntp;

	NativeNNTPConnection nntpNative;
	
	int throttleSpeed;
	/**
	 * Set when the item is handed over, so the throttle pause in run counts queueing and download
	 * time together.
	 */
	long timeStart;
	
	public DownloadThread(int nbr,ServerCredentials server,DownloadThreadCallbackInterface cb) {
		server_=server;
		callback=cb;
		LOG=LOG+nbr;
		this.nbr=nbr;
		// Read once here; run builds only the connection kind this flag selects, and every later
		// branch tests the same flag.
		useNative = AppSettings.turboDownload;	
		
	}

	
	/**
	 * Clears ready before queueing so this thread is not reported free again, and sets processing
	 * to 1 under the status lock to claim the segment; a throttleSpeed_ of zero or less turns
	 * throttling off.
	 */
	public void downloadPart(DownloadThreadItem item,int throttleSpeed_)
	{
		if (throttleSpeed_ > 0) {
			throttleSpeed = throttleSpeed_;
			timeStart = System.currentTimeMillis();
		} else {
			throttleSpeed = 0;
		}

		synchronized (readyLock) {
			ready=false;
		}
		synchronized (item.segment.status)
		{
			item.segment.status.processing=1;
		}
		try {
			queue.put(item);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Asks the next download attempt to drop the current server connection first; run clears the
	 * flag once it has done so.
	 */
	public void setDisconnect () {
		disconnect=true;
	};
		
	public boolean ready() {
		synchronized(readyLock)
		{
			return ready;
		}
	}

	/**
	 * Interrupts only while ready is true, when the loop is blocked in take, so a download in
	 * progress runs on; the loop then sees running false and leaves.
	 */
	public synchronized void  stopThread()
	{
		running=false;			
		
		synchronized (readyLock) {
			if (ready==true)
				interrupt();
		}
	}
	
	public void run() {

		// Setting 0 lowers and 2 raises the priority; any other value keeps the default.
		if (AppSettings.downloadThreadPriority == 0) {
			if (GD.DEBUG) Log.d(LOG, "Thread Priority MIN");
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		} else if (AppSettings.downloadThreadPriority == 2) {
			if (GD.DEBUG) Log.d(LOG, "Thread Priority MAX");
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		}

		//*********** PER-THREAD SETTINGS HERE
		int bufferSize = 950000;
		NntpResponse respNative = new NntpResponse();
		
		if (useNative)
		{
			nntpNative= new NativeNNTPConnection(nbr,server_);
		}
		else {
			// Starts at 950000 bytes and grows by 200000 after a body does not fit, while still
			// below 2000000.
			buffer = new byte[bufferSize];

			nntp=new NNTPConnection(server_,GD.TIMEOUT,60000);
		}
		//***********
		
		int len=0;
		
		while (true) {
			
			DownloadThreadItem item = null;		
			
			try {		
				
				if (GD.DEBUG) Log.d(LOG,"Thread "+nbr+" calling callback");
				// Reports that the thread is free for new work; ready is set only after the
				// callback returns.
				callback.threadCallback(this);

				synchronized(readyLock)
				{
					ready=true;
				}

				if(!running) break;						
				item = queue.take();

				lastError=0;
			} catch (InterruptedException e) {
				
				if (GD.DEBUG) Log.d(LOG,"Thread "+nbr+" has been interrupted");
				if(!running) break;
			}		

			
			// Up to five attempts: an IOException disconnects and tries again, while any other
			// result, including a missing article, leaves the loop at once.
			for (int tries=0;tries<5 && running;tries++)
			{
				try {
					// The group rotates with the segment's incompletes count, so each miss asks
					// another group of the file; with 3 groups and incompletes 4 it uses index 1.
					String group = item.file.getGroups()[item.segment.status.incompletes % item.file.getGroups().length];
					if (useNative)
					{
						if (disconnect)
						{
							if (GD.DEBUG) Log.d(LOG, "DISCONNECT server = " + server_.toString());		
							nntpNative.disconnect(respNative,server_);
							disconnect=false;
						}						
						nntpNative.downloadSegment(group,item.segment.segArticleID, respNative);
						len=respNative.response;
					} else {
						if (disconnect)
						{
							if (GD.DEBUG) Log.d(LOG, "DISCONNECT server = " + server_.toString());

							nntp.tryDisconnect();
							disconnect=false;
						}
						len = nntp.downloadSegment(
									group,item.segment.segArticleID,buffer);
						// Message too big, increase buffer size
						if (len == -2 && bufferSize < 2000000) {
							// The larger buffer serves a later attempt; this one still ends with
							// len -2 and goes down the missing-article path.
							bufferSize += 200000;
							if (GD.DEBUG) Log.e(LOG, "Resizing buffer, new size = " + bufferSize);
							buffer = new byte[bufferSize];
						}
					}		
					lastError=0;
					break;
				}
				catch (IOException e)
				{
					if (GD.DEBUG) Log.e(LOG,"n="+item.segmentNbr+" "+ e.toString());
					if (useNative) nntpNative.disconnect(respNative,server_);
					else nntp.tryDisconnect();
					lastError=4;
				}
				
				if (lastError==0)
					break;
			}
			
					
			// A stop during the attempts counts as a connection failure, so the segment is not
			// marked complete.
			if (!running) lastError=4;	
			
			
			if (GD.DEBUG) Log.d(LOG,"Length got for seg "+item.segmentNbr+" = "+len+" id = "+item.segment.segArticleID);			

			if (lastError==0) {
				if (len>0) {
					
					callback.downloadSizeCallback(len);
					if (useNative) {
						
						// Only a segment that finds no filename yet asks the native side for one;
						// baseName keeps just its last path element.
						if (item.file.fileName_ == null) {
							nntpNative.getFilename(respNative);
							if (respNative.isOK==1 && respNative.detail.length()>1 && baseName(respNative.detail)!=null)
							{
								item.file.fileName_=baseName(respNative.detail);
								item.file.encoding_=respNative.response;
								
								File checkExists=new File(item.file.filePath_,item.file.fileName_);
								if (checkExists.exists()) {
									if (GD.DEBUG) Log.d(LOG,"File already exists! Not re-downloading");															
									lastError=6;		
								} else {
									if (GD.DEBUG) Log.d(LOG,"File not exists");
									// Make sure there isn't an old temp file left over
									new File(item.file.filePath_,item.file.fileName_+"_tmp").delete();
								}
								
								if (lastError==0) {
									File rootDir=new File(item.file.filePath_);
									
									if (!rootDir.exists()) {
										rootDir.mkdirs();
									}
								}
								
							} else {
								if (GD.DEBUG) Log.e(LOG,"Error trying to find filename ");
								lastError=2;		
							}
						}
						if (lastError==0) {
								// The native side writes the decoded segment straight into the
								// _tmp file, so no Java stream is opened on this path.
								nntpNative.decode(respNative, (item.file.filePath_+"/"+item.file.fileName_+"_tmp"),item.file.encoding_,item.segmentNbr);
								if (respNative.error==0) {
									item.file.completedSize_+=respNative.response;
									item.segment.segSize=respNative.response;
								} else {
									lastError=3;	
								}
						}						

					} else {
					// fileLock_ serializes access to the file's single output stream, so segments
					// are appended in the order threads reach this block.
					synchronized(item.file.fileLock_) {
					
					int file_seg_len=0;
					
					if (item.file.file_ == null) {
					
					if (item.file.fileName_==null) {
						String filename=null;

						try {
							YEncDecoder.FilenameType ret=yenc.getFileName(buffer, len);
							if (ret != null) {
								filename=baseName(ret.filename);
								item.file.encoding_=ret.type;
							}
						} catch (DecodingException e) {
							if (GD.DEBUG) Log.e(LOG,"Error trying to find filename: "+e.toString());
	
							lastError=2;
						}
						if (filename!=null) {
							synchronized (item.file){
								item.file.fileName_=filename;
								File checkExists=new File(item.file.filePath_,item.file.fileName_);
								if (checkExists.exists()) {
									if (GD.DEBUG) Log.d(LOG,"File already exists! Not re-downloading");
															
									lastError=6;		
								} else {
									if (GD.DEBUG) Log.d(LOG,"File not exists");
								}
							}									
						} else {
							if (GD.DEBUG) Log.e(LOG,"Filename is null, ERROR");
							lastError=2;
						}
					}
					if (lastError==0) {						
						File outfile=new File(item.file.filePath_,item.file.fileName_+"_tmp");
						
						File rootDir=new File(item.file.filePath_);
						
						if (!rootDir.exists()) {
							rootDir.mkdirs();
						}
						
						
						if (GD.DEBUG) Log.d(LOG,"File = "+outfile.toString());
						try {
							item.file.file_=new FileOutputStream(outfile);
	
						} catch (FileNotFoundException e) {
							lastError=1;
							e.printStackTrace();
						}
					}
					// END: if (item.file.file_ == null)
					}
					// Decode segment into output file
					if (lastError==0) {
						try {
							file_seg_len=0;
							// Encoding 0 is yEnc and 1 is UU, which is told whether this is the
							// first segment; any other value leaves file_seg_len at 0.
							if (item.file.encoding_==0)
								file_seg_len=yenc.decode(buffer, len, item.file.file_);
							else if (item.file.encoding_==1)
								file_seg_len=yenc.UUdecode(buffer, len,	(item.segmentNbr==0),item.file.file_);

							item.file.completedSize_+=file_seg_len;
							item.segment.segSize=file_seg_len;
						} catch (DecodingException e) {
							lastError=3;
							e.printStackTrace();
						} catch (IOException e) {
							lastError=1;
							e.printStackTrace();
						}
						
					}
					} // synchronized
			} // end else for useNative
			} else {
					//data missing?!?
					lastError=5;
					
					if (GD.DEBUG) Log.e(LOG,"Part "+item.segmentNbr+" not on server?");
					if (useNative) nntpNative.disconnect(respNative,server_);
					else nntp.tryDisconnect();
					item.segment.status.incompletes++;

					
					// From the sixth miss the part is given up: a later part is filled with zeros
					// the size of part 0, while part 0 cannot be filled; either way lastError
					// becomes 0, so the segment counts as complete.
					if (item.segment.status.incompletes > 5)
					{
						if (item.segmentNbr > 0)
						{
							int probablePartSize = item.file.parts_[0].segSize;
							if (GD.DEBUG) Log.e(LOG,"Trying to fill in incomplete file, size of part 0 = "+probablePartSize);
							
							synchronized (item.file.fileLock_) {
								if (item.file.file_ != null) {
									Arrays.fill(buffer, (byte)0);
	
									try {
										item.file.file_.write(buffer, 0, probablePartSize);
									} catch (IOException e) {};
	
									item.file.completedSize_+=probablePartSize;
								}
							}
						} else
						{
							if (GD.DEBUG) Log.e(LOG,"Cant get first part, skipping, file corrupt ");
						}

						item.file.nbrMissingParts_++;
						lastError=0;
					}
			}
			} else {
				Log.e(LOG,"Could not connect");
				if (useNative) nntpNative.disconnect(respNative,server_);
				else nntp.tryDisconnect();
			}
			
			// The file is done once every part's complete flag is set; the stream is then closed
			// and the _tmp file renamed to its final name.
			if (lastError==0) {
				item.segment.status.complete=1;
				
				int complete=1;
				for (int n=0; n< item.file.nbrParts_;n++) {
					QueuedFilePart.Status s=item.file.getParts()[n].status;
					if (s.complete==0) {
						complete=0;
					}
				}
				if (complete==1) {
					item.file.status_=2;
					synchronized (item.file.fileLock_) {
					if (item.file.file_ != null) {
						try {					
							item.file.file_.close();
						
							File rename=new File(item.file.filePath_,item.file.fileName_+"_tmp");
	
							if (rename.exists()) {
								rename.renameTo(new File(item.file.filePath_,item.file.fileName_));
							}
										
							if (GD.DEBUG) Log.d(LOG,"Closing file");
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if (useNative) {
						// In native mode there is no Java stream to close, so only the rename is
						// needed.
						File rename=new File(item.file.filePath_,item.file.fileName_+"_tmp");

						if (rename.exists()) {
							rename.renameTo(new File(item.file.filePath_,item.file.fileName_));
						}
					}
					}
				}
			} else if (lastError==6) {
				//file already exists
				item.segment.status.complete=1;
				item.file.status_=2;
			} else if (lastError==2) {
				item.segment.status.complete=1;
				item.file.nbrMissingParts_++;
				item.file.status_=2;
			}
			
			
			if (throttleSpeed > 0 && running) {
				long mticker = System.currentTimeMillis();
		        // throttleSpeed acts as bytes per millisecond: len 500000 at speed 100 expects
		        // 5000 ms, and if 3000 ms have passed since downloadPart the thread sleeps 2000
		        // ms.
		        long timeExpected = len / throttleSpeed;
		        long timeTaken = mticker - timeStart;
				if (GD.DEBUG) Log.d(LOG,"throttleSpeed = "+throttleSpeed+" timeExpected = "+timeExpected
						+" timeTaken = "+timeTaken);

				long diff = timeExpected-timeTaken;
				if (diff > 0) {
					try {
						Thread.sleep(diff);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
			
			// Released after every outcome, including failures.
			item.segment.status.processing=0;
			
		}
	
		
		// Closes whichever connection kind this thread built.
		if (!useNative)
			nntp.tryDisconnect();
		else
			nntpNative.disconnect(respNative,server_);
		
		if (GD.DEBUG) Log.d(LOG,"Thread exiting");
	}
	
	public boolean getResult() {
		return result;
	}

	/**
	 * Keeps only the last path element so output lands directly in filePath_; returns null for an
	 * empty name, "." or "..", e.g. "a/b/c.rar" gives "c.rar".
	 */
	private static String baseName(String name) {
		if (name == null) return null;
		String base = new File(name).getName();
		if (base.length() == 0 || base.equals(".") || base.equals("..")) return null;
		return base;
	}
}
