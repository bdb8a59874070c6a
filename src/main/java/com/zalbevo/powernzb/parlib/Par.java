package com.zalbevo.powernzb.parlib;

import com.zalbevo.powernzb.common.ParBlockStatus;

/**
 * Java side of a native library. The static block loads it when the class is first used, so a
 * missing library fails at that point with UnsatisfiedLinkError.
 */
public class Par {

	static {
		System.loadLibrary("par_ndk_interface");
	}
	
	/**
	 * Result codes from initPar and repair. The native side defines these values, so they must
	 * stay in step with it.
	 */
	static final int eSuccess = 0;
	static final int eRepairPossible = 1;  /// Data files are damaged or missing but repairable.
	static final int eRepairNotPossible= 2;  /// Data files are damaged or missing and beyond repair.
	static final int eInvalidCommandLineArguments= 3;  /// Invalid commandline arguments.
	static final int eInsufficientCriticalData= 4;  /// Repair is not possible.
	static final int eRepairFailed = 5;  /// Repair failed.
	static final int eFileIOError = 6;  /// File I/O Error.
	static final int eLogicError = 7;  /// Logic error.
	static final int eMemoryError=8;
	static final int eCancelled=9;
	static final int eRepairNotNeeded = 10;  /// The Recovery Set and Data files were verified OK, no repair is needed.
	
	/**
	 * Event types passed to callBack.
	 */
	static final int CALLBACK_STARTING_OP = 0;
	static final int CALLBACK_PROGRESS		= 1;
	static final int CALLBACK_GOT_PAR_FILE = 2;
	static final int CALLBACK_SRC_FILE_INFO = 3;
    
	public void setCallback(ParCallbackInterface callback) {
		this.callback = callback;
	}
	
	/**
	 * Called from native code, so the name and signature must not change. With no callback set it
	 * returns 0, which the native side treats as "carry on".
	 */
	public int callBack(int event, String strP1, long longP2, long longP3) {
		if(callback != null) {
			return(callback.callBack(event, strP1, longP2, longP3));
		}
		else return 0;
	}
	
	ParCallbackInterface callback = null;
	
	/**
	 * Returns one of the result codes above.
	 */
	public native int initPar(String parFilePath);

	public native int getBlockStatus(ParBlockStatus stat);
	
	public native int repair();
}
