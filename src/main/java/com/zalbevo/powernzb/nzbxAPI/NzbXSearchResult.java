/*
 * Holds one search result and turns a JSON array of them into objects with Gson. Apart from
 * parseJson, every member is a plain getter or setter over a field that Gson fills by reflection,
 * matching each JSON key to the field of the same name, so renaming a field drops its value.
 * Absent keys leave a field null and unknown keys are ignored.
 */
package com.zalbevo.powernzb.nzbxAPI;

import com.google.gson.Gson;

import org.json.JSONException;

public class NzbXSearchResult {

   /**
    * Wrapper types let a missing key read as null rather than 0; unboxing one without a null check
    * throws NullPointerException.
    */
   private  Long adddate;
   /**
    * Number leaves the concrete class to Gson, so read it through intValue() or longValue() rather
    * than casting to Integer or Long.
    */
   private  Number categoryid;
   private  String comments;
   private  Number completion;
   private  String downloads;
   private  String fromname;
   private  Number groupid;
   private  String guid;
   private  String imdbid;
   private  String name;
   private  String nzb;
   private  Long postdate;
   private  String rageid;
   private  Long size;
   private  Number spam;
   private  Number totalpart;
   /**
    * Filled from a nested JSON object under the key votes, using the field names of Votes.
    */
   private  Votes votes;
   
   public Long getAdddate() {
      return adddate;
   }
   public void setAdddate( Long adddate ) {
      this.adddate = adddate;
   }
   public Number getCategoryid() {
      return categoryid;
   }
   public void setCategoryid( Number categoryid ) {
      this.categoryid = categoryid;
   }
   public String getComments() {
      return comments;
   }
   public void setComments( String comments ) {
      this.comments = comments;
   }
   public Number getCompletion() {
      return completion;
   }
   public void setCompletion( Number completion ) {
      this.completion = completion;
   }
   public String getDownloads() {
      return downloads;
   }
   public void setDownloads( String downloads ) {
      this.downloads = downloads;
   }
   public String getFromname() {
      return fromname;
   }
   public void setFromname( String fromname ) {
      this.fromname = fromname;
   }
   public Number getGroupid() {
      return groupid;
   }
   public void setGroupid( Number groupid ) {
      this.groupid = groupid;
   }
   public String getGuid() {
      return guid;
   }
   public void setGuid( String guid ) {
      this.guid = guid;
   }
   public String getImdbid() {
      return imdbid;
   }
   public void setImdbid( String imdbid ) {
      this.imdbid = imdbid;
   }
   public String getName() {
      return name;
   }
   public void setName( String name ) {
      this.name = name;
   }
   public String getNzb() {
      return nzb;
   }
   public void setNzb( String nzb ) {
      this.nzb = nzb;
   }
   public Long getPostdate() {
      return postdate;
   }
   public void setPostdate( Long postdate ) {
      this.postdate = postdate;
   }
   public String getRageid() {
      return rageid;
   }
   public void setRageid( String rageid ) {
      this.rageid = rageid;
   }
   public Long getSize() {
      return size;
   }
   public void setSize( Long size ) {
      this.size = size;
   }
   public Number getSpam() {
      return spam;
   }
   public void setSpam( Number spam ) {
      this.spam = spam;
   }
   public Number getTotalpart() {
      return totalpart;
   }
   public void setTotalpart( Number totalpart ) {
      this.totalpart = totalpart;
   }
   public Votes getVotes() {
      return votes;
   }
   public void setVotes( Votes votes ) {
      this.votes = votes;
   }
   
    public static NzbXSearchResult[] parseJson(String jsonText) throws JSONException{
		
		Gson gson = new Gson();

		// A null jsonText yields null rather than an empty array, and the text must be a JSON
		// array; for example [{"name":"x","size":5}] gives one element with size 5 and every other
		// field null.
		NzbXSearchResult[] myTypes = gson.fromJson(jsonText, NzbXSearchResult[].class);
		
		return myTypes;
	}
}
