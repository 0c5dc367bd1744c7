package com.rb.nginx.config;

/**
 * Marker interface implemented by the nginx data classes.
 */
public interface NginxData {

	
}
