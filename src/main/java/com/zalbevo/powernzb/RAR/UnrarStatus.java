/*
 * Tracks the progress of a RAR extraction: the header fields of the entry being unpacked, running
 * byte counts, a status code from READY, PROCESSING or ERROR, and a small ring of log messages.
 * newFile starts a new entry and reset starts a new run, and the whole object can be passed
 * through a Parcel or Java serialization.
 */
package com.zalbevo.powernzb.RAR;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UnrarStatus implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String ArcName;
	public String FileName;
	public int Flags;
	public int PackSize;
	public int UnpSize;
	public long fileExtractedSoFar;
	public long extractedSoFar;
	public long totalSize;
	
	public int status = READY;
	
	/**
	 * logTop is the oldest readable slot and logBottom the next slot to write; the two are equal
	 * only when the log is empty.
	 */
	public int logTop = 0;
	public int logBottom = 0;
	
	public String[] log = new String[50];
	
	public static final Parcelable.Creator<UnrarStatus> CREATOR = new Creator<UnrarStatus>()
	{
		public UnrarStatus createFromParcel(Parcel source)
		{
			return new UnrarStatus(source);
		}
		
		public UnrarStatus[] newArray(int size)
		{
			return new UnrarStatus[size];
		}
	};
	
	/**
	 * Only the per-entry counter restarts here; extractedSoFar and totalSize keep adding up across
	 * entries until reset.
	 */
	public void newFile(RARHeaderData file)
	{
		ArcName = file.ArcName;
		FileName = file.FileName;
		Flags = file.Flags;
		PackSize = file.PackSize;
		UnpSize = file.UnpSize;
		
		fileExtractedSoFar=0;
	}
	
	/**
	 * Old strings stay in log but fall outside the logTop to logBottom range, so they read as
	 * empty; status is left as it was.
	 */
	public void reset()
	{
		extractedSoFar = 0;
		totalSize = 0;
		logTop = 0;
		logBottom = 0;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.ArcName);
		dest.writeString(this.FileName);
		dest.writeInt(Flags);
		dest.writeInt(PackSize);
		dest.writeInt(UnpSize);
		dest.writeLong(fileExtractedSoFar);
		dest.writeLong(extractedSoFar);
		dest.writeLong(totalSize);
		dest.writeInt(status);
		dest.writeInt(logTop);
		dest.writeInt(logBottom);
		dest.writeStringArray(log);
	}
	
	private UnrarStatus(Parcel source)
	{
		readFromParcel(source);
	}
	
	/**
	 * When the write index catches up with logTop, the oldest entry is dropped, so at most 49 of
	 * the 50 slots are readable: after 50 messages from empty, logBottom wraps to 0, meets logTop
	 * at 0 and pushes it to 1.
	 */
	public void addLogMessage( String msg )
	{
		log[logBottom] = msg;
		logBottom++;
		if (logBottom >= log.length)
			logBottom = 0;
		
		if( logBottom == logTop ) logTop++;
		if( logTop >= log.length ) logTop = 0;
			
	}
	
	public void readFromParcel(Parcel source)
	{
		this.ArcName = source.readString();
		this.FileName = source.readString();
		this.Flags = source.readInt();
		this.PackSize = source.readInt();
		this.UnpSize = source.readInt();
		this.fileExtractedSoFar = source.readLong();
		this.extractedSoFar = source.readLong();
		this.totalSize = source.readLong();
		this.status = source.readInt();
		this.logTop = source.readInt();
		this.logBottom = source.readInt();
		this.log = source.createStringArray();
	}
	
	@Override
	public String toString()
	{
		return "UnrarStatus [ArcName=" + ArcName + ", FileName=" + FileName
				+ ", Flags=" + Flags + ", PackSize=" + PackSize + ", UnpSize="
				+ UnpSize + ", fileExtractedSoFar=" + fileExtractedSoFar
				+ ", extractedSoFar=" + extractedSoFar + ", totalSize="
				+ totalSize + ", status=" + status + "]";
	}
	
	public UnrarStatus()
	{
		
	}
	public final static int READY = 0;
	public final static int PROCESSING = 1;
	public final static int ERROR = 2;
	
}
