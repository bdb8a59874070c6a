/*
 * Each QueuedFile is built from a parsed NzbFile: its segments are sorted by part number into
 * parts_, their sizes are summed into totalSize_, and the group names are copied. It crosses to
 * and from the service as a Parcel holding the whole object in Java serialization. After a copy,
 * file_ is null and fileLock_ is a new object made by readObject.
 */
package com.zalbevo.powernzb;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalbevo.powernzb.NZB.Group;
import com.zalbevo.powernzb.NZB.NzbFile;
import com.zalbevo.powernzb.NZB.Segment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One file of an NZB in the service's queues: its articles, groups, where it goes and how far it
 * got. The open output file and its lock are not saved with the queue; the lock is made again on
 * reading.
 */
public class QueuedFile implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public long ID_;
	public long NZBID_;
	public String subject_;
	public String nzb_filename_;
	public String fileName_;
	public String filePath_;
	public int totalSize_ = 0;
	public int completedSize_ = 0;
	public int nbrParts_ = 0;
	public QueuedFilePart[] parts_;
	public int nbrMissingParts_ = 0;
	public int status_ = 0;
	public int encoding_ = 0;
	public int postParts = 0;
	public transient FileOutputStream file_;
	public transient Object fileLock_ = new Object();
	String[] groups_;

	public QueuedFile(NzbFile f) {
		subject_ = f.getSubject();
		List<Segment> segments = new ArrayList<Segment>(f.getSegments());
		// Sorts by part number, e.g. segments numbered 3, 1, 2 become parts_[0] = part 1,
		// parts_[1] = part 2, parts_[2] = part 3.
		Collections.sort(segments, new Comparator<Segment>() {
			public int compare(Segment a, Segment b) {
				return a.getNumber() - b.getNumber();
			}
		});
		nbrParts_ = segments.size();
		parts_ = new QueuedFilePart[nbrParts_];
		for (int n = 0; n < nbrParts_; n++) {
			parts_[n] = new QueuedFilePart();
			parts_[n].segArticleID = segments.get(n).getString();
			parts_[n].segSize = segments.get(n).getBytes();
			// Sums the declared article sizes, e.g. three 500000-byte segments give 1500000.
			totalSize_ += segments.get(n).getBytes();
		}
		List<Group> groups = f.getGroups();
		// Group names keep the order NzbFile returns them in.
		groups_ = new String[groups.size()];
		for (int n = 0; n < groups_.length; n++) {
			groups_[n] = groups.get(n).getName();
		}
	}

	public QueuedFilePart[] getParts() {
		return parts_;
	}

	public String[] getGroups() {
		return groups_;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields come back null, so the lock must be made again here before any code
		// synchronizes on it.
		fileLock_ = new Object();
	}

	@Override
	public String toString() {
		return subject_;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The whole object, including parts_ and each part's Status, goes into the Parcel in Java
		// serialization.
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<QueuedFile> CREATOR = new Parcelable.Creator<QueuedFile>() {
		public QueuedFile createFromParcel(Parcel source) {
			return (QueuedFile) source.readSerializable();
		}

		public QueuedFile[] newArray(int size) {
			return new QueuedFile[size];
		}
	};
}
