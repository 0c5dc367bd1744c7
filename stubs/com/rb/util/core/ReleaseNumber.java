/*
 * Stand-in for com.rb.util.core.ReleaseNumber of the maker's shared library: only the members this project calls.
 */
package com.rb.util.core;

import com.rb.util.system.BuildDetails;

public class ReleaseNumber {

	/**
	 * @return the release number, the Specification-Version of the jar's manifest
	 */
	public static String getReleaseNumber() {
		return BuildDetails.getBuildDetailValue("Specification-Version");
	}
}
