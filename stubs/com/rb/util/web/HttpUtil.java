/*
 * Stand-in for com.rb.util.web.HttpUtil of the maker's shared library: only the members this project calls.
 */
package com.rb.util.web;

public class HttpUtil {

	/**
	 * @param hostHeader the Host header, "host" or "host:port" ("[::1]:8080" for IPv6)
	 * @return the host without its port
	 */
	public static String getHostName(String hostHeader) {
		if (hostHeader == null) {
			return null;
		}
		int colon = hostHeader.lastIndexOf(':');
		return colon > hostHeader.lastIndexOf(']') ? hostHeader.substring(0, colon) : hostHeader;
	}
}
