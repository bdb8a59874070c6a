/*
 * Models a named group that an NZB file entry lists through its getGroups method.
 */
package com.zalbevo.powernzb.NZB;

public interface Group {
	String getName();
}
