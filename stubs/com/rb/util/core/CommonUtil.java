/*
 * Stand-in for com.rb.util.core.CommonUtil of the maker's shared library: only the members this project calls.
 */
package com.rb.util.core;

public class CommonUtil {

	public static boolean equals(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	public static long toLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
