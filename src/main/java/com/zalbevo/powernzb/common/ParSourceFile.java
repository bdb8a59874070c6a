/*
 * Describes one file of a parity set: its kind (parity or source), name, and total and available
 * block counts. It can be passed between Android components as a Parcel or through Java
 * serialization.
 */
package com.zalbevo.powernzb.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ParSourceFile implements Parcelable, Serializable {

	/**
	 * Values held in type.
	 */
	public static final int PAR = 0;
	public static final int SOURCE = 1;

	public int type;
	public String name;
	public int totalBlocks;
	public int avaliableBlocks;

	public ParSourceFile() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	private ParSourceFile(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * Rebuilds instances through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<ParSourceFile> CREATOR = new Parcelable.Creator<ParSourceFile>() {

		public ParSourceFile createFromParcel(Parcel in) {
			return new ParSourceFile(in);
		}

		public ParSourceFile[] newArray(int size) {
			return new ParSourceFile[size];
		}
	};

	/**
	 * Reads the fields in the same order writeToParcel writes them, so changing one order without
	 * the other misreads every later field.
	 */
	public void readFromParcel(Parcel source) {
		this.type = source.readInt();
		this.name = source.readString();
		this.totalBlocks = source.readInt();
		this.avaliableBlocks = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeInt(totalBlocks);
		dest.writeInt(avaliableBlocks);
	}

	public String toString() {
		return "ParSourceFile [type=" + type + ", name=" + name + ", totalBlocks=" + totalBlocks + ", avaliableBlocks=" + avaliableBlocks + "]";
	}

}
