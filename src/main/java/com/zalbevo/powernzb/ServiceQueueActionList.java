/*
 * Carries one batch request from a status list to the service: which list, which action, and the
 * item ids. writeToParcel writes whichList_, action_ and then itemIDs_, and CREATOR reads them
 * back in that same order; changing either side without the other misreads the parcel.
 */
package com.zalbevo.powernzb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An action of a status list for the service: which list, which action and the ids of the items.
 */
public class ServiceQueueActionList implements Parcelable {
	public int whichList_;
	public int action_;
	public ArrayList<Long> itemIDs_ = new ArrayList<Long>();

	public ServiceQueueActionList(int whichList) {
		whichList_ = whichList;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(whichList_);
		dest.writeInt(action_);
		// writeList writes each element as a tagged value, which Long supports.
		dest.writeList(itemIDs_);
	}

	public static final Parcelable.Creator<ServiceQueueActionList> CREATOR = new Parcelable.Creator<ServiceQueueActionList>() {
		public ServiceQueueActionList createFromParcel(Parcel source) {
			ServiceQueueActionList list = new ServiceQueueActionList(source.readInt());
			list.action_ = source.readInt();
			// readList appends to the list the constructor made, which is still empty here; the
			// class loader is passed for reading the Long values.
			source.readList(list.itemIDs_, Long.class.getClassLoader());
			return list;
		}

		public ServiceQueueActionList[] newArray(int size) {
			return new ServiceQueueActionList[size];
		}
	};
}
