/*
 * Snapshot of a parity verify or repair job: block counts, per-file status, the current operation
 * text, progress, a state code and an error code. It flattens to a Parcel by writing the nine
 * ParBlockStatus counts, then a file count followed by each file, then the scalar fields.
 * readFromParcel consumes them in exactly that order, so the two methods must change together. It
 * is also Serializable, which relies on ParBlockStatus and ParSourceFile being Serializable as
 * well.
 */
package com.zalbevo.powernzb.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class ParStatus implements Parcelable, Serializable {

    public final static String BROADCAST_ACTION = "com.zalbevo.powernzb.common.ParStatus.displayevent";

    /**
     * Values held in state; ERROR and REPAIR_NOT_REQ come after the run from READY through
     * CANCELED.
     */
    public static final int READY = 0;
    public static final int VERIFYING = 1;
    public static final int VERIFIED = 2;
    public static final int REPAIRING = 3;
    public static final int REPAIRED = 4;
    public static final int CANCELING = 5;
    public static final int CANCELED = 6;

    public static final int ERROR = 7;
    public static final int REPAIR_NOT_REQ = 8;

    /**
     * Created up front so readFromParcel can fill its counts in place without a null check.
     */
    public ParBlockStatus blockStatus = new ParBlockStatus();
    public ArrayList<ParSourceFile> files = new ArrayList<>();
    public String curOperation;
    public int prog;
    public int state = 0;
    public int errorCode = 0;
    public int isBatch = 0;

    public ParStatus() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private ParStatus(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<ParStatus> CREATOR = new Parcelable.Creator<ParStatus>() {

        public ParStatus createFromParcel(Parcel in) {
            return new ParStatus(in);
        }

        public ParStatus[] newArray(int size) {
            return new ParStatus[size];
        }
    };

    public void readFromParcel(Parcel source) {
        this.blockStatus.recoverableFiles = source.readInt();
        this.blockStatus.recoveryBlocks = source.readInt();
        this.blockStatus.sourceBlocks = source.readInt();
        this.blockStatus.availableBlocks = source.readInt();
        this.blockStatus.missingBlocks = source.readInt();
        this.blockStatus.completeFiles = source.readInt();
        this.blockStatus.renamedFiles = source.readInt();
        this.blockStatus.damagedFiles = source.readInt();
        this.blockStatus.missingFiles = source.readInt();

        int fsize = source.readInt();
        // Cleared first so reading into a reused instance replaces the earlier files instead of
        // appending to them; a count of zero leaves the list empty.
        files.clear();
        for (int n = 0; n < fsize; n++) {
            files.add(ParSourceFile.CREATOR.createFromParcel(source));
        }

        this.curOperation = source.readString();
        this.prog = source.readInt();
        this.state = source.readInt();
        this.errorCode = source.readInt();
        this.isBatch = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(blockStatus.recoverableFiles);
        dest.writeInt(blockStatus.recoveryBlocks);
        dest.writeInt(blockStatus.sourceBlocks);
        dest.writeInt(blockStatus.availableBlocks);
        dest.writeInt(blockStatus.missingBlocks);
        dest.writeInt(blockStatus.completeFiles);
        dest.writeInt(blockStatus.renamedFiles);
        dest.writeInt(blockStatus.damagedFiles);
        dest.writeInt(blockStatus.missingFiles);

        // Each file writes its fields inline with no per-item marker, so the reader relies on this
        // count and on ParSourceFile's field order.
        final int fsize = files.size();
        dest.writeInt(fsize);
        for (int n = 0; n < fsize; n++) {
            files.get(n).writeToParcel(dest, flags);
        }

        dest.writeString(this.curOperation);
        dest.writeInt(this.prog);
        dest.writeInt(this.state);
        dest.writeInt(this.errorCode);
        dest.writeInt(this.isBatch);
    }

}
