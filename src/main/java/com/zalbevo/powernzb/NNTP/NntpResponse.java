/*
 * Carries native call results back to Java: status flag, numeric result, text detail and error
 * code.
 */
package com.zalbevo.powernzb.NNTP;

public class NntpResponse {
		int isOK;
		int response;
		String detail;
		int error;
		
		public String toString() {
			return "nntpResponse [isOK=" + isOK + ", response=" + response + ", detail=" + detail + ", error=" + error
					+ "]";
		}
		
		
	}
