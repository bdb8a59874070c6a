/*
 * Puts four tab fragments in one content view and switches between them by hiding and showing, so
 * none is rebuilt when its tab is left. shown_ is the array index of the visible fragment and is
 * kept equal to the selected tab's position. When the download service connects, its binder is
 * stored in GD.nntpDownloadApi and passed to every fragment; on disconnect the field is cleared
 * and every fragment is told. Activity-managed dialogs go to the fragment that showDialogChooser
 * recorded.
 */
package com.zalbevo.powernzb;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalbevo.powernzb.ActivityFileMan.FileManFragment;
import com.zalbevo.powernzb.ActivityMain.HomeFragment;
import com.zalbevo.powernzb.ActivitySearch.SearchFragment;
import com.zalbevo.powernzb.ActivityStatus.StatusPagerFragment;
import com.zalbevo.powernzb.Service.NNTPDownloadService;

/**
 * The launcher: one action-bar tab for each of Home, Status, Files and Search. The four fragments
 * are added once and shown or hidden. It starts and binds the download service and hands it to
 * every fragment.
 */
public class PowerNzbActivity extends SherlockFragmentActivity implements ActionBar.TabListener {
	final String LOG = "PowerNzbActivity";

	public enum FragmentTypes {
		HOME, STATUS, FILES, SEARCH
	}

	/**
	 * Indexed by FragmentTypes ordinal; onTabSelected uses the tab position as the index, so the
	 * tab titles must be added in this same order.
	 */
	Fragment[] fragments_ = new Fragment[FragmentTypes.values().length];
	/**
	 * Starts at 0 (HOME), the tab the action bar selects first.
	 */
	int shown_ = 0;
	/**
	 * Only HOME is routed by onCreateDialog and onPrepareDialog; any other value falls through to
	 * the Activity defaults.
	 */
	FragmentTypes dialogFragment_ = FragmentTypes.HOME;
	/**
	 * True only while bindService has succeeded and unbindService has not yet run, so the service
	 * is never unbound twice.
	 */
	boolean bound_ = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (GD.DEBUG) Log.d(LOG, "onServiceConnected");
			GD.nntpDownloadApi = NNTPDownloadApi.Stub.asInterface(service);
			// Each fragment must implement TabFragmentInterface, or this cast throws
			// ClassCastException.
			for (Fragment f : fragments_) {
				((TabFragmentInterface) f).connectDLService(GD.nntpDownloadApi);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (GD.DEBUG) Log.d(LOG, "onServiceDisconnected");
			// The system ended the connection but the binding itself still stands, so bound_ is
			// left as it is.
			disconnected();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are loaded before any fragment or check reads them.
		AppSettings.reloadSettings(this);
		// the Files tab lists the download dir as soon as it is created
		AppSettings.checkDownloadDirOK(this);

		fragments_[FragmentTypes.HOME.ordinal()] = new HomeFragment();
		fragments_[FragmentTypes.STATUS.ordinal()] = new StatusPagerFragment();
		fragments_[FragmentTypes.FILES.ordinal()] = new FileManFragment();
		fragments_[FragmentTypes.SEARCH.ordinal()] = new SearchFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int n = 0; n < fragments_.length; n++) {
			ft.add(android.R.id.content, fragments_[n]);
			// Every fragment is added once; all but the one at shown_ start hidden.
			if (n != shown_) ft.hide(fragments_[n]);
		}
		ft.commit();
		// Runs the commit now, so the fragments are attached before the tabs fire onTabSelected
		// and before openExternalNZB calls into HomeFragment.
		getSupportFragmentManager().executePendingTransactions();

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int[] titles = { R.string.tab_home, R.string.tab_status, R.string.tab_files, R.string.tab_search };
		for (int title : titles) {
			// Adding the first tab selects it and calls onTabSelected with position 0, which
			// equals shown_ and so changes nothing.
			bar.addTab(bar.newTab().setText(title).setTabListener(this));
		}

		Intent intent = new Intent(NNTPDownloadService.class.getName());
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds.
		startService(intent);
		bound_ = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		openExternalNZB(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openExternalNZB(intent);
	}

	/** An .nzb file opened from another app is loaded on the Home tab. */
	private void openExternalNZB(Intent intent) {
		// Launcher and other intents carry no VIEW action and are ignored.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			if (GD.DEBUG) Log.d(LOG, "open " + intent.getData());
			// Switches to the Home tab first so the loaded NZB is visible.
			getSupportActionBar().setSelectedNavigationItem(FragmentTypes.HOME.ordinal());
			((HomeFragment) fragments_[FragmentTypes.HOME.ordinal()]).externalNZB(intent.getData().getPath(), false, null);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
		// A tab that is already shown is neither hidden nor shown again.
		if (tab.getPosition() == shown_) return;
		ft.hide(fragments_[shown_]);
		shown_ = tab.getPosition();
		ft.show(fragments_[shown_]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction ft) {
	}

	/**
	 * The back key goes only to the visible fragment; super is not called, so the activity does
	 * not close here.
	 */
	@Override
	public void onBackPressed() {
		((TabFragmentInterface) fragments_[shown_]).onBackPressed();
	}

	/** The fragment of a tab. */
	public Fragment getFragment(FragmentTypes type) {
		return fragments_[type.ordinal()];
	}

	/** Shows an activity-managed dialog whose creation is left to the given fragment. */
	public void showDialogChooser(FragmentTypes type, int id) {
		// Must be set before showDialog, which calls onCreateDialog (first use of an id) and
		// onPrepareDialog (every use) before it returns.
		dialogFragment_ = type;
		showDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (dialogFragment_ == FragmentTypes.HOME) {
			return ((HomeFragment) fragments_[FragmentTypes.HOME.ordinal()]).onCreateDialog(id);
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (dialogFragment_ == FragmentTypes.HOME) {
			((HomeFragment) fragments_[FragmentTypes.HOME.ordinal()]).onPrepareDialog(id, dialog);
		}
	}

	public void setKeepScreenOn(boolean on) {
		if (on) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/** Unbinds the download service and tells every fragment it is gone. */
	public void disconnectService() {
		if (bound_) {
			unbindService(serviceConnection);
			bound_ = false;
		}
		// Fragments are told even when nothing was bound.
		disconnected();
	}

	private void disconnected() {
		GD.nntpDownloadApi = null;
		for (Fragment f : fragments_) {
			((TabFragmentInterface) f).disconnectDLService();
		}
	}

	@Override
	protected void onDestroy() {
		// Only unbinds; the service was started with startService, so it keeps running after this
		// activity is gone.
		if (bound_) {
			unbindService(serviceConnection);
			bound_ = false;
		}
		super.onDestroy();
	}
}
