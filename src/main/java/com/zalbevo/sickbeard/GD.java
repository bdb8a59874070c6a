/*
 * Global static settings: a runner version number and a debug flag.
 */
package com.zalbevo.sickbeard;

public class GD {
	public static int runnerVersion = 4;
	public static boolean DEBUG=false;
}
