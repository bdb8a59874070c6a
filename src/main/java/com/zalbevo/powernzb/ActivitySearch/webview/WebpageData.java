/*
 * Holds a named site entry, made of a title, a start URL and a regular expression, and tests URLs
 * against the expression. It can be rebuilt from a Bundle or by Java serialization. The compiled
 * pattern is set on construction, when loaded from a bundle, and on the first check if still
 * missing. toString returns the title.
 */
package com.zalbevo.powernzb.ActivitySearch.webview;

import android.os.Bundle;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WebpageData implements Serializable{

	private static final long serialVersionUID = 1L;
	
	String title;
	String url;
	String matcher;
	
	/**
	 * Derived from matcher; setMatcher does not update it, only compile() does.
	 */
	private Pattern pattern;
	
	/**
	 * Leaves all fields null until loadFromBundle or the setters fill them.
	 */
	public WebpageData() {}
	
	public WebpageData(String title,String url,String matcher) 
	{
		this.title   = title;
		this.url     = url;
		this.matcher = matcher;
		
		compile();
	}
	
	public void saveToBundle(Bundle bundle)
	{
		// These keys must match the ones read in loadFromBundle.
		bundle.putString("wpd_title", title);
		bundle.putString("wpd_url", url);
		bundle.putString("wpd_matcher", matcher);
	}
	
	public void loadFromBundle(Bundle bundle)
	{
		title	 = bundle.getString("wpd_title");
		url      = bundle.getString("wpd_url");
		matcher  = bundle.getString("wpd_matcher");
		
		compile();
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getMatcher() {
		return matcher;
	}
	public void setMatcher(String matcher) {
		this.matcher = matcher;
	}
	
	public boolean checkURL(String url) 
	{
		if(pattern==null) compile();
		Matcher m = pattern.matcher(url);
		return m.find();		
	}
	private void compile()
	{
		try
		{
			pattern = Pattern.compile(matcher);
		}
		catch(PatternSyntaxException e)
		{
			pattern = Pattern.compile("");
		}
	}

	@Override
	public String toString() {
		return title;
	}
	
}
