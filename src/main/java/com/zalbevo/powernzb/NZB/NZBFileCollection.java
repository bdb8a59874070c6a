/*
 * Holds the state of one download job: its title, target path, byte totals, count of files still
 * pending, post-processing flags, a status code, and error or par text. Instances can be sent as a
 * Parcel through writeToParcel and CREATOR, and can also be Java-serialized. addTotalSize grows
 * the byte total and the pending-file count together as files are registered. Apart from that
 * method, these values change only through their setters.
 */
package com.zalbevo.powernzb.NZB;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NZBFileCollection implements Parcelable , Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * These are the intended values for status; setStatus accepts any int and does not check it
	 * against them.
	 */
	public static final int STATUS_DOWNLOADING = 0;
	public static final int STATUS_UNRAR_QUEUED = 1;
	public static final int STATUS_UNRAR = 2;
	public static final int STATUS_COMPLETE = 3;
	public static final int STATUS_ERROR = 4;
	
	long id;
	String title;
	String path;
	long totalSize = 0;
	long completeSize = 0;
	int nbrFilesLeft = 0;
	int par;
	int unrar;
	int deleterar;
	int status; 
	String errorInfo = null;
	String parInfo = null;
	
	public NZBFileCollection() {
		
	}

	public String getParInfo() {
		return parInfo;
	}

	public void setParInfo(String parInfo) {
		this.parInfo = parInfo;
	}

	public int getDeleterar() {
		return deleterar;
	}

	public void setDeleterar(int deleterar) {
		this.deleterar = deleterar;
	}

	public int getNbrFilesLeft() {
		return nbrFilesLeft;
	}

	public void setNbrFilesLeft(int nbrFilesLeft) {
		this.nbrFilesLeft = nbrFilesLeft;
	}
	
	/**
	 * Registers one more file of the given size. For example, starting from the defaults, calls
	 * with 100 and then 50 leave totalSize at 150 and nbrFilesLeft at 2.
	 */
	public void addTotalSize(long size) {
		totalSize += size;
		nbrFilesLeft++;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(long completeSize) {
		this.completeSize = completeSize;
	}

	public int getPar() {
		return par;
	}

	public void setPar(int par) {
		this.par = par;
	}

	public int getUnrar() {
		return unrar;
	}

	public void setUnrar(int unrar) {
		this.unrar = unrar;
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int describeContents() {
		return 0;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field in
	 * one method but not the other shifts every later value. Null strings written by writeToParcel
	 * come back as null.
	 */
	public void readFromParcel(Parcel source) {
		title 		= source.readString();
		path		= source.readString();
		id 			= source.readLong();
		totalSize 	= source.readLong();
		completeSize= source.readLong();
		nbrFilesLeft =  source.readInt();
		par  	= source.readInt();
		unrar 	= source.readInt();
		deleterar = source.readInt();
		status = source.readInt();
		errorInfo = source.readString();
		parInfo = source.readString();
	}

	/**
	 * Only CREATOR uses this, so a Parcel is turned back into an object through it.
	 */
	private NZBFileCollection(Parcel source) {
		readFromParcel(source);
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(path);
		dest.writeLong(id);
		dest.writeLong(totalSize);
		dest.writeLong(completeSize);
		dest.writeInt(nbrFilesLeft);
		dest.writeInt(par);
		dest.writeInt(unrar);
		dest.writeInt(deleterar);
		dest.writeInt(status);
		dest.writeString(errorInfo);
		dest.writeString(parInfo);
	}

	/**
	 * Parcelable needs this to rebuild instances from a Parcel; newArray returns an array whose
	 * entries are all null.
	 */
	public static final Parcelable.Creator<NZBFileCollection> CREATOR = new
			Parcelable.Creator<NZBFileCollection>() {
				public NZBFileCollection createFromParcel(Parcel source) {
					return new NZBFileCollection(source);
				}
				
				public NZBFileCollection[] newArray(int size) {
					return new NZBFileCollection[size];
				}
			};
}
