package com.zalbevo.powernzb.ActivityStatus;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.NNTPDownloadApi;
import com.zalbevo.powernzb.NNTPDownloadListener;
import com.zalbevo.powernzb.QueuedFile;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.TabFragmentInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the four status lists in a ViewPager. Page 0 is the NZB list, 1 queued, 2 completed and 3
 * scratch, and updateAllLists and the clear-queue action both rely on that order.
 */
public class StatusPagerFragment extends SherlockFragment implements TabFragmentInterface{
	final String LOG = "StatusPagerFragment";
	
	/**
	 * Never read or written in this class; updateAllLists goes by the pager's current item
	 * instead.
	 */
	int currentListView = 0;
	NNTPDownloadApi nntpDownloadApi = null;

	private ViewPager viewPager;
	private ListPagerAdapter viewPagerAdapterView;
	private MyAdapter viewPagerAdapter;
	
	StatusNZBList		nzbList_;
	StatusQueuedList	queuedList_;
	StatusCompletedList	completedList_;
	StatusScratchList	scratchList_;

	ArrayList<StatusListBase>	allListsViews_;
	
	private Context cxt;
	
	/**
	 * Update the GUI from the service data.
	 */
	final Handler myHandler = new Handler() {		
        // Every message, whatever its content, triggers a refresh of the visible list on the UI
        // thread.
        @Override
        public void handleMessage(Message msg) {
        	updateAllLists();
        }
    };
    
    /**
     * Listener for the service
     */
    private NNTPDownloadListener.Stub downloadListener = new NNTPDownloadListener.Stub() {
		/* (non-Javadoc)
		 * @see com.zalbevo.powernzb.NNTPDownloadListener#notifyQueuesChanged()
		 */
		@Override
		public void notifyQueuesChanged() throws RemoteException {
			//We can not update the GUI from here, this is called by another thread, so message the handler
			Message msg = myHandler.obtainMessage();
			// Each notification queues one message, so a burst of queue changes causes one refresh
			// per change.
			myHandler.sendMessage(msg);
		}
	};
	
	
    /* Called when the fragment is created */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is captured here because createLists and the delete dialog need it before
		// and after the view exists.
		cxt = this.getActivity();
		// This may still be null at this point; connectDLService sets it later and onResume only
		// registers the listener when it is non-null.
		nntpDownloadApi = GD.nntpDownloadApi; //from global data
		
		setHasOptionsMenu(true);
	}
    
    
	/* create our ui */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The lists must exist before the pager adapter is built from allListsViews_, or the
		// adapter would hold a null list.
		createLists();  //create our custom lists
		
		/* Create the pager stuff */
		viewPagerAdapter = new MyAdapter(getActivity().getSupportFragmentManager());
		// This adapter shares the same ArrayList, so adding to or reordering allListsViews_
		// changes the pages.
		viewPagerAdapterView = new ListPagerAdapter(allListsViews_);
		
		View	view = inflater.inflate(R.layout.viewpager, null);
		
		viewPager = (ViewPager) view.findViewById(R.id.awesomepager);
		
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
		//executing as a async calls the UI later
		setAdapterTask t = new setAdapterTask();
	    // The adapter is set in onPostExecute, which runs on the UI thread after this method has
	    // returned the view. Until then viewPager has no adapter, and getCurrentItem reports 0.
	    t.execute();
		
		return view;
	}
	
	
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only a change to visible refreshes. Hiding the fragment leaves the listener registered.
        if (false==hidden) {
            // fragment is now visible
        	updateAllLists();
        }
    }
	
	/**
	 * Serves the plain views held by each StatusListBase as pages. No fragments are created, so
	 * the views survive page changes.
	 */
	private class ListPagerAdapter extends PagerAdapter {
		
		public ArrayList<StatusListBase> lists;
		
		public ListPagerAdapter(ArrayList<StatusListBase> li) {
			lists = li;
		}
		/**
		* Returns the number of pages
		*/
		@Override
		public int getCount() {
			return lists.size();
		}
		/**
		* Instantiate the {@link View} which should be displayed at {@code position}
		*/
		@Override
		public Object instantiateItem(View collection, int position) {
			// The same View instance is reused for each position, so it must be removed in
			// destroyItem before it can be added again.
			View v = lists.get(position).view_;
			// Add the list's View to the ViewPager
			((ViewPager) collection).addView(v, 0);
			// Return the View
			return v;
			}


		/**
		* Destroy the item from the {@link ViewPager}. In our case this is simply removing the
		* {@link View}.
		*/
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}


		/**
		* Return true if {@code view} corresponds to the object returned from {@link #instantiateItem(View, int)}. This is
		* necessary in PagerAdapter to support circumstances where page transitions take more than one screen update.
		*/
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as its key.
			return view == (View) object;
		}
		// Unused methods from PagerAdapter
		@Override
		public void finishUpdate(View container) {}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		/**
		 * Returning null means no pager state is kept across configuration changes.
		 */
		@Override
		public Parcelable saveState() {return null;}
		@Override
		public void startUpdate(View container) {}
	}
	
	
	/**
	 * Built in onCreateView but never attached to the pager. It exposes only the queued and
	 * completed lists, at positions 0 and 1.
	 */
	public class MyAdapter extends FragmentStatePagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override public int getCount() {
			return 2;
		}

		@Override public Fragment getItem(int position) {
			return (0==position) ? queuedList_ : completedList_;
		}
	}
	
	/**
	 * Simple on page change so as we change page we can update the displayed data.
	 */
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {		
		@Override
		public void onPageSelected(int position) {
			if(GD.DEBUG) Log.d(LOG, "onPageSelected");
			updateAllLists();
		}		
	}
	
	/**
	 * The insertion order below defines the page indexes that updateAllLists switches on.
	 */
	private void createLists() {
		nzbList_ = new StatusNZBList(cxt);
		queuedList_ = new StatusQueuedList(cxt);
		completedList_ = new StatusCompletedList(cxt);
		scratchList_ = new StatusScratchList(cxt);
		
		allListsViews_ = new ArrayList<StatusListBase>();
		allListsViews_.add(nzbList_);
		allListsViews_.add(queuedList_);
		allListsViews_.add(completedList_);
		allListsViews_.add(scratchList_);
	}
	
	/**
	 * Replaces any previous api reference and registers the same Stub listener on the new one. A
	 * RemoteException is only logged.
	 */
	public void connectDLService(NNTPDownloadApi nd) {
		if(GD.DEBUG) Log.d(LOG, "connectDLService");
        nntpDownloadApi = nd;
        try {
			nntpDownloadApi.addListener(downloadListener);
		} catch (RemoteException e) {
			if(GD.DEBUG) Log.e(LOG, "Failed to add listener",e);
		}
        
    }
	
	public void disconnectDLService() {
		if(GD.DEBUG) Log.d(LOG, "disconnectDLService");
		// After clearing, the current list gets a null api and shows zero items.
		nntpDownloadApi = null;
		updateAllLists();
		
	}
	
	private void startDLService()
	{
		Log.d(LOG, "stating service");
	}

	@Override
    public void onPause() {
        super.onPause();
        if(GD.DEBUG) Log.d(LOG, "onPause");
        // Registered in onResume, so it is removed here to stop UI updates while paused.
        if(nntpDownloadApi!=null) { //still connected to the service
        	try {
        		nntpDownloadApi.removeListener(downloadListener);
        	} catch (RemoteException e) {
        		if(GD.DEBUG) Log.e(LOG, "Failed to remove listener",e);
        	}
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Covers the case where the api was connected after onPause ran.
        if(nntpDownloadApi!=null) { //still connected to the service
        	try {
        		nntpDownloadApi.removeListener(downloadListener);
        	} catch (RemoteException e) {
        		if(GD.DEBUG) Log.e(LOG, "Failed to remove listener",e);
        	}
        }
    }
    
	@Override
    public void onResume() {
        super.onResume();
        if(GD.DEBUG) Log.d(LOG, "onResume");
        
        // With no api, the refresh below still runs and the visible list shows zero items.
        if(nntpDownloadApi!=null) { //connected to the service
        	try {
        		nntpDownloadApi.addListener(downloadListener);
        	} catch (RemoteException e) {
        		if(GD.DEBUG) Log.e(LOG, "Failed to add listener",e);
        	}
        }
        else {
        	if(GD.DEBUG) Log.d(LOG, "Looks like service not started, tring to start");
        	startDLService();
        }
        
        updateAllLists();
    }
	
	class QueueListFromService {
		List<QueuedFile> list;
		int type;
	}

	private class setAdapterTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			viewPager.setAdapter(viewPagerAdapterView);
		} 
	}
	
	/**
	 * Only the visible page is refreshed, and its api is re-set each time, so other pages update
	 * when they are selected.
	 */
	private void updateAllLists() {
		// Null until onCreateView runs; the service callback can arrive before that.
		if(viewPager != null) { //we can not perform this action before the view is created!
			switch(viewPager.getCurrentItem()) {
				case 0: //NZB list
					nzbList_.setDownloadApi(nntpDownloadApi);
					nzbList_.updateView();
					break;
				case 1: //Queued items
					queuedList_.setDownloadApi(nntpDownloadApi);
					queuedList_.updateView();
					break;
				case 2:	//completed list
					completedList_.setDownloadApi(nntpDownloadApi);
					completedList_.updateView();
					break;
				case 3: //Scratch List
					scratchList_.setDownloadApi(nntpDownloadApi);
					scratchList_.updateView();
					break;
				default:
			
			}
		}
		return;
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.statusview_menu, menu);
	}

	static final int DIALOG_DELETE_ALL = 0;

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		//button for clearing the shared list
		case R.id.delete_all: 
			//Ask if really want to clear
		    // create new dialog
		    final Dialog dialog = new Dialog(cxt);
		    // set a title
		    dialog.setTitle("Delete items from Queue?");
		    // set dialog to be cancelable
		    dialog.setCancelable(true);
		    
		    LinearLayout lay = new LinearLayout(cxt);
		    lay.setOrientation(LinearLayout.VERTICAL);
		    Button b = new Button(cxt);
		    b.setText("OK");
		    b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(nntpDownloadApi != null) {
						try {
							// The pager position is passed as the queue number, so page order must
							// match the service's queue numbering.
							nntpDownloadApi.clearQueue(viewPager.getCurrentItem());
						} catch (RemoteException e) {
							Toast.makeText(cxt,"Can not talk to service, queue not cleared", Toast.LENGTH_LONG).show();
						}
					}
					// Runs even when the api is null or the call failed, then the dialog closes.
					updateAllLists(); //update all lists, hand waving but we can not determine easily what list has changed
					dialog.cancel();
				}		
		    });
		    lay.addView(b);
		    dialog.setContentView(lay);
		    dialog.show();	
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
		
	}

	
	
}
