/*
 * Answers GET requests with the health data held in NginxHealthCheckData, wrapped in a
 * ConfigHandlerResponse and serialized to JSON by Jackson. Any other method, and any failure while
 * building the data, gives status 1, which is sent as HTTP 500.
 */
package com.rb.nginx.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rb.nginx.config.ConfigHandlerResponse;
import com.rb.nginx.config.NginxHealthCheckData;

import java.io.IOException;
import java.util.Map;

import nginx.clojure.MiniConstants;
import nginx.clojure.java.ArrayMap;
import nginx.clojure.java.NginxJavaRingHandler;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class will hold the logic to read and return the health data for nginx
 * processes when it is invoked
 * 
 */
public class HealthCheckHandler implements NginxJavaRingHandler {

	private static final Logger logger = Logger.getLogger(HealthCheckHandler.class);
	private static ObjectMapper mapper = new ObjectMapper();

	public Object[] invoke(Map<String, Object> req) throws IOException {

		logger.info("Health check Handler Invoked");

		String requestMethod = (String) req.get("request-method");

		ConfigHandlerResponse response = null;

		try {

			// Only the exact lower-case "get" matches. A null method makes the string switch throw
			// NullPointerException, which the catch turns into the failure response.
			switch (requestMethod) {

			case "get":
				// Any exception thrown while this object is built is caught below and reported as
				// "Failed during health check".
				NginxHealthCheckData nginxHealthData = new NginxHealthCheckData();
				response = new ConfigHandlerResponse(0, "SUCCESS", nginxHealthData);
				logger.info("Nginx Health check completed successfully.");
				break;

			default:
				throw new Exception("Operation " + requestMethod + " is not supported");
			}
		} catch (Exception e) {
			logger.error("Health check handler failed", e);
			response = new ConfigHandlerResponse(1, "Failed during health check", null);
		}

		// Status code 0 maps to HTTP 200 and any other code to HTTP 500, with the response
		// serialized as the JSON body.
		return new Object[] {
				(response.getStatusCode() == 0) ? MiniConstants.NGX_HTTP_OK
						: MiniConstants.NGX_HTTP_INTERNAL_SERVER_ERROR, ArrayMap.create("content-type", "application/json"),
				mapper.writeValueAsString(response) };
	}
}
