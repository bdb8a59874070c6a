package com.zalbevo.powernzb.RAR;

/**
 * Plain field holder filled by the native RARReadHeader for each archive entry; UnrarStatus
 * copies these fields.
 */
public class RARHeaderData {
	/**
	 * Filled by native code, so renaming or retyping a field breaks that code.
	 */
	public String ArcName;
	public String FileName;
	public int Flags;
	public int PackSize;
	public int UnpSize;

	@Override
	public String toString() {
		return "RARHeaderData [ArcName=" + ArcName + ", FileName=" + FileName
				+ ", Flags=" + Flags + ", PackSize=" + PackSize + ", UnpSize="
				+ UnpSize + "]";
	}
}
