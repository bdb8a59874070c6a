/*
 * Compares two strings run by run, where a run is a stretch of only digits or only non-digits. Two
 * digit runs compare by value, any other pair compares as text, and the first difference decides.
 */
package com.zalbevo.powernzb.utils;

import java.util.Comparator;

/**
 * Orders objects by their toString, comparing runs of digits by value, so "part2" comes before
 * "part10". Other runs compare as text.
 */
public class AlphanumComparator implements Comparator<Object> {

	/**
	 * Returns the index just past the run that starts at start; start must be below s.length().
	 */
	private static int chunkEnd(String s, int start) {
		boolean digit = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digit)
			end++;
		return end;
	}

	public int compare(Object o1, Object o2) {
		String s1 = o1.toString();
		String s2 = o2.toString();
		int i1 = 0, i2 = 0;
		while (i1 < s1.length() && i2 < s2.length()) {
			int e1 = chunkEnd(s1, i1);
			int e2 = chunkEnd(s2, i2);
			String c1 = s1.substring(i1, e1);
			String c2 = s2.substring(i2, e2);
			int result;
			if (Character.isDigit(c1.charAt(0)) && Character.isDigit(c2.charAt(0))) {
				// The lookahead keeps one zero, so "000" becomes "0", not "". A shorter number is
				// smaller: "2" against "10" gives 1 - 2 = -1.
				String n1 = c1.replaceFirst("^0+(?=.)", "");
				String n2 = c2.replaceFirst("^0+(?=.)", "");
				result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
			} else {
				result = c1.compareTo(c2);
			}
			if (result != 0)
				return result;
			i1 = e1;
			i2 = e2;
		}
		// If all runs matched, the string with more characters left sorts later: "part" against
		// "part2" gives 0 - 1 = -1.
		return (s1.length() - i1) - (s2.length() - i2);
	}
}
