package com.zalbevo.powernzb.RAR;


public class Unrar {
	
	static {
		// Loaded once when the class is first used; every native method below fails to link if
		// this library is missing.
		System.loadLibrary("rar_ndk_interface");
	}

	public static final int RAR_DLL_VERSION = 5;
	
	/* error codes */
	public static final int ERAR_SUCCESS = 0, ERAR_END_ARCHIVE = 10, ERAR_NO_MEMORY = 11, ERAR_BAD_DATA = 12,
						ERAR_BAD_ARCHIVE = 13, ERAR_UNKNOWN_FORMAT = 14, ERAR_EOPEN = 15,
						ERAR_ECREATE = 16, ERAR_ECLOSE = 17, ERAR_EREAD = 18, ERAR_EWRITE = 19,
						ERAR_SMALL_BUF = 20, ERAR_UNKNOWN = 21, ERAR_MISSING_PASSWORD = 22;

	/* RARProcessFile operation mode 
	// If operation mode is 1, perform a test
	// If the operation mode is 2, extract the archived file to disk. */
	public static final int RAR_SKIP = 0, RAR_TEST = 1, RAR_EXTRACT = 2;

	/* flags passed in msg parameter to callback function */
	public static final int UCM_CHANGEVOLUME = 0,
			UCM_PROCESSDATA = 1,
			UCM_NEEDPASSWORD = 2;
	
	/* RAROpenArchive open mode */
	public static final int RAR_OM_LIST = 0, RAR_OM_EXTRACT = 1, RAR_OM_LIST_INCSPLIT = 2;

	/* Parameter mode for UCM_CHANGEVOLUME message in CALLBACK function */
	public static final int RAR_VOL_ASK = 0,	// User should enter correct volume in buffer
			RAR_VOL_NOTIFY = 1; // Just notify that next volume is needed.
	
	

	//==================================================================
	// Native interface functions

	public native int	RAROpenArchive(RAROpenArchiveData archive_data);
	/**
	 * Returns 0 while headers remain and ERAR_END_ARCHIVE (10) once the archive is exhausted;
	 * callers treat any other non-zero value as an error.
	 */
	public native int	RARReadHeader(int rarHandle, RARHeaderData h);

	// Process the next file in the archive
	// operation may be RAR_SKIP, RAR_TEST or RAR_EXTRACT
	// commands: DestPath and DestName must be not NULL only in RAR_EXTRACT mode
	public native int	RARProcessFile(int rarHandle, int operation, String dest_path, String dest_name);
	/**
	 * Registers this Unrar object with the native side so that volume, data and password events
	 * come back through callBack().
	 */
	public native int	RARSetCallback(int rarHandle);
	public native int	RARCloseArchive(int rarHandle);
	
	
	//==================================================================
	
	
	
	UnrarCallbackInterface  callback = null;
	
	/**
	 * Must be set before extraction starts; until then every native event is answered with 1 by
	 * callBack().
	 */
	public void setCallback(UnrarCallbackInterface c) {
		callback = c;
	}
	
	// java callback so we can forward the UnrarCallback in a nice way
	public int callBack(int msg, long UserData, long P1, long P2) {
		if (callback != null) {
			return callback.callBack(msg, UserData, P1, P2);
		}
		else {
			// With no listener the event is acknowledged with 1, so the native side just carries
			// on.
			return 1;
		}
	}
}
