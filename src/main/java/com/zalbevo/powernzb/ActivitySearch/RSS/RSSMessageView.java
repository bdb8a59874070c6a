/*
 * Shows one feed message: its description as HTML in a WebView, its title as an underlined link,
 * and its first media file with a readable size. A tap on the title or the media line hands that
 * URL to SaveNZBFromWeb. The click listeners read message_ and mediaFile_ only when tapped, so
 * they follow whichever message loadRSSMessage set last.
 */
package com.zalbevo.powernzb.ActivitySearch.RSS;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbevo.powernzb.ActivitySearch.OpenNZBInterface;
import com.zalbevo.powernzb.GD;
import com.zalbevo.powernzb.R;
import com.zalbevo.powernzb.RSS.FeedMessage;
import com.zalbevo.powernzb.utils.SaveNZBFromWeb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RSSMessageView {
	final String LOG = "RSSListView";
	Context ctx_;SaveNZBFromWeb saveNZB_;
	View view_;

	FeedMessage message_;
	ListView list_;
	TextView titleText_,filesText_;
	WebView webView_;
	FeedMessage.MediaFile mediaFile_;
	
	public RSSMessageView(Context ctx,OpenNZBInterface openNZB) {
		ctx_ = ctx;

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view_ = inflater.inflate(R.layout.rss_message_view, null);

		webView_ = (WebView)view_.findViewById(R.id.rss_message_webview);
		titleText_ = (TextView) view_.findViewById(R.id.rss_message_view_title_text);
		filesText_ = (TextView) view_.findViewById(R.id.rss_message_media_text);
	
		saveNZB_ = new SaveNZBFromWeb(ctx_, openNZB);
	}

	public void loadRSSMessage(FeedMessage message) {
		message_ = message;

		/////////////html page
		String data = message_.getDescription();
		try {
			// loadData takes percent-encoded content; URLEncoder writes spaces as '+', so those
			// are turned back into spaces, while a literal '+' in the text stays encoded as %2B.
			webView_.loadData(URLEncoder.encode(data, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			webView_.loadData("Error parsing html data", "text/html; charset=UTF-8", null);
			e1.printStackTrace();
		}
		// Set again on every load; see HelloWebViewClient for how links inside the description are
		// handled.
		webView_.setWebViewClient(new HelloWebViewClient());
		//End Web view

		//Title
		String shtml =  "<a href=\""+message_.getLink()+"\">"+message_.getTitle()+"</a>";
		
		SpannableString content = new SpannableString(message_.getTitle());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		titleText_.setText(content);
		titleText_.setMovementMethod(LinkMovementMethod.getInstance());  
		titleText_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				   handleLink(message_.getLink());
			}
		});
		//End Title

		
		//Media
		if(message_.getFiles().size() > 0 && message_.getFiles().get(0).url != null){
			mediaFile_ = message_.getFiles().get(0);
			String mediaUrl = mediaFile_.url;
			if(mediaUrl != null){	
			SpannableString mediatext = new SpannableString(mediaUrl); 
			mediatext.setSpan(new UnderlineSpan(), 0, mediatext.length(), 0);
			// The underlined URL and the size in parentheses are joined into one TextView, so a
			// tap anywhere on it opens the media URL.
			filesText_.setText(TextUtils.concat(mediatext, " ("+GD.humanReadableByteCount(mediaFile_.length, true)+")"));
			filesText_.setMovementMethod(LinkMovementMethod.getInstance());  
			filesText_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					   handleLink(mediaFile_.url);
				}
			});
			}
		}else{
			filesText_.setText("");
			// A no-op listener replaces any earlier one, so a tap here can no longer open the
			// previous message's media file.
			filesText_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		//End Media
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links tapped inside the description load in this same WebView; returning true
				// tells the WebView the load was handled here.
				view.loadUrl(url);   
		    return true;
		}

	}
	
	private void handleLink(String url){
		saveNZB_.go(url);
	}

	public void onResume() {
		updateView();
	}

	public void onPause() {

	}

	public void updateView() {
	}
}
