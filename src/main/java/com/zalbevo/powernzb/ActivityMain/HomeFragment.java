/*
 * Home tab of the downloader: it shows live download speed, ETA, free space and connection type
 * from the download service's broadcasts, and turns user actions into calls on the bound
 * NNTPDownloadApi. Loading an NZB goes file picker result → loadNzb → LoadNzbFile parses in the
 * background into currentNZBFile → options dialog (onCreateDialog/onPrepareDialog) →
 * sendFilesToService, which queues each file with the service and clears currentNZBFile. For
 * several files, multiFileLoad holds the paths still to parse; each successful parse sends its
 * files straight to the service and starts the next one. Shutdown sets shutting_down and waits for
 * the service's finish broadcast, with a watchdog thread that gives up after about ten seconds.
 */
package com.zalbevo.powernzb.ActivityMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.AboutDialog;
import com.zalbevo.powernzb.Analytics;
import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.FileDialog.FileDialog;
import com.zalbevo.powernzb.FileDialog.SelectionMode;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.HelpDialog;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.NZB.NZB;
import com.zalbevo.powernzb.NZB.NZBFileCollection;
import com.zalbevo.powernzb.NZB.NzbFile;
import com.zalbevo.powernzb.NZB.NzbUtils;
import com.zalbevo.powernzb.NZBFile;
import com.zalbevo.powernzb.PowerNzbActivity;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.Service.NNTPDownloadService;
import com.zalbevo.powernzb.SettingsActivity;
import com.zalbevo.powernzb.TabFragmentInterface;
import com.zalbevo.powernzb.utils.AlphanumComparator;
import com.zalbevo.powernzb.utils.EditCatagories;
import com.zalbevo.powernzb.utils.SingleMediaScanner;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LineGraphView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;
import org.xml.sax.SAXException;

public class HomeFragment extends SherlockFragment implements TabFragmentInterface {

	final String LOG = "MainActivity";
	PowerNzbActivity top_;
	NNTPDownloadApi nntpDownloadApi = null;
	/**
	 * Request code for the file picker, so onActivityResult can tell its result from the settings
	 * screen's.
	 */
	int REQUEST_LOAD = 1;
	int SETTINGS=2;
	/**
	 * Dialog id passed to the activity's showDialogChooser and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_LOAD_NZB_OPTIONS = 0;

	/**
	 * Result of the last successful parse, waiting for the options dialog; sendFilesToService sets
	 * it back to null once the files are queued.
	 */
	NZBFile currentNZBFile;
	/**
	 * Paths not yet parsed in a multi-file load. Null means single-file mode, and most branches
	 * below check this to choose between the two flows.
	 */
	ArrayList<String> multiFileLoad=null;
	/**
	 * Category path used as the folder prefix for every file of a multi-file load; an empty string
	 * means the download dir itself.
	 */
	String multiSelectCatagory="";
	/**
	 * Set only by shutdown() when partial files are saved. It gates the finish broadcast and keeps
	 * the watchdog loop running.
	 */
	boolean shutting_down=false;
	/**
	 * True between onPause and onResume. While set, the receiver still feeds the graph but skips
	 * the text and redraw updates.
	 */
	boolean viewPaused;

	LocalBroadcastManager localBroadcastManager;

	TextView serviceMessageTextView;
	TextView dlSpeedTextView;
	TextView etaTextView;
	TextView spaceLeftTextView;
	ImageView connectionImageView;
	boolean disableGraph;
	GraphView dlGraphView;

	private AdView adView;

	/**
	 * Receives the service's broadcasts. A "finish" extra ends a pending shutdown; any other
	 * broadcast carries speed, remaining bytes and a status message for the display.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// update our GUI controls...
			boolean finish = intent.getBooleanExtra("finish", false);
			if (finish) {
				if(GD.DEBUG)
					Log.d(LOG, "got FINISH broadcast");
				// A finish broadcast only closes the activity when shutdown() started a safe
				// shutdown. Clearing shutting_down also ends the watchdog loop.
				if(shutting_down) {
					if(shutdownDialog!=null) {
						shutdownDialog.dismiss();
					}
					shutdownDialog=null;
					shutting_down = false;
					top_.finish();
				}
			}
			else
			{
				// The speed is added to the graph even while paused, so its history has no gap
				// after the view resumes.
				float dlspeed = intent.getFloatExtra("dl_speed",0);
				dlSpeedTextView.setText(GD.humanReadableByteCount((long)dlspeed, true) + "/sec");
				if(!disableGraph)
					dlGraphView.addFixedValue(dlspeed);

				if(!viewPaused) {
					long total_size = intent.getLongExtra("total_proc_size", 0);
					// Wi-Fi and mobile connections get their own icons; any other type, including
					// none, shows the disconnected icon.
					int connectionType = GD.getConnectionType(top_);
					String serviceMessage = intent.getStringExtra("message");

					dlGraphView.invalidate();
					dlGraphView.contentView.invalidate();
					dlGraphView.viewVerLabels.invalidate();

					serviceMessageTextView.setText(serviceMessage);

					String eta_text;
					if(total_size>0) {
						if((long) dlspeed <= 0) {
							eta_text="Forever!! ("+
									GD.humanReadableByteCount(total_size, true)+")";
						}
						else
						{
							// Whole seconds left, from remaining bytes over bytes per second. For
							// example, 7,200,000 bytes at 1000 B/s gives 7200 s, shown as
							// "2:00:00". Speeds below 1 B/s are handled above, so this never
							// divides by zero.
							long eta_seconds = total_size / (long) dlspeed;

							// Hours are not wrapped; minutes and seconds are taken modulo 60.
							eta_text = String.format("%d:%02d:%02d",
									eta_seconds/3600, eta_seconds/60 %60, eta_seconds%60)+" ("+
									GD.humanReadableByteCount(total_size, true)+")";
						}
					}
					else
					{
						eta_text="No Downloads";
					}

					etaTextView.setText(eta_text);

					// Free space is read again on every broadcast, so it drops as downloads fill
					// external storage.
					spaceLeftTextView.setText(GD.humanReadableByteCount(GD.getSDFreeSpace(top_),true));

					if(connectionType == ConnectivityManager.TYPE_WIFI)
						connectionImageView.setImageResource(R.drawable.wifi);
					else if(connectionType == ConnectivityManager.TYPE_MOBILE)
						connectionImageView.setImageResource(R.drawable.mobile);
					else
						connectionImageView.setImageResource(R.drawable.disconnected);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Takes whatever API handle is already held globally, because the service may be bound
		// before this fragment exists; connectDLService replaces it later.
		nntpDownloadApi = GD.nntpDownloadApi;
		top_ = ((PowerNzbActivity)getActivity());
		AppSettings.reloadServerSettings(top_);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.main_activity, null);
		adView = (AdView) mainView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                .build();
        adView.loadAd(adRequest);

		// The graph on/off state is read once here. After that, only the drawer checkbox changes
		// it.
		disableGraph = AppSettings.getBoolOption(top_,"disable_graph",false);
		dlSpeedTextView = (TextView) mainView.findViewById(R.id.main_activity_dl_speed_text);
		etaTextView = (TextView) mainView.findViewById(R.id.main_activity_eta_text);
		spaceLeftTextView = (TextView) mainView.findViewById(R.id.main_activity_space_left_text);
		serviceMessageTextView = (TextView) mainView.findViewById(R.id.main_activity_service_message);
		connectionImageView = (ImageView) mainView.findViewById(R.id.main_activity_connection_imageview);

		/////////////////////////////////////////////////////////////////////////////////
		// Buttons

		Button pausebutton = (Button) mainView.findViewById(R.id.main_activity_pause_button);
		pausebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(nntpDownloadApi!=null) {
					try {
						nntpDownloadApi.pause();
					} catch (RemoteException e) {
						Toast.makeText(top_, "Not connected to service", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		Button resumebutton = (Button) mainView.findViewById(R.id.main_activity_resume_button);
		resumebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(nntpDownloadApi!=null) {
					try {
						nntpDownloadApi.resume();
					} catch (RemoteException e) {
						Toast.makeText(top_, "Not connected to service", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		Button helpbutton = (Button) mainView.findViewById(R.id.main_activity_help_button);
		helpbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				HelpDialog.show(top_);
			}
		});

		Button logcat = (Button) mainView.findViewById(R.id.main_activity_logcat_on);
		logcat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d("Power NZB", "Set logcat_on");
				AppSettings.setBoolOption(top_,"logcat_on",true);
			}
		});

		/////////////////////////////////////////////////////////////////////////////////////
		SlidingDrawer optionsDrawer= (SlidingDrawer) mainView.findViewById(R.id.main_activity_options_drawer);
		// Checkbox clicks write their setting at once. The throttle speed text is only read and
		// saved when the drawer closes.
		final CheckBox auto_shut = (CheckBox) mainView.findViewById(R.id.main_activity_auto_shutdown_cb);
		final CheckBox disable_graph = (CheckBox) mainView.findViewById(R.id.main_activity_disable_graph);
		final CheckBox throttle_enable = (CheckBox) mainView.findViewById(R.id.main_activity_throttle_enable);
		final EditText throttle_speed = (EditText) mainView.findViewById(R.id.main_activity_throttle_speed);
		final CheckBox screen_on = (CheckBox) mainView.findViewById(R.id.main_activity_sceen_on);
		final CheckBox use_alt_server = (CheckBox) mainView.findViewById(R.id.main_activity_use_alt_server);

		optionsDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				// Each time the drawer opens, the widgets are refilled from the current settings,
				// so changes made elsewhere show up here.
				auto_shut.setChecked(AppSettings.autoShutdown);
				disable_graph.setChecked(disableGraph);
				throttle_enable.setChecked(AppSettings.throttle);
				throttle_speed.setText(Integer.toString(AppSettings.throttleSpeed));
				screen_on.setChecked(AppSettings.screenOn);
				use_alt_server.setChecked(AppSettings.useAltServer);
			}
		});

		optionsDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				try {
					// Empty or non-numeric input falls back to 300. For example, "abc" saves 300,
					// while "150" saves 150.
					AppSettings.throttleSpeed=Integer.parseInt(throttle_speed.getText().toString());
				}
				catch (NumberFormatException e){
					AppSettings.throttleSpeed=300;
				}
				AppSettings.setIntOption(top_, "throttle_speed",AppSettings.throttleSpeed);
				AppSettings.setBoolOption(top_,"auto_shutdown",AppSettings.autoShutdown);
				AppSettings.setBoolOption(top_,"screen_on",AppSettings.screenOn);
				// The settings are reloaded before setLineColour, so the graph colour follows the
				// throttle state just saved. The service is then told to reload its copy.
				AppSettings.reloadSettings(top_);

				setLineColour();

				if(nntpDownloadApi!=null) {
					try {
						nntpDownloadApi.reloadSettings(null);
					} catch (RemoteException e) {
						Toast.makeText(top_, "Not connected to service", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		auto_shut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppSettings.autoShutdown = ((CheckBox)v).isChecked();
				AppSettings.setBoolOption(top_,"auto_shutdown",AppSettings.autoShutdown);
			}
		});

		throttle_enable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppSettings.throttle = ((CheckBox)v).isChecked();
				AppSettings.setBoolOption(top_,"throttle_enable",AppSettings.throttle);
			}
		});

		screen_on.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppSettings.screenOn = ((CheckBox)v).isChecked();
				AppSettings.setBoolOption(top_,"screen_on",AppSettings.screenOn);
				top_.setKeepScreenOn(AppSettings.screenOn);
			}
		});

		disable_graph.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				disableGraph = ((CheckBox)v).isChecked();
				AppSettings.setBoolOption(top_,"disable_graph",disableGraph);
			}
		});

		use_alt_server.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The box can only be ticked when the alternative server is enabled in settings.
				// Otherwise it is unticked again and nothing is saved.
				if(!AppSettings.altServerEnabled) {
					((CheckBox)v).setChecked(false);
					Toast.makeText(top_, "Please Enable the Alternative Server in Settings", Toast.LENGTH_LONG).show();
				} else
					AppSettings.setBoolOption(top_, "use_alt_server", ((CheckBox)v).isChecked());
			}
		});
		
		top_.setKeepScreenOn(AppSettings.screenOn);
		////////////////////////////////////////////////////////////////
		
		// Make dirs

		AppSettings.checkDownloadDirOK(top_);

		/////////////////////////////////////////////////////////////
		// Setts up graph

		GraphView.GraphViewSeries exampleSeries = new GraphView.GraphViewSeries(new GraphView.GraphViewData[] {
				new GraphView.GraphViewData(0, 0)
		});

		// The graph is added to the layout in code. It starts with a single (0,0) point and
		// receives values through addFixedValue in the receiver.
		dlGraphView = new LineGraphView(
				top_ 				// context
				, "Download Speed"	// heading

				, 100
				);

		dlGraphView.addSeries(exampleSeries); // data

		dlGraphView.setHorizontalLabels(null);
		dlGraphView.setScalable(false);
		dlGraphView.setShowLegend(false);


		LinearLayout layout = (LinearLayout) mainView.findViewById(R.id.service_linear_layout_box);
		layout.addView(dlGraphView,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));

		setLineColour();
		return mainView;
	}

	/**
	 * Red line while throttling is on, blue otherwise. The service message text also changes
	 * colour when the alternative server is in use.
	 */
	private void setLineColour() {
		if(AppSettings.throttle)
			dlGraphView.setLineColour(Color.RED);
		else
			dlGraphView.setLineColour(Color.BLUE);
		if(AppSettings.useAltServer)
			serviceMessageTextView.setTextColor(0xFF_BD_0A_0A);
		else
			serviceMessageTextView.setTextColor(Color.BLACK);
	}

	private void loadNZBFromFile()
	{
		// The file picker only opens once a server has been configured. Otherwise the user gets a
		// toast and no request is made.
		if(AppSettings.server.getServer().contentEquals("not set"))
		{
			Toast.makeText(top_, "Please enter server settings first", Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent intent = new Intent(top_, FileDialog.class);
			intent.putExtra(FileDialog.START_PATH, AppSettings.getLastNzbLoadDir(top_));
			intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
			// With "show all files" set, an empty-string filter is passed; otherwise only .nzb and
			// .zip files are offered.
			if(AppSettings.loadShowAllFiles)
				intent.putExtra(FileDialog.FORMAT_FILTER, new String[] { "" });
			else
				intent.putExtra(FileDialog.FORMAT_FILTER, new String[] { ".nzb", ".zip" });

			startActivityForResult(intent, REQUEST_LOAD);
		}
		Analytics.postEvent("button-loadnzb");
	}

	/**
	 * Entry point for NZB files handed in from outside. With nodialog, the file is put into
	 * multiFileLoad, so after parsing, onPostExecute queues it under the given category straight
	 * away and shows no options dialog.
	 */
	public void externalNZB(String file,boolean nodialog,String category) {

		if(file!=null) {
			if(nodialog) {
				multiSelectCatagory = category;
				multiFileLoad = new ArrayList<String>();
				multiFileLoad.add(file);
			}
			loadNzb(file);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Service connection callbacks

	@Override
	public void connectDLService(NNTPDownloadApi api) {
		if(GD.DEBUG)
			Log.d(LOG,"connectDLService");
		
		nntpDownloadApi = api;
		
		try {
			// The service reports 1 when items were left in its queue at the last shutdown. The
			// non-cancelable dialog makes the user either reload or delete that queue.
			int check = nntpDownloadApi.getLoadOldQueue();
			if(check == 1) {
				
				new AlertDialog.Builder(top_)  
				.setTitle("Load Download Queue from last time?")  
				.setCancelable(false)
				.setMessage ("There  where items still in the queue on last shutdown. Do you want to load queue from last time?")  
				.setPositiveButton("YES. Load queue", new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {
						try {
							nntpDownloadApi.loadOldQueue();
						} catch (RemoteException e) {
							e.printStackTrace();
							Toast.makeText(top_, "Error loading queue: " + e.toString(), Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton("NO. DELETE QUEUE", new DialogInterface.OnClickListener() {  

					@Override  
					public void onClick(DialogInterface dialog, int which) {
						try {
							nntpDownloadApi.deleteOldQueue();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}  
				})
				.show(); 
			}
		} catch (RemoteException e1) {
			Toast.makeText(top_, "Not connected to service", Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void disconnectDLService() {
		if(GD.DEBUG)
			Log.d(LOG,"disconnectDLService");
		nntpDownloadApi = null;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Display update handling

	@Override
	public void onPause() {
		super.onPause();  // Always call the superclass method first
		if(GD.DEBUG)
			Log.d(LOG,"onPause");
		
        if (adView != null) {
            adView.pause();
        }

		viewPaused=true;
	}

	@Override
	public void onResume()
	{
		super.onResume();  // Always call the superclass method first
		if(GD.DEBUG)
			Log.d(LOG,"onResume");
		
        if (adView != null) {
            adView.resume();
        }

		viewPaused = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();  // Always call the superclass method first
		// The receiver is registered on the activity only between onStart and onStop, so the
		// display gets no updates while the fragment is stopped.
		top_.registerReceiver(broadcastReceiver, new IntentFilter(NNTPDownloadService.BROADCAST_ACTION));
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Unregistering throws IllegalArgumentException when the receiver is not registered;
			// that case is ignored.
			top_.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {}

		try {			
			// A shutdown dialog still showing at stop is dismissed here, and the reference is
			// dropped so the receiver and watchdog skip it.
			if(shutdownDialog!=null)
			{
				shutdownDialog.dismiss();
				shutdownDialog=null;
			}
		}
		catch (Exception e){}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Menu stuff
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_settings:
				Intent settingsActivity = new Intent(top_,
						SettingsActivity.class);
	            startActivityForResult(settingsActivity,SETTINGS);
	            break;
	        case R.id.menu_item_about:
	            AboutDialog.show(top_);
	            break;
	        case R.id.menu_item_scan_download_dir:
	        	// Ask the media scanner to rescan external storage
	        	try {
	        	top_.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
	        		     Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	        	} catch (SecurityException e) {
	        		// Android 4.4 and later keep that broadcast to the system: scan the files of the
	        		// download dir and of each folder below it
	        		ArrayList<File> dirs = new ArrayList<File>();
	        		dirs.add(AppSettings.getNZBDownloadDirFile(top_));
	        		// The list grows while it is being walked, so every folder at any depth below
	        		// the download dir is visited once, breadth first.
	        		for (int n = 0; n < dirs.size(); n++) {
	        			new SingleMediaScanner(top_, true, dirs.get(n).getPath());
	        			File[] subs = dirs.get(n).listFiles();
	        			if (subs != null) for (File s : subs) if (s.isDirectory()) dirs.add(s);
	        		}
	        	}
	            break;
	        case R.id.menu_item_open_nzb:
	            loadNZBFromFile();
	            break;
	        case R.id.menu_item_shutdown:
	        	if(nntpDownloadApi!=null) {
	        		try {
						// Only items still in the processing list count here. If there are any,
						// the user must confirm before shutdown runs.
						int dlQueueSize = nntpDownloadApi.getQueueSize(NNTPDownloadService.LIST_PROCESSING);
						if(dlQueueSize > 0) {
							AlertDialog.Builder alert = new AlertDialog.Builder(top_);

							alert.setMessage("There are items in the Download Queue. Exit Power NZB?");

							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									shutdown();
			        			}
							});

							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							});

							alert.show();
						} else {
		        			shutdown();
						}
					} catch (RemoteException e) {
	        			Toast.makeText(top_, "Not connected to service", Toast.LENGTH_LONG).show();
					}
	        	}
	        	else
	        	{
	        		// With no service bound, there is nothing to stop, so the activity just
	        		// closes.
	        		top_.finish();
	        	}
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }

	    return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.mainview_menu, menu);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Activity result

	@Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		if(GD.DEBUG)
			Log.d(LOG, "onActivityResult, req = "+requestCode);
		if(resultCode==Activity.RESULT_OK)
		{
			
			if (requestCode == REQUEST_LOAD) {
				// A multi-select returns RESULT_PATHS. Those paths are stored, and the options
				// dialog is shown before any parsing, so all files share one set of choices.
				String[] files=data.getStringArrayExtra(FileDialog.RESULT_PATHS);
				
				if(files!=null)
				{
					multiFileLoad = new ArrayList<String>();
					for(String f : files) {
						multiFileLoad.add(f);
					}
					
		        	top_.showDialogChooser(PowerNzbActivity.FragmentTypes.HOME,DIALOG_LOAD_NZB_OPTIONS);
				}
				else
				{
					multiFileLoad = null;
					// A single selection is parsed first; the options dialog follows in
					// onPostExecute, once currentNZBFile is filled.
					String filePath = data.getStringExtra(FileDialog.RESULT_PATH);

					loadNzb(filePath);
				}
			}
		}
		
		// This is checked whatever the result code, so leaving settings in any way makes the
		// service reload its settings.
		if(requestCode==SETTINGS) {
			if(nntpDownloadApi!=null) {
				try {
					nntpDownloadApi.reloadSettings(null);
				} catch (RemoteException e) {
					Toast.makeText(top_, "Not connected to service", Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if(GD.DEBUG)
					Log.d(LOG, "Not connected to service, not updating settings");
			}
		}
	}	

	/**
	 * Shows the progress dialog that LoadNzbFile's onPostExecute dismisses. In multi mode the
	 * filename argument only feeds the progress text, and the next path is taken from the front of
	 * multiFileLoad.
	 */
	private void loadNzb(String filename) {
		if(GD.notLicensed) {
			Toast.makeText(top_, "Not licensed", Toast.LENGTH_LONG).show();
		} else {
			if(multiFileLoad==null) {
				// Only single loads remember their folder for the next picker. For example,
				// "/sdcard/nzb/a.nzb" stores "/sdcard/nzb".
				AppSettings.setLastNzbLoadDir(top_,filename.substring(0,filename.lastIndexOf('/')));
			}
		
			nzbLoadProgress = ProgressDialog.show(top_, "Please wait...", "Loading "+filename);

			if(multiFileLoad!=null) {
				if(multiFileLoad.size()>0) {
					String file = multiFileLoad.get(0);
					multiFileLoad.remove(0);
					new LoadNzbFile().execute(file);
				}
			}
			else
			{
				new LoadNzbFile().execute(filename);
			}
		}
	}

	/**
	 * Queues every file of currentNZBFile with the service under one random collection id, then
	 * registers the collection itself. Does nothing to the queue if no file is pending, and always
	 * clears currentNZBFile.
	 */
	private void sendFilesToService(String rootpath,boolean dlPar,boolean toTop,boolean unrar,boolean deleterar,boolean autopar,boolean skipsample)
	{
		if(GD.DEBUG)
			Log.d(LOG,"sendFilesToService: dir = "+rootpath+" dlPar = "+dlPar+
					" toTop = "+toTop+" unrar = "+unrar+" deleterar = "+deleterar+
					" autopar = "+autopar);
		
		if(currentNZBFile!=null)
		{
			try {
				if(nntpDownloadApi != null) {
					Random r = new Random();
					long nzb_id = r.nextLong();

					NZBFileCollection nzb_file = new NZBFileCollection();
					nzb_file.setId(nzb_id);
					nzb_file.setPath(rootpath);
					if(unrar)
						nzb_file.setUnrar(1);
					if(deleterar)
						nzb_file.setDeleterar(1);
					if(autopar)
						nzb_file.setPar(1);
					nzb_file.setTitle(currentNZBFile.nzbFilename_);

					if(AppSettings.sortRARfiles)
					{
						if(GD.DEBUG)
							Log.d(LOG,"Sorting NZB files...");
						// Sorted with a natural-number comparator. The backward loop below then
						// moves each par2 entry to the end; it starts at size-2 because the last
						// entry is already there. Removing at m only shifts entries after m, so
						// the entries still to check keep their indexes. For example, [a.par2,
						// b.rar, c.par2, d.rar] becomes [b.rar, d.rar, c.par2, a.par2].
						Collections.sort(currentNZBFile.fileList_,new AlphanumComparator());

						// Move par files to end of list
						for(int m=currentNZBFile.fileList_.size()-2;m>=0;m--)
						{
							QueuedFile qf = currentNZBFile.fileList_.get(m);
							if(qf.subject_.toLowerCase().contains(".par2"))
							{
								currentNZBFile.fileList_.remove(m);
								currentNZBFile.fileList_.add(qf);
							}
						}
					}

					int parnbr=0;
					if(GD.DEBUG)
						Log.d(LOG, "nbr files =  "+currentNZBFile.nbrFiles_);

					// nbrFiles_ was set from the parsed list size in doInBackground, so it matches
					// fileList_.
					for(int n=0;n<currentNZBFile.nbrFiles_;n++)
					{
						QueuedFile qf = currentNZBFile.fileList_.get(n);

						qf.filePath_ = rootpath;
						qf.ID_ = r.nextLong();
						// Each file gets its own random id plus the collection's id, which ties it
						// to the NZBFileCollection added after the loop.
						qf.NZBID_ = nzb_id;

						int top = toTop ? 1:0;
						// Par2 files, when par download is off, and files with "sample" in the
						// subject, when skipping samples, go to the scratch queue instead of
						// downloading. The toast counts both kinds together.
						if((!dlPar && qf.subject_.toLowerCase().contains(".par2")) ||
								(skipsample && qf.subject_.toLowerCase().contains("sample"))) {
							nntpDownloadApi.addScratchItem(qf);
							parnbr++;
						}
						else
						{
							if(GD.DEBUG)
								Log.d(LOG,"Calling addDownload "+qf.subject_);
							nntpDownloadApi.addDownloadItem(top, qf);
						}
					}
					nntpDownloadApi.addNZBFile(nzb_file);
					if(parnbr>0)
						Toast.makeText(top_, parnbr+" par2/sample files added to Scratch Queue", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(top_, "Service not connected, files NOT added to queue", Toast.LENGTH_LONG).show();
				}
			}
			catch (RemoteException e) {
				Toast.makeText(top_, "Can not talk to service, files NOT added to queue", Toast.LENGTH_LONG).show();
			}
		}
		currentNZBFile = null;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Runnable that waits for active service to stop

	private ProgressDialog shutdownDialog=null;
	ProgressDialog nzbLoadProgress;


	/**
	 * With partial-file saving on, this waits for the service to report it has finished: the
	 * finish broadcast or the watchdog closes the activity. Without it, the service is killed and
	 * the activity closes at once. A failed remote call also just closes the activity.
	 */
	public void shutdown() {
		if(nntpDownloadApi!=null) {
			try {
				if(AppSettings.saveParitalfiles) {
					shutdownDialog = ProgressDialog.show(top_, "",
							"Shutting down safely. Please wait..", true, false);
					shutting_down = true;
					new Thread(shutdownThread).start();
					nntpDownloadApi.killMe();
					top_.disconnectService();
				}
				else
				{
					nntpDownloadApi.killMe();
					top_.disconnectService();
					top_.finish();
				}
			} catch (RemoteException e) {
				top_.finish();
			}
		}
		else
		{
			top_.finish();
		}
	}

	/**
	 * Watchdog started by shutdown(). It ticks once a second while shutting_down is set, and
	 * forces the close once the count passes 10, that is, after the eleventh tick.
	 */
	private Runnable shutdownThread = new Runnable() {
		int cnt=0;

		@Override
		public void run() {
			while(shutting_down)
			{
				if(GD.DEBUG)
					Log.d(LOG,"Shutdown thread tick");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cnt++;
				// Sanity check in case shutdown does not get message from service
				// we shutdown anyway after 10 sec wait
				if(cnt>10)
				{
					if(GD.DEBUG)
						Log.d(LOG,"Forcing finish");
					shutting_down=false;
					if(shutdownDialog!=null)
						shutdownDialog.dismiss();
					shutdownDialog=null;
					top_.finish();
				}
			}
		}	
	};

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Load Nzb File task

	private class LoadNzbFile extends AsyncTask<String, Integer, String> {

		boolean parseError=false;
		
		/**
		 * Returns null on success, with currentNZBFile filled in. Otherwise it returns a message
		 * that onPostExecute shows as an error.
		 */
		@Override
		protected String doInBackground(String... nzbfile) {
			parseError=false;
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			currentNZBFile = null;
			String filename = nzbfile[0];
			
			File file = new File(filename);
			InputStream inputStream = null;
			ZipFile zipFile = null;
			
	        // In a zip, every entry is scanned and the stream of the last entry whose name ends in
	        // ".nzb" is kept. If there is none, the null check below returns "Error opening
	        // stream".
	        if (filename.toLowerCase(Locale.US).endsWith(".zip")) {
	            try {
					zipFile = new ZipFile(filename);

					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while(entries.hasMoreElements()){
						ZipEntry entry = entries.nextElement();
						if(entry.isDirectory()){
							(new File(entry.getName())).mkdir();
							continue;
						}
						System.err.println("Extracting file: " + entry.getName());
						if(entry.getName().endsWith(".nzb")) {
							inputStream = zipFile.getInputStream(entry);
						}
					}

				} catch (IOException ioe) {
					IOUtils.closeQuietly(zipFile);
					return "Error reading zip " + filename + " - " + ioe.toString();
				}
	        } else {
	            try {
					inputStream = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					return "Can not open file: " + filename + " - " + e.toString();
				}
	        }

	        if(inputStream == null) {
	        	IOUtils.closeQuietly(zipFile);
	        	return "Error opening stream";
	        }
	        
			NZB nzb=null;
			try {
				nzb = NzbUtils.parseFile(inputStream);
			} catch (FileNotFoundException e) {
				return "Can not open file: " + filename + " - " + e.toString();
			} catch (SAXException e) {
				parseError = true;
				return "Error parsing NZB file: " + filename + " - " + e.toString();
			} catch (IOException e) {
				return "Can not open file: " + filename + " - " + e.toString();
			} catch (Throwable e) {
				e.printStackTrace();
				return "Error: Thorwable called " + filename + " - " + e.toString();
			} finally {
				// The finally block closes the stream and the zip on every path through the parse,
				// whether it succeeds or fails.
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(zipFile);
			}
	        
	        currentNZBFile = new NZBFile();

	        // Cycle through files and put in list

	        List<NzbFile> files = nzb.getFiles();

			if (files != null) {
				// The display name is the part after the last '/'. For example,
				// "/sdcard/dl/show.nzb" gives "show.nzb". File sizes are summed into
				// totalSizeBytes_ for the options dialog.
				currentNZBFile.nzbFilename_ = filename.substring(filename.lastIndexOf('/')+1);
				currentNZBFile.nbrFiles_ = files.size();
				for (int n = 0; n < currentNZBFile.nbrFiles_; n++) {
					NzbFile f = files.get(n);

					QueuedFile queuedFile = new QueuedFile(f);
					queuedFile.nzb_filename_ = currentNZBFile.nzbFilename_;
					currentNZBFile.totalSizeBytes_ += queuedFile.totalSize_;
					currentNZBFile.fileList_.add(queuedFile);
				}
			}
			return null;
		}
		
		@Override
	    protected void onProgressUpdate(Integer... progress) {
	    }

		@Override
		protected void onPostExecute(String result) {
			// Any error ends a multi-file chain, because multiFileLoad is cleared, and the
			// progress dialog is closed before the corrupt-file dialog is shown.
			if(result!=null) {
				Toast.makeText(top_, result, Toast.LENGTH_LONG).show();
				multiFileLoad = null;
				nzbLoadProgress.dismiss();
				final Dialog dialog = new Dialog(top_);
				dialog.setTitle("Corrupt NZB file");
				dialog.setCancelable(true);
				LinearLayout layout = new LinearLayout(top_);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView tv = new TextView(top_);
				tv.setText("This NZB file appears corrupt. Remember, the stock browser for Android does not download some files properly, try downloading with Firefox or Opera instead.");
				Button okButton = new Button(top_);
				okButton.setText("OK");
				okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				layout.addView(tv);
				layout.addView(okButton);
				dialog.setContentView(layout);
				dialog.show();
			}
			else
			{
				if(multiFileLoad != null) {
					// Multi mode uses the category and the NZB name without its extension as the
					// folder. For example, category "tv" and "show.nzb" give "tv/show" under the
					// download dir. The options are read from the values the options dialog saved.
					String path = multiSelectCatagory+"/"+getNZBEndPath(currentNZBFile.nzbFilename_);
					File dlDirFile = new File(AppSettings.getNZBDownloadDirFile(top_),path);
					boolean unrar = AppSettings.getBoolOption(top_,"auto_unrar", false);
					boolean del = AppSettings.getBoolOption(top_,"auto_deleterar", false);
					boolean dlpar = AppSettings.getBoolOption(top_, "download_par_files", false);
					boolean autopar = AppSettings.getBoolOption(top_, "auto_par", false);
					boolean skipsample = AppSettings.getBoolOption(top_, "skip_sample", false);
					
					sendFilesToService(dlDirFile.toString(), dlpar, false, unrar, del, autopar,skipsample);
					// The next file is parsed only after this one is queued. currentNZBFile is
					// shared, so files are handled strictly one at a time until the list is empty.
					if(multiFileLoad.size()>0) {
						String file = multiFileLoad.get(0);
						multiFileLoad.remove(0);
						new LoadNzbFile().execute(file);
					}
					else
					{
						multiFileLoad = null;
						nzbLoadProgress.dismiss();
					}
				}
				else
				{
		        	// A single load opens the options dialog. The files are only queued when its
		        	// OK button is pressed.
		        	top_.showDialogChooser(PowerNzbActivity.FragmentTypes.HOME,DIALOG_LOAD_NZB_OPTIONS);

					nzbLoadProgress.dismiss();
				}
			}
		}	
	}
	
	/**
	 * Builds the load options dialog. The buttons close it with removeDialog, which discards it,
	 * so a later request builds it again and onPrepareDialog refills it.
	 */
	public Dialog onCreateDialog(int id) {
		if(GD.DEBUG)
			Log.d(LOG, "onCreateDialog");
		Dialog dialog;
		switch(id) {
		case DIALOG_LOAD_NZB_OPTIONS:
			dialog = new Dialog(top_,R.style.Holo_Theme_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.nzb_load_options_view);
			dialog.setCancelable(false);

			Button cancelButton = (Button) dialog.findViewById(R.id.nzb_load_options_CANCEL_button);			
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancelling drops any pending multi-file list. A parsed single file stays in
					// currentNZBFile until the next parse overwrites it.
					multiFileLoad = null;
					top_.removeDialog(DIALOG_LOAD_NZB_OPTIONS);
				}
			});
			
			Button okButton = (Button) dialog.findViewById(R.id.nzb_load_options_OK_button);
			
			final Dialog optionsDialog = dialog;
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(nntpDownloadApi==null) {
						Toast.makeText(top_, "Wait for Service to Connect", Toast.LENGTH_LONG).show();
					}
					else
					{					
						CheckBox topOfListCb = (CheckBox) optionsDialog.findViewById(R.id.download_top_of_list_checkbox);
						boolean top = topOfListCb.isChecked();
						CheckBox parCb = (CheckBox) optionsDialog.findViewById(R.id.download_par_checkbox);
						boolean dlPar = parCb.isChecked();
						// Each choice is saved, so the next dialog and every file in a multi-file
						// load reuse the same options.
						AppSettings.setBoolOption(top_, "download_par_files", dlPar);
						CheckBox autoParCb = (CheckBox) optionsDialog.findViewById(R.id.download_auto_par_checkbox);
						boolean autoPar = autoParCb.isChecked();
						AppSettings.setBoolOption(top_, "auto_par", autoPar);
						CheckBox unrarCb = (CheckBox) optionsDialog.findViewById(R.id.download_unrar_checkbox);
						boolean unrar = unrarCb.isChecked();
						AppSettings.setBoolOption(top_,"auto_unrar", unrar);
						CheckBox deleteRarCb = (CheckBox) optionsDialog.findViewById(R.id.download_deleterar_checkbox);
						boolean deleterar = deleteRarCb.isChecked();
						AppSettings.setBoolOption(top_,"auto_deleterar", deleterar);
						CheckBox skipSampleCb = (CheckBox) optionsDialog.findViewById(R.id.download_skipsample_checkbox);
						boolean skipsample = skipSampleCb.isChecked();
						AppSettings.setBoolOption(top_, "skip_sample", skipsample);
		
						// Delete-rar only takes effect together with unrar, but the saved
						// delete-rar option keeps whatever the box showed.
						if(!unrar)
							deleterar = false;
						
						Spinner spinner = (Spinner) optionsDialog.findViewById(R.id.download_cat_spinner);
						// Spinner position 0 means no category; position n maps to category index
						// n-1 in EditCatagories.
						int lc = spinner.getSelectedItemPosition();
						AppSettings.setIntOption(top_, "last_catagory",lc);
						// Single load: the directory is taken from the edit box and category,
						// created if needed, and the dialog closes only when that succeeds. Multi
						// load: the loading chain starts and the category's path is used as the
						// folder.
						if(multiFileLoad==null) {
							EditText path = (EditText) optionsDialog.findViewById(R.id.download_dir_edittext);
							
							File dlDirFile = getNZBDlDir(path, spinner);
							if(GD.DEBUG)
								Log.d(LOG, "Download dir = "+dlDirFile.toString());

							boolean dirOK=false;
							if(!dlDirFile.exists()) {
								if(dlDirFile.mkdirs())
								{
									dirOK = true;
								}
								else
								{
								// Error handler
									if(GD.DEBUG)
										Log.d(LOG,"Error creating directory");
									Toast.makeText(top_, "ERROR: Can not create directory: "+dlDirFile.toString(), Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								dirOK = true;
							}

							if(dirOK)
							{
								sendFilesToService(dlDirFile.toString(),dlPar,top,unrar,deleterar,autoPar,skipsample);

								top_.removeDialog(DIALOG_LOAD_NZB_OPTIONS);
							}
						} else {
							// Starts parsing the first file; the argument only labels the progress
							// dialog. multiSelectCatagory is set right after, which is still
							// before it is read, because onPostExecute runs on the main thread
							// after this click handler returns.
							loadNzb(multiFileLoad.size()+" files");

							if(lc>0)
								multiSelectCatagory = EditCatagories.getPath(top_, lc-1);
							else
								multiSelectCatagory = "";

							top_.removeDialog(DIALOG_LOAD_NZB_OPTIONS);
						}
					}
				}  
			});
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Refills the options dialog each time it is shown. It returns early when there is neither a
	 * parsed file nor a multi-file list, because both cases below read one of them.
	 */
	public void onPrepareDialog(int id, final Dialog dialog) {
		if(GD.DEBUG)
			Log.d(LOG, "onPrepareDialog");
		if((currentNZBFile==null)&&(multiFileLoad==null))
			return;

		switch(id) {
		case DIALOG_LOAD_NZB_OPTIONS:
			TextView tv = (TextView) dialog.findViewById(R.id.download_dir_textview);
			tv.setText(AppSettings.getNZBDownloadDirFile(top_).toString()+"/");

			TextView detailTv = (TextView) dialog.findViewById(R.id.nzb_filename_textview);			
			if(multiFileLoad==null)
				detailTv.setText(currentNZBFile.nzbFilename_);
			else
				detailTv.setText("Loading "+multiFileLoad.size()+" NZB files");

			detailTv = (TextView) dialog.findViewById(R.id.nzb_total_files_textview);
			if(multiFileLoad==null)
				detailTv.setText("Contains "+currentNZBFile.nbrFiles_+" files. ("+GD.humanReadableByteCount(currentNZBFile.totalSizeBytes_, true)+")");
			else
				detailTv.setText("");

			final Spinner spinner = (Spinner) dialog.findViewById(R.id.download_cat_spinner);
			EditCatagories.populateSpinner(top_, spinner);
			
			final EditText et = (EditText) dialog.findViewById(R.id.download_dir_edittext);
			if(multiFileLoad==null)
			{
				et.setVisibility(View.VISIBLE);
				// The default destination is the NZB name without its extension, placed under the
				// chosen category and the download dir.
				et.setText("/"+getNZBEndPath(currentNZBFile.nzbFilename_));
			} else {
				et.setVisibility(View.GONE);
			}
			
			final TextView warningTv = (TextView) dialog.findViewById(R.id.nzb_load_warning_text);
			if(multiFileLoad==null)
			{
				// Set up warning/error text box for the destination
				File testDir = getNZBDlDir(et, spinner);
				// An existing destination takes priority over the space warning. The space test
				// keeps GD.SD_MIN_SPACE in reserve: a download warns when it is larger than free
				// space minus that reserve.
				if(testDir.exists()) {
					warningTv.setText("WARNING: Destination dir already exists");
				}
				else if(currentNZBFile.totalSizeBytes_>(GD.getSDFreeSpace(top_) - GD.SD_MIN_SPACE))
				{
					warningTv.setText("WARNING: Not enough space on external storage");
				}
				else
				{
					warningTv.setText("");
				}
	
				// The same check runs again on every edit of the path and every category change,
				// so the warning follows the current destination.
				et.addTextChangedListener(new TextWatcher() {
	
					@Override
					public void afterTextChanged(Editable arg0) {}
	
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {}
	
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						File testDir = getNZBDlDir(et, spinner);
						if(testDir.exists()) {
							warningTv.setText("WARNING: Destination dir already exists");
						}
						else if(currentNZBFile.totalSizeBytes_>(GD.getSDFreeSpace(top_) - GD.SD_MIN_SPACE))
						{
							warningTv.setText("WARNING: Not enough space on external storage");
						}
						else
						{
							warningTv.setText("");
						}
					}
	
				});
	
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						File testDir = getNZBDlDir(et, spinner);
						if(testDir.exists()) {
							warningTv.setText("WARNING: Destination dir already exists");
						}
						else if(currentNZBFile.totalSizeBytes_>(GD.getSDFreeSpace(top_) - GD.SD_MIN_SPACE))
						{
							warningTv.setText("WARNING: Not enough space on external storage");
						}
						else
						{
							warningTv.setText("");
						}
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
			}
			else
			{
				warningTv.setText("");
			}
			CheckBox cb = (CheckBox) dialog.findViewById(R.id.download_unrar_checkbox);
			cb.setChecked(AppSettings.getBoolOption(top_,"auto_unrar", false));
			
			CheckBox cb1 = (CheckBox) dialog.findViewById(R.id.download_deleterar_checkbox);
			cb1.setChecked(AppSettings.getBoolOption(top_,"auto_deleterar",false));

			CheckBox cb2 = (CheckBox) dialog.findViewById(R.id.download_skipsample_checkbox);
			cb2.setChecked(AppSettings.getBoolOption(top_, "skip_sample", false));

			final CheckBox dl_par_cb = (CheckBox) dialog.findViewById(R.id.download_par_checkbox);
			dl_par_cb.setChecked(AppSettings.getBoolOption(top_, "download_par_files", false));
			final CheckBox auto_par_cb = (CheckBox) dialog.findViewById(R.id.download_auto_par_checkbox);
			auto_par_cb.setChecked(AppSettings.getBoolOption(top_, "auto_par", false));

			// Auto par ticks par download, and par download re-ticks itself while auto par is on,
			// so par files can't be switched off while auto par is on.
			auto_par_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				   @Override
				   public void onCheckedChanged(CompoundButton buttonView,
				     boolean isChecked) {
					  if(isChecked==true)
						  dl_par_cb.setChecked(true);
					  }
			});

			dl_par_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				   @Override
				   public void onCheckedChanged(CompoundButton buttonView,
				     boolean isChecked) {
					   if(auto_par_cb.isChecked()==true)
						   buttonView.setChecked(true);
					  }
			});
			break;
		}
	}

	/**
	 * Joins the download dir, the optional category and the edit box text. For example, category
	 * "Movies" and text "/show" give the download dir plus "/Movies//show", which File treats as
	 * .../Movies/show.
	 */
	private File getNZBDlDir(EditText path, Spinner cat) {
		
		String base_path = path.getText().toString();
		int lc = cat.getSelectedItemPosition();
		if(lc>0) {
			base_path = "/"+EditCatagories.getPath(top_, lc-1)+"/"+base_path;
		}
		
		File dlDirFile = new File(AppSettings.getNZBDownloadDirFile(top_),base_path);
		return dlDirFile;
	}

	/**
	 * Strips only the last extension. For example, "a.b.nzb" gives "a.b", and a name without a dot
	 * is returned unchanged.
	 */
	private String getNZBEndPath(String filename) {
		String name;
		if(filename.contains(".")) {
			name = filename.substring(0,filename.lastIndexOf('.'));
		}
		else
			name = filename;
		return name;
	}

	@Override
	public void onBackPressed() {
		top_.finish();
	}
}
