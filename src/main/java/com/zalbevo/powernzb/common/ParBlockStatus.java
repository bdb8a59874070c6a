/*
 * Mutable block and file counts for a parity set, with a rule that decides whether repair is
 * unneeded, possible or impossible.
 */
package com.zalbevo.powernzb.common;

import java.io.Serializable;

public class ParBlockStatus implements Serializable {

	public enum RepairStatus {
		NOT_REQUIRED, POSSIBLE, NOT_POSSIBLE
	}

	public int recoverableFiles;
	public int recoveryBlocks;
	public int sourceBlocks;
	public int availableBlocks;
	public int missingBlocks;
	public int completeFiles;
	public int renamedFiles;
	public int damagedFiles;
	public int missingFiles;

	public String toString() {
		return "ParBlockStatus [recoverableFiles=" + recoverableFiles + ", recoveryBlocks=" + recoveryBlocks + ", sourceBlocks=" + sourceBlocks + ", availableBlocks=" + availableBlocks + ", missingBlocks=" + missingBlocks
				+ ", completeFiles=" + completeFiles + ", renamedFiles=" + renamedFiles + ", damagedFiles=" + damagedFiles + ", missingFiles=" + missingFiles + "]";
	}

	/**
	 * Repair is unneeded only when complete files reach recoverableFiles and no file is renamed,
	 * damaged or missing; otherwise 3 recovery blocks against 2 missing gives POSSIBLE, and 1
	 * against 2 gives NOT_POSSIBLE.
	 */
	public ParBlockStatus.RepairStatus checkCanRepair() {
		if ((completeFiles >= recoverableFiles) && (renamedFiles <= 0) && (damagedFiles <= 0) && (missingFiles <= 0))
			return ParBlockStatus.RepairStatus.NOT_REQUIRED;
		else {
			if (recoveryBlocks >= missingBlocks) {
				return RepairStatus.POSSIBLE;
			} else {
				return RepairStatus.NOT_POSSIBLE;
			}
		}
	}

}
