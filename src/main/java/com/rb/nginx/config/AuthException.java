package com.rb.nginx.config;

/**
 * Thrown when the token of an incoming request is refused; the message says why.
 */
public class AuthException extends Exception {

	/**
	 * Fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = -2871245631478052135L;

	public AuthException(String message) {
		super(message);
	}
}
