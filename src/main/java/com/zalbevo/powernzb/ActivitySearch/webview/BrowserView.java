/*
 * Shows a web page in an embedded WebView with back and forward buttons, and watches navigation
 * for links that match the current page's pattern. Every link the page follows is loaded in this
 * view. If the link matches the WebpageData set by loadPage, it is also handed to SaveNZBFromWeb.
 * Downloads started by the WebView itself are only logged in debug builds. The system back key
 * steps back through web history, while the on-screen back button asks the host to leave.
 */
package com.zalbevo.powernzb.ActivitySearch.webview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalbevo.powernzb.ActivitySearch.OpenNZBInterface;
import com.zalbevo.powernzb.ActivitySearch.ViewInputInterface;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.utils.SaveNZBFromWeb;

public class BrowserView implements ViewInputInterface
{
	final String LOG = "BrowserView";
	
	Context ctx_;
	OpenNZBInterface top_;
	public View view_;
	public WebView webView_;
	
	WebpageData currentPage_;
	ListView list_;
	
	SaveNZBFromWeb saveNZB_;
	
	public BrowserView(Context c, OpenNZBInterface top) {
		ctx_ = c;
		top_ = top;
	    LayoutInflater inflater = (LayoutInflater)ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    view_ = inflater.inflate(R.layout.webview, null);
	    webView_ = (WebView) view_.findViewById(R.id.webView);
	    
		// Without this client, links would not pass through shouldOverrideUrlLoading below, so no
		// URL would be checked against the page pattern.
		WebViewClient client = new HelloWebViewClient();
		
		webView_.setWebViewClient(client);
		
		webView_.setDownloadListener(new DownloadListener() 
		{
		     public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) 
		     {
		    	 if(GD.DEBUG) Log.d(LOG,"onDownloadStart");
		    	 if(GD.DEBUG) Log.d(LOG,"url "+url);
		    	 if(GD.DEBUG) Log.d(LOG,"userAgent "+userAgent);
		    	 if(GD.DEBUG) Log.d(LOG,"contentDisposition "+contentDisposition);
		    	 if(GD.DEBUG) Log.d(LOG,"mimetype "+mimetype);
		    	 if(GD.DEBUG) Log.d(LOG,"contentLength "+contentLength);
		     }
		});
	
		WebSettings s = webView_.getSettings();
		s.setBuiltInZoomControls(false);
		s.setJavaScriptEnabled(true);
		// Pages may run scripts and open windows without a user gesture.
		s.setJavaScriptCanOpenWindowsAutomatically(true);

		webView_.requestFocus(View.FOCUS_DOWN);
	    // Asks for focus on press and release so the page can take keyboard input; returning false
	    // still lets the WebView handle the touch itself.
	    webView_.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:                
	                case MotionEvent.ACTION_UP:
	                    if (!v.hasFocus()) {
	                        v.requestFocus();
	                    }
	                    break;
	            }
	            return false;
	        }
	    });
	    Button backButton = (Button)view_.findViewById(R.id.web_view_back_button);
		backButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Unlike onBackPressed, this leaves the browser through the host rather than
				// stepping back in web history.
				top_.goBack();
			}
		});
		Button fwdButton = (Button)view_.findViewById(R.id.web_view_forward_button);
		fwdButton.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) 
			{
				webView_.goForward();
			}
		});
		
		saveNZB_ = new SaveNZBFromWeb(ctx_,top);
	}
	
	public void loadPage(WebpageData page)
	{
		// Sets the pattern source used by the client; until this is called no link is checked.
		currentPage_ = page;
		webView_.loadUrl(currentPage_.getUrl());
	}
	
	
	/** ViewInputInterface **/

	public void onResume() {
		updateView();		
	}

	public void onPause() {
		
	}

	public void updateView() {
		// TODO update menu options?
		
	}
	public void onBackPressed() {
		// With no web history left, back does nothing here and the host is not told.
		if( webView_.canGoBack() )
		{
			webView_.goBack();
		}
		
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		
	}
	
	private class HelloWebViewClient extends WebViewClient 
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    {
	        // Every link, matching or not, is loaded in this view, and returning true stops the
	        // WebView from also handling it.
	        view.loadUrl(url);
	        if(GD.DEBUG) Log.d(LOG,"shouldOverrideUrlLoading url = "+url);

	        if(currentPage_ != null)
	        {
	        	// A match starts the save through SaveNZBFromWeb while the page keeps loading.
	        	if( currentPage_.checkURL(url))
	        	{
	        		saveNZB_.go(url);
	        	}
	        }
	        
	        return true;
	    }
	}
}
