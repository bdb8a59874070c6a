/*
 * Shows the verify and repair state of a PAR set inside a file-manager fragment and lets the user
 * start a repair or cancel. parFile starts and binds the PAR service. getParStatus then fills the
 * shared parStatus from the bound service, else from a serialized par_status.dat in the cache
 * directory, else with a fresh status. updateParProgressView draws parStatus into the progress
 * bar, texts, file list and repair button. Broadcasts received between onResume and onPause show
 * toasts, move the progress bar or trigger a new status fetch. After a repair the user asked for
 * completes, the first rar file next to the PAR file is handed back to the fragment.
 */
package com.zalbevo.powernzb.ActivityFileMan;

import android.app.Activity;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbevo.powernzb.AppSettings;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.common.ParApi;
import com.zalbevo.powernzb.common.ParBlockStatus;
import com.zalbevo.powernzb.common.ParSourceFile;
import com.zalbevo.powernzb.common.ParStatus;
import com.zalbevo.powernzb.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * View showing the verify/repair status of a PAR set.
 */
public class ParFragmentView
{
	final String LOG = "ParFragment";
	
	//this view
	View view_=null;
	
	Context ctx_;
	//list view
    ListView list_;
    
	//Links from layout
	ListView listView_;
	ParFileListAdapter listAdapter_;
	ProgressBar totalProgBar_;
	TextView progTextView_;
	TextView infoTextView_;
	Button repairButton_;
	
	///****parlib
	File parFile;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; every caller checks it
	 * to choose between the live service and the disk fallback.
	 */
	ParApi parApi = null;
	/**
	 * Holds the result of the last bindService, so the next newParVerif unbinds the earlier
	 * connection before binding again.
	 */
	boolean parBound_ = false;
	/**
	 * Set only by repair() and consumed by the first REPAIRED status shown afterwards.
	 */
	boolean doUnrar = false;
	
	//status for view
	ParStatus parStatus = new ParStatus();	
		
	FileManFragment top_;
		
	/**
	 * The no-argument Handler posts to the looper of the thread that builds this view.
	 */
	final Handler dealyedHandler = new Handler();

	//Service Connection to PAR service
	ServiceConnection parServiceConection = new ServiceConnection()
	{  
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			if(GD.DEBUG)Log.i(LOG, "Service bound ");		 
			// Status is fetched at once so the view reflects the service as soon as it is
			// reachable.
			parApi = ParApi.Stub.asInterface(service);		    
			getParStatus();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			if(GD.DEBUG)Log.i(LOG, "Service Unbound ");
			 parApi=null;
			// get the status again after two seconds
			dealyedHandler.removeCallbacks(delayedParStatusUpdate);
			dealyedHandler.postDelayed(delayedParStatusUpdate, 2000);		
		}	
	};
	
	//delayed update
	private Runnable delayedParStatusUpdate = new Runnable()
	{
		public void run()
		{
			if(GD.DEBUG)Log.d(LOG, "delayedParStatusUpdate");
			getParStatus();
		}
	};
	
	
	String lastArchiveText = new String();
	String lastFilename = new String();
	
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(GD.DEBUG) Log.d(LOG,"received broadcast");
			
			// A toast extra wins over progress; any broadcast with neither extra causes a full
			// status fetch.
			if(intent.getBooleanExtra("toast",false))
			{
				Toast.makeText(ctx_,intent.getStringExtra("message"), Toast.LENGTH_LONG).show(); //Show the toast
			}
			else if (intent.getBooleanExtra("progress", false)==true)
			{
				
				// The value is drawn against the bar maximum of 1000 set in onCreateView; a
				// missing extra gives 0.
				totalProgBar_.setProgress(intent.getIntExtra("value", 0));
			}
			else
			{
				getParStatus();
			}
		}
	};
	
	
	
	//constructor
	public ParFragmentView(FileManFragment top)
	{		
		top_ = top;
		// The context comes from the fragment's activity and is needed for inflation right below,
		// so the fragment has to be attached when this object is built.
		ctx_ = top_.getActivity();
		
		onCreate(null);
		onCreateView((LayoutInflater) ctx_.getSystemService(Activity.LAYOUT_INFLATER_SERVICE), null, null);
	}
	
	
	public void onCreate(Bundle savedInstanceState)
	{	
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		LayoutInflater mInflaterV = (LayoutInflater) ctx_.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the caller places the returned view.
		view_ = mInflaterV.inflate(R.layout.par_view, null);

		
		progTextView_ = (TextView)view_.findViewById(R.id.par_view_prog_textview); 		
		infoTextView_ = (TextView)view_.findViewById(R.id.par_view_info_textview);
		
		listView_ = (ListView) view_.findViewById(R.id.par_view_list_view);
		// The adapter gets no backing list; this works only because getCount and getView are
		// overridden to read parStatus.files.
		listAdapter_ = new ParFileListAdapter(ctx_,0, null);
		listView_.setAdapter(listAdapter_);
		
		totalProgBar_ = (ProgressBar) view_.findViewById(R.id.par_view_progress);
		// Status progress uses the same scale, so a prog of 250 fills a quarter of the bar.
		totalProgBar_.setMax(1000);

				
		repairButton_ = (Button) view_.findViewById(R.id.par_view_repair_button);
		
		Button cancelButton_ = (Button) view_.findViewById(R.id.par_view_cancel_button);
		cancelButton_.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				cancelPar();
			}
		});
		
		repairButton_.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				repair();			
			}
		});
		
		return view_;
	}

	//start verifying the given par file
	public void parFile(File file)
	{
		 // Kept for doUnrar, which searches this file's directory for rar files.
		 parFile = file;
		 
		 // Binding finishes later in onServiceConnected, so the fetch below reads from a service
		 // connected earlier or from par_status.dat.
		 newParVerif(file);
		 
		//get status in case a PAR operation has already started!
		 getParStatus();
	}
	
	//cancel repair
	public void cancelPar()
	{
		if(GD.DEBUG)Log.i(LOG,"cancelPar");
		
		//dont start up again if got cancelled
		final File stat_file = new File(AppSettings.getCacheDirFile(ctx_), "par_status.dat");
		// With no service connected the status file is deleted at once, without asking, so the
		// disk fallback in getParStatus stops showing the old run.
		if (parApi == null) stat_file.delete();
		
		if (parApi != null)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(ctx_);

			alert.setMessage("Cancel Par?");
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// The file is deleted before cancel is sent; a RemoteException from the
					// service is ignored.
					stat_file.delete();
					try
					{
						parApi.cancel();
					}
					catch (RemoteException e)
					{
					}
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Canceled.
					dialog.cancel();
				}
			});

			alert.show();			
		}
	}
	
	//should tell par to perform the repair
	public void repair()
	{
		if (parApi != null)
		{
			try
			{
				// Set before the call so that the REPAIRED status reported later triggers
				// extraction in updateParProgressView.
				doUnrar = true;
				parApi.repair();
			}
			catch (RemoteException e)
			{
				Toast.makeText(ctx_, "Par Error: " + e.toString(), Toast.LENGTH_LONG).show();
			}

		}
	}
	
	
	
	/**
	 * Tries three sources in order: the bound service, the serialized file, then a fresh
	 * ParStatus; each success redraws and returns at once.
	 */
	private void getParStatus()
	{

		if (parApi != null)
		{

			if(GD.DEBUG)Log.d(LOG, "SENDING GET STATUS");
			try
			{
				parStatus = parApi.getStatus();
				updateParProgressView();
				// Returning here skips the disk fallback whenever the service answered.
				return;
			}
			catch (RemoteException e)
			{
				if(GD.DEBUG)Log.e(LOG, "updateParProgress error with service: " + e.toString());
			}
		}

		//else try to load in file
		File cacheDir = AppSettings.getCacheDirFile(ctx_); 
		FileInputStream fis = null;
		try
		{		
		    // A missing file raises FileNotFoundException, an IOException, and falls through to
		    // the empty status.
		    fis = new FileInputStream(new File(cacheDir,"par_status.dat"));
		    ObjectInputStream in = new ObjectInputStream(fis);
		    parStatus = (ParStatus)in.readObject();
		    if (GD.DEBUG) Log.d(LOG, "Loaded par status from disk");
		    in.close();
		    updateParProgressView();
		    return;
		}
		catch (IOException e)
		{
			if(GD.DEBUG)Log.e(LOG, "Error loading par_status.dat " + e.toString());
		} 
		catch (ClassNotFoundException e)
		{
			if(GD.DEBUG)Log.e(LOG, "Error loading par_status.dat " + e.toString());
		}
		finally
		{
			// Closes the file stream even when building the ObjectInputStream or reading the
			// object failed.
			IOUtils.closeQuietly(fis);
		}
		
		// An empty ParStatus is assumed to be READY, which shows "Load PAR file".
		parStatus = new ParStatus();
		updateParProgressView();
		return;
	}
	
	
	/**
	 * Progress and operation text are set first, then READY overrides both; a state matching no
	 * branch leaves the previous info text and colour in place.
	 */
	private void updateParProgressView()
	{
		totalProgBar_.setProgress(parStatus.prog);
		progTextView_.setText(parStatus.curOperation);
		
		
		//logic based on state
		if (parStatus.state == ParStatus.READY)
		{
			progTextView_.setText("");
			totalProgBar_.setProgress(0);
			infoTextView_.setTextColor(Color.GREEN); 		
			infoTextView_.setText("Load PAR file");
		}
		else if (parStatus.state == ParStatus.VERIFIED)
		{
			//check if we can repair
			ParBlockStatus.RepairStatus repairStatus = parStatus.blockStatus.checkCanRepair();
			
			//update view	
			if (repairStatus == ParBlockStatus.RepairStatus.NOT_REQUIRED)
			{
				infoTextView_.setTextColor(Color.GREEN); 		
				infoTextView_.setText("Repair not needed");
			}
			else if  (repairStatus == ParBlockStatus.RepairStatus.POSSIBLE)
			{
			  	infoTextView_.setTextColor(Color.GREEN);
			  	infoTextView_.setText("Repair possible using " + parStatus.blockStatus.missingBlocks + "  blocks");
			 }
			 else if (repairStatus == ParBlockStatus.RepairStatus.NOT_POSSIBLE)
			 {
			    infoTextView_.setTextColor(Color.RED);
			    // Example: 12 missing blocks and 8 recovery blocks show need 4 more blocks.
			    infoTextView_.setText("Repair NOT POSSIBLE, need " + (parStatus.blockStatus.missingBlocks-parStatus.blockStatus.recoveryBlocks) + " more blocks");
			 }
		}
		else if (parStatus.state == ParStatus.VERIFYING)
		{
			infoTextView_.setTextColor(Color.rgb(20, 103, 228));
			infoTextView_.setText("Verifying...");
		}
		else if (parStatus.state == ParStatus.REPAIRING)
		{
			infoTextView_.setTextColor(Color.rgb(20, 103, 228));
			infoTextView_.setText("Repairing...");
		}
		else if (parStatus.state == ParStatus.REPAIRED)
		{
			infoTextView_.setTextColor(Color.GREEN);
			infoTextView_.setText("Repaired!");
						
			// The flag is cleared before the call, so later status updates that still report
			// REPAIRED do not unrar again.
			if(doUnrar == true)
			{
				doUnrar = false;
				//find the rar file to unrar
				doUnrar();
			}
		}
		else if (parStatus.state == ParStatus.REPAIR_NOT_REQ)
		{
			infoTextView_.setTextColor(Color.GREEN);
			infoTextView_.setText("Repair not needed");
		}
		else if (parStatus.state == ParStatus.CANCELING)
		{
			infoTextView_.setTextColor(Color.RED);
			infoTextView_.setText("Cancelling...");
		}
		else if (parStatus.state == ParStatus.CANCELED)
		{
			infoTextView_.setTextColor(Color.RED);
			infoTextView_.setText("Cancelled");
		}
		else if (parStatus.state == ParStatus.ERROR)
		{
			infoTextView_.setTextColor(Color.RED);
			infoTextView_.setText("ERROR - code [" + parStatus.errorCode + "]");
		}
		
		
		//update list
		listAdapter_.notifyDataSetChanged();
		
		
		//hide repair button
		repairButton_.setVisibility(View.INVISIBLE);
		// The button is shown only when verification reports VERIFIED and the block check says
		// repair is POSSIBLE. Every other case leaves it hidden.
		if (parStatus.state == ParStatus.VERIFIED)
		{
			// The repair check runs again here because the button decision is separate from the
			// text branch above.
			ParBlockStatus.RepairStatus repairStatus = parStatus.blockStatus.checkCanRepair();
			if (repairStatus == ParBlockStatus.RepairStatus.POSSIBLE)
			{
				repairButton_.setVisibility(View.VISIBLE);
			}
		}
		
	}

	//for now call unrar on the first
	private void doUnrar()
	{
		// Only the first entry returned for the PAR file's directory is extracted; if none is
		// found nothing happens.
		ArrayList<String> rarFiles = Utils.getRarFilesInDir(parFile.getParent());		
		if (rarFiles.size()>0)
		{
			top_.fileManCallback(new File(rarFiles.get(0)));
		}
	}

	/**
	 * Rows come straight from parStatus.files, not from the ArrayAdapter's own list.
	 */
	private class ParFileListAdapter extends ArrayAdapter<ParSourceFile>
	{
		public ParFileListAdapter(Context context, int textViewResourceId,
				List<ParSourceFile> objects)
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;

			// Recycled rows skip inflation, so the text size is set only when a row is first
			// created.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater) ctx_.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.par_view_list_row, null);
				TextView tt = (TextView) v.findViewById(R.id.parview_fileName);
				tt.setTextSize(15);
			}

			// position indexes parStatus.files, matching the count returned by getCount.
			ParSourceFile psf=parStatus.files.get(position);

			TextView tt = (TextView) v.findViewById(R.id.parview_fileName);
			tt.setText(psf.name);
			ImageView iv = (ImageView) v.findViewById(R.id.parview_list_icon);
			// PAR rows show only their block count; source rows compare available and total
			// blocks, so 0 of 0 counts as good because equality is tested before zero.
			if (psf.type==ParSourceFile.PAR)
			{
				TextView tt1 = (TextView) v.findViewById(R.id.parview_fileinfo);
				tt1.setText(psf.avaliableBlocks + " blocks");
				iv.setImageResource(R.drawable.archive);
			}
			else
			{
				TextView tt1 = (TextView) v.findViewById(R.id.parview_fileinfo);
				tt1.setText(psf.avaliableBlocks + " of " + psf.totalBlocks + " blocks avaliable");

				if (psf.avaliableBlocks==psf.totalBlocks)
				{
					//good
					iv.setImageResource(R.drawable.par_good);
				}
				else
				{
					if (psf.avaliableBlocks==0)
					{
						iv.setImageResource(R.drawable.par_missing);
					}
					else
					{
						//some avaliable 
						iv.setImageResource(R.drawable.par_incomplete);
					}
				}
			}

			return v;
		}
		
		@Override
		public int getCount()
		{
			return parStatus.files.size();  
		}
		
	}
	
	//setup service connect and par file received
	private void newParVerif(File file)
	{		
		if(GD.DEBUG)Log.d(LOG, "newParVerif: file = " + file.toString());
		// The service is addressed by action string and receives the PAR file path in the file
		// extra.
		Intent svc = new Intent("com.zalbevo.powernzb.parlib.ParService");
		if(GD.DEBUG)Log.d(LOG, "stating PAR service");
		svc.putExtra("file", file.toString());
		
		// The service is started before binding because bindService with flag 0 does not create
		// it. Binding through the application context keeps the connection tied to the application
		// rather than the activity; the binding of an earlier file is released first.
		ctx_.startService(svc);
		if (parBound_) ctx_.getApplicationContext().unbindService(parServiceConection);
		parBound_ = ctx_.getApplicationContext().bindService(svc, parServiceConection,0);	
	}
	
	


	/**
	 * Registering on resume and refreshing at once covers broadcasts missed while paused.
	 */
	public void onResume()
	{
		ctx_.registerReceiver(broadcastReceiver, new IntentFilter(ParStatus.BROADCAST_ACTION));
		updateView();
	}
	
	public void onPause()
	{
		// Pairs with the registration in onResume; calls must alternate, since unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		ctx_.unregisterReceiver(broadcastReceiver);
	}
	
	
	//refresh the status if the view has been created
	public void updateView()
	{
		// view_ is set by onCreateView, and updateParProgressView uses the widgets linked there.
		if (view_ != null)
		{
			getParStatus();
		}
	}
	
	
	
	//callback from file manager fragment - true if menu updated
	public boolean onPrepareOptionsMenu(Activity activty, Menu menu)
	{
		// Returning false tells the file manager fragment this view changed no menu items.
		return false;
	}
	public boolean onOptionsItemSelected(Activity activty, MenuItem item)
	{
		// Returning false leaves the selected item unhandled by this view.
		return false;
	}
	
	
	
}
