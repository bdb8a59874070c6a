/*
 * Plain mutable holder passed to the native RAROpenArchive call, and callers fill in ArcName and
 * OpenMode before that call.
 */
package com.zalbevo.powernzb.RAR;

public class RAROpenArchiveData {
	public String ArcName;
	/**
	 * UnrarExtractor sets this to Unrar.RAR_OM_LIST or Unrar.RAR_OM_EXTRACT.
	 */
	public int OpenMode;
	public int OpenResult;
	public String CmtBuf;
	public int CmtBufSize;
	public int CmtSize;
	public int CmtState;
	
	@Override
	public String toString() {
		return "RAROpenArchiveData [ArcName=" + ArcName + ", OpenMode="
				+ OpenMode + ", OpenResult=" + OpenResult + ", CmtBuf="
				+ CmtBuf + ", CmtBufSize=" + CmtBufSize + ", CmtSize="
				+ CmtSize + ", CmtState=" + CmtState + "]";
	}
	
	
}
