package com.zalbevo.powernzb.ActivityFileMan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.RAR.UnrarStatus;
import com.zalbevo.powernzb.RarApi;
import com.zalbevo.powernzb.Service.UnrarService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Wraps the unrar progress screen for use inside a fragment. Progress comes from the bound service
 * when connected, otherwise from the status file it leaves in the cache dir.
 */
public class UnrarFragmentView {
	final String LOG = "UnrarView";
	
	View view_;
	
	FileManFragment top_;
	
	ListView list_;
	
	TextView archiveTextView_;
	TextView filenameTextView_;
	ProgressBar totalProgBar_;
	ProgressBar fileProgBar_;
	TextView    logTextView_;
	ScrollView  logScrollView_;
	Button cancelButton_;
	
	Context ctx_;
	RarApi rarParApi = null;
	boolean rarBound_ = false;
	final Handler dealyedHandler = new Handler();
	UnrarStatus rarStatus = new UnrarStatus();

	// Constructor all set up but for the constructor simulation,
	//  can't be called by normal code as it needs context to run
	//  onCreate();
	public UnrarFragmentView()
	{
		
	}
	
	// Constructor to be used to mimic an activity object
	// from within a fragment, straight off -
	//  onCreate()  then  onCreateView()  should be called
	//  and will do all the view inflating etc 
	public UnrarFragmentView(FileManFragment top)
	{
		top_= top;
		ctx_ = top_.getActivity();
		onCreate(null);
		LayoutInflater inflater = (LayoutInflater) ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onCreateView(inflater,null,null);
	}

	public void onCreate(Bundle savedInstanceState)
	{

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LayoutInflater mInflater = (LayoutInflater) ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view_ = mInflater.inflate(R.layout.unrar_view, null);
		archiveTextView_  = (TextView) view_.findViewById(R.id.unrar_view_archive_textview);
		filenameTextView_ = (TextView) view_.findViewById(R.id.unrar_view_filename_textview);
		totalProgBar_     = (ProgressBar) view_.findViewById(R.id.unrar_view_total_progress);
		fileProgBar_      = (ProgressBar) view_.findViewById(R.id.unrar_view_file_progress);
		logTextView_      = (TextView) view_.findViewById(R.id.unrar_view_log_textview);
		logScrollView_    = (ScrollView) view_.findViewById(R.id.unrar_view_log_scrollview);
		
		cancelButton_ = (Button) view_.findViewById(R.id.unrar_view_cancel_button);
		cancelButton_.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The saved status file is deleted when no service is bound and no dialog appears,
				// or once the cancel is confirmed.
				final File stat_file = new File(AppSettings.getCacheDirFile(ctx_),"rar_status.dat");
				if (rarParApi==null) stat_file.delete();
				if (rarParApi!=null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(ctx_);
				    
				    alert.setMessage("Cancel Extraction?");

				    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	stat_file.delete();
				    	try {
							// Checked again because the service may disconnect while the dialog is
							// open.
							if (rarParApi!=null) 
								rarParApi.cancel();
						} catch (RemoteException e) {
						}
				    }
				    });

				    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				        // Canceled.
				    	dialog.cancel();
				    }
				    });
				    alert.show();
				}
			}
		});
		
		return view_;
	}

	public void extractFile(File file)
	{
		newRarExtract(file);
		getRarStatus();
	}

	ServiceConnection unrarServiceConection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			if (GD.DEBUG) Log.i(LOG,"Service bound ");
			rarParApi = RarApi.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			if (GD.DEBUG) Log.i(LOG,"Service Unbound ");
			rarParApi = null;
			// After the service goes away, one more status read runs 2 seconds later, falling back
			// to the file on disk, so the final state is still shown. Removing first keeps
			// repeated disconnects from queuing several reads.
			dealyedHandler.removeCallbacks(delayedRarStatusUpdate);
			dealyedHandler.postDelayed(delayedRarStatusUpdate,2000);
			
			
		}
	};

	private Runnable delayedRarStatusUpdate = new Runnable() {
		@Override
		public void run() {
			if (GD.DEBUG) Log.d(LOG,"delayedParStatusUpdate");
			getRarStatus();
		}
	};
	
	
	private void getRarStatus()
	{

		if (rarParApi!=null) {
			if (GD.DEBUG) Log.d(LOG,"SENDING GET STATUS");
			try {
				rarStatus = rarParApi.getStatus();
				updateRarProgressView();
			} catch (RemoteException e1) {
				if (GD.DEBUG) Log.e(LOG,"updaterarProgress error with service: "+e1.toString());
			}
		}
		else {
			if (GD.DEBUG) Log.d(LOG,"rarParApi is NULL for getRarStatus");
			
			File cacheDir = AppSettings.getCacheDirFile(ctx_);
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(cacheDir,"rar_status.dat"));
				ObjectInputStream in = new ObjectInputStream(fis);
				rarStatus = (UnrarStatus) in.readObject() ;
				if (GD.DEBUG) Log.d(LOG,"Loaded rar status from disk");
				in.close();
				updateRarProgressView();
				return;
			} catch (IOException e) {
				if (GD.DEBUG) Log.e(LOG,"Error loading rar_status.dat "+e.toString());
			} catch (ClassNotFoundException e) {
				if (GD.DEBUG) Log.e(LOG,"Error loading rar_status.dat "+e.toString());
			} finally {
				IOUtils.closeQuietly(fis);
			}
			// If the file is missing or unreadable, an empty status is shown so the view resets
			// and doesn't keep stale values.
			rarStatus = new UnrarStatus();
			updateRarProgressView();
		}

	}

	String lastArchiveText = new String();
	String lastFilename = new String();
	

	private void updateRarProgressView()
	{
		
		if (GD.DEBUG) Log.d(LOG,"got :"+rarStatus.toString());

		// Ready is green, processing blue, error red; any other value keeps the current colour.
		if (rarStatus.status==UnrarStatus.READY)
			archiveTextView_.setTextColor(Color.GREEN);
		else if (rarStatus.status==UnrarStatus.ERROR)
			archiveTextView_.setTextColor(Color.RED);
		else if (rarStatus.status==UnrarStatus.PROCESSING)
			archiveTextView_.setTextColor(0xFF1467E4); // blue

		// Text is only set when it changed, which cuts needless view updates. The null check also
		// covers a status with no archive yet.
		if ((rarStatus.ArcName!=null)
				&&( rarStatus.ArcName.contentEquals(lastArchiveText)!=true)) {
			// only call set text if needed, otherwise too many view updates
			archiveTextView_.setText(rarStatus.ArcName);
			lastArchiveText = rarStatus.ArcName;
		}

		// while we don't call the textview setText() unneed dupe also need
		// to chec the  filneame is not null to prevent a crash
		if ((rarStatus.FileName!=null)
				&&( rarStatus.FileName.contentEquals(lastFilename)!=true)) {
			filenameTextView_.setText(rarStatus.FileName);
			lastFilename = rarStatus.FileName;
		}


		// Sizes are shown in KiB so that long byte counts fit the int progress range; a value
		// under 1024 bytes shows as 0.
		totalProgBar_.setMax((int)(rarStatus.totalSize/1024));
		totalProgBar_.setProgress((int)(rarStatus.extractedSoFar/1024));

		fileProgBar_.setMax(rarStatus.UnpSize/1024);
		fileProgBar_.setProgress((int)(rarStatus.fileExtractedSoFar/1024));

		// draw the log into ou labels
		StringBuilder log = new StringBuilder();
		// The log is a ring buffer: walk from logTop, wrapping to 0 at the array end, until
		// logBottom. Equal indices give an empty log, e.g. top 8, bottom 2, length 10 prints
		// 8,9,0,1.
		int n = rarStatus.logTop;
		while (n!=rarStatus.logBottom) {
			log.append(">"+rarStatus.log[n]+"\n");
			n++;
			if (n>=rarStatus.log.length)
				n=0;
		}

		logTextView_.setText(log);

		// Scrolling is posted so it runs after the new text has been laid out; otherwise it would
		// not reach the true bottom.
		logScrollView_.post(new Runnable() {

			@Override
			public void run() {
				logScrollView_.fullScroll(ScrollView.FOCUS_DOWN);			
			}
		});

	}
	private void newRarExtract(File file)
	{
		if (GD.DEBUG) Log.d(LOG,"newRarExtract: file = "+file.toString());
		Intent svc = new Intent(UnrarService.class.getName());
		if (GD.DEBUG) Log.d(LOG,"stating service");
		svc.putExtra("file", file.toString());
		ctx_.startService(svc);
		// Bound through the application context so the binding is not tied to the activity. Flag 0
		// means the service is not created by binding, so startService must come first. The
		// binding of an earlier extraction is released first.
		if (rarBound_) ctx_.getApplicationContext().unbindService(unrarServiceConection);
		boolean bound = rarBound_ = ctx_.getApplicationContext().bindService(svc, unrarServiceConection, 0);
		if (GD.DEBUG) Log.d(LOG,"newRarExtract: bound = "+bound);
	}
	
	/**
	 * Does nothing until onCreateView has run.
	 */
	public void updateView() {
		if (view_!=null) {
			getRarStatus();
		}
	}

	/**
	 * onResume and onPause must be called in pairs, since unregistering a receiver that was never
	 * registered throws.
	 */
	public void onResume() {
		ctx_.registerReceiver(broadcastReceiver, new IntentFilter(UnrarService.BROADCAST_ACTION));
		getRarStatus();
	}

	public void onPause() {
		ctx_.unregisterReceiver(broadcastReceiver);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {			
			// either show a message and refresh the files, or refresh the status
			if (intent.getBooleanExtra("toast", false)==true) {
				// A toast broadcast means extraction has finished, so the file list is reloaded;
				// every other broadcast only refreshes progress.
				Toast.makeText(ctx_, intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
				top_.fileManUpdate();
			}
			else {
				getRarStatus();
			}
		}
	};
}
