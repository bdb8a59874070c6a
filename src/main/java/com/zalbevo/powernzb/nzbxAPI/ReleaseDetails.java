/*
 * Holds the details of one release as a plain bean of text fields plus a nested Votes, with no
 * logic beyond getters and setters. Unlike NzbXSearchResult, it carries several extra fields and
 * has no parsing method. Every value except votes is kept as a String, so anything numeric must be
 * parsed by the caller.
 */
package com.zalbevo.powernzb.nzbxAPI;

public class ReleaseDetails {

	
	/**
	 * The accessors are named getID and setID while the field is iD; a serializer that works on
	 * fields, as Gson does, uses the key iD, while one working on bean properties would see ID.
	 */
	private String iD;
	private String adddate;
	/**
	 * Underscored names such as article_hash, imdb_processed and spam_checked stay as written, so
	 * field-based mapping keeps matching keys of the same spelling.
	 */
	private String article_hash;
	private String categoryID;
	private String comments;
	private String completion;
	private String downloads;
	private String fromname;
	private String groupID;
	private String guid;
	private String hash;
	private String imdbID;
	private String imdb_processed;
	private String name;
	private String nzb;
	private String postdate;
	private String rageID;
	private String regexID;
	/**
	 * A String here but a Long in NzbXSearchResult; copying between them needs Long.parseLong,
	 * which throws NumberFormatException on null, empty or non-numeric text.
	 */
	private String size;
	private String spam;
	private String spam_checked;
	private String totalpart;
	private String visible;
	/**
	 * Shares the Votes type with NzbXSearchResult, so a change there affects both.
	 */
	private Votes votes;
	public String getID() {
		return iD;
	}
	public void setID(String iD) {
		this.iD = iD;
	}
	public String getAdddate() {
		return adddate;
	}
	public void setAdddate(String adddate) {
		this.adddate = adddate;
	}
	public String getArticle_hash() {
		return article_hash;
	}
	public void setArticle_hash(String article_hash) {
		this.article_hash = article_hash;
	}
	public String getCategoryID() {
		return categoryID;
	}
	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public String getCompletion() {
		return completion;
	}
	public void setCompletion(String completion) {
		this.completion = completion;
	}
	public String getDownloads() {
		return downloads;
	}
	public void setDownloads(String downloads) {
		this.downloads = downloads;
	}
	public String getFromname() {
		return fromname;
	}
	public void setFromname(String fromname) {
		this.fromname = fromname;
	}
	public String getGroupID() {
		return groupID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getImdbID() {
		return imdbID;
	}
	public void setImdbID(String imdbID) {
		this.imdbID = imdbID;
	}
	public String getImdb_processed() {
		return imdb_processed;
	}
	public void setImdb_processed(String imdb_processed) {
		this.imdb_processed = imdb_processed;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNzb() {
		return nzb;
	}
	public void setNzb(String nzb) {
		this.nzb = nzb;
	}
	public String getPostdate() {
		return postdate;
	}
	public void setPostdate(String postdate) {
		this.postdate = postdate;
	}
	public String getRageID() {
		return rageID;
	}
	public void setRageID(String rageID) {
		this.rageID = rageID;
	}
	public String getRegexID() {
		return regexID;
	}
	public void setRegexID(String regexID) {
		this.regexID = regexID;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getSpam() {
		return spam;
	}
	public void setSpam(String spam) {
		this.spam = spam;
	}
	public String getSpam_checked() {
		return spam_checked;
	}
	public void setSpam_checked(String spam_checked) {
		this.spam_checked = spam_checked;
	}
	public String getTotalpart() {
		return totalpart;
	}
	public void setTotalpart(String totalpart) {
		this.totalpart = totalpart;
	}
	public String getVisible() {
		return visible;
	}
	public void setVisible(String visible) {
		this.visible = visible;
	}
	public Votes getVotes() {
		return votes;
	}
	public void setVotes(Votes votes) {
		this.votes = votes;
	}
	
	
}
