/*
 * Holds a handler's answer: a status code and message, an optional NginxData payload, and an error
 * message that the constructor leaves null until it is set. The tests read the answer back as JSON
 * with fields named after these getters (statusCode, statusMessage, data, errorMessage), so
 * renaming a getter changes what callers receive.
 */
package com.rb.nginx.config;

import java.io.Serializable;

public class ConfigHandlerResponse implements Serializable {

	private static final long serialVersionUID = 4192651380472960713L;
	private int statusCode;
	private String statusMessage;
	private NginxData data;
	/**
	 * Stays null unless set; the handler tests expect it null where no error detail should reach
	 * the caller.
	 */
	private String errorMessage;

	public ConfigHandlerResponse(int statusCode, String statusMessage, NginxData data) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.data = data;
	}

	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public NginxData getData() {
		return data;
	}
	public void setData(NginxData data) {
		this.data = data;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "ConfigHandlerResponse [statusCode=" + statusCode + ", statusMessage=" + statusMessage + ", data=" + data
				+ ", errorMessage=" + errorMessage + "]";
	}
}
