package com.rb.nginx.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rb.nginx.config.AuthException;
import com.rb.nginx.config.ConfigHandlerResponse;
import com.rb.nginx.config.ConfigUtil;
import com.rb.util.core.CommonUtil;
import com.rb.util.web.HttpUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import nginx.clojure.MiniConstants;
import nginx.clojure.java.ArrayMap;
import nginx.clojure.java.Constants;
import nginx.clojure.java.NginxJavaRingHandler;

import org.apache.log4j.Logger;

/**
 * This class will hold the logic to authenticate the incoming server requests
 */
public class AuthenticationHandler implements NginxJavaRingHandler {

	private static final Logger logger = Logger.getLogger(AuthenticationHandler.class);
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Returns PHASE_DONE when the token passes so nginx carries on with the request. Any failure
	 * ends it with 401 and a JSON body whose status code is 2.
	 */
	public Object[] invoke(Map<String, Object> request) throws IOException {
		
		ConfigHandlerResponse response = null;

		try {
			//Returns normally if token validation has passed, else throws
			validateToken(request);

			//Validation passed, so this phase is done
			return Constants.PHASE_DONE;
		} catch (AuthException ae) {
			// The AuthException message goes back to the caller as the response message. Other
			// exceptions get only the generic text below.
			logger.error("Authentication failed");
			response = new ConfigHandlerResponse(2, ae.getMessage(), null);
		} catch (Exception ex) {
			logger.error("Authentication handler failed", ex);
			response = new ConfigHandlerResponse(2, "Failed while authenticating the request.", null);
		}

		return new Object[] { MiniConstants.NGX_HTTP_UNAUTHORIZED,
				ArrayMap.create("content-type", "application/json"), mapper.writeValueAsString(response) };
	}

	/**
	 * Validate the incoming token and responds back with appropriate reject reason if it fails.
	 * 1. Token Name should be 't'
	 * 2. Token value should be encrypted "<Server Name><current timestamp>"
	 * 3. If both matches then the token is considered as valid
	 * 4. Token should be received as request header parameter (or) as a query parameter
	 * @param request the incoming request
	 * @throws Exception 
	 */
	private void validateToken(Map<String, Object> request) throws Exception {
		
		//First search in the request header
		String token = getRequestHeader(request, "t");
		
		// The header takes precedence. The query parameter is read only when the header is missing
		// or empty.
		if(ConfigUtil.isNullOrEmpty(token)) {
			//If token is not found in request header search it as a query parameter
			token = getRequestParameter(request, "t");
		}
		
		if(ConfigUtil.isNullOrEmpty(token)) {
			//throw an exception with appropriate message when the token is not found in either request header or query parameter
			throw new AuthException("Cannot verify internal communications link");
		}
		
		//Decrypting the token to compare
		String decodedValue = ConfigUtil.decrypt(token);
		
		// The decrypted token must begin with this host name. For example, with host "app01" and
		// decrypted text "app011500000000000", the remainder "1500000000000" is read as the
		// timestamp.
		String serverName = HttpUtil.getHostName(getRequestHeader(request, "Host"));
		logger.info("Server name: "+serverName);
		if(decodedValue== null || !decodedValue.startsWith(serverName)) {
			//throw an exception with appropriate message when the host name does not match the decoded value present in the token
			throw new AuthException("Invalid internal communications link");
		}
		
		decodedValue = decodedValue.substring(serverName.length());
		
		//Token expiry check is performed below
		long delta = System.currentTimeMillis() - CommonUtil.toLong(decodedValue);
		// The gap is taken as an absolute value, so a timestamp up to 20 × MILLS_IN_MINUTE ahead
		// of this server's clock passes, as does one that far behind.
		if(Math.abs(delta) > (20L * ConfigUtil.MILLS_IN_MINUTE)) {
			//throw an exception with appropriate message when the token is expired
			throw new AuthException("Link is no longer valid. Please make sure all cluster servers have synchronized system clocks.");
		}
	}
	
	/**
	 * This method returns value for a given header name from the request
	 * @param request the incoming request
	 * @return the header value, or null if not present
	 */
	private String getRequestHeader(Map<String, Object> request, String headerName) {
		
		// A null request or an empty name gives null rather than an exception.
		if(request == null || ConfigUtil.isNullOrEmpty(headerName)) {
			return null;
		}
		
		Object requestHeadersObj = request.get("headers");
		if(requestHeadersObj != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> reqHeadersMap = (Map<String, String>) requestHeadersObj;
			return reqHeadersMap.get(headerName);
		}
		
		return null;
	}
	
	/**
	 * This method returns value for a given parameter name from the request
	 * @param request the incoming request
	 * @return the raw parameter value, or null if not present
	 */
	private String getRequestParameter(Map<String, Object> request, String parameterName) {
		if(request == null || ConfigUtil.isNullOrEmpty(parameterName)) {
			return null;
		}
		
		String queryParams = (String) request.get("query-string");
		
		if(ConfigUtil.isNullOrEmpty(queryParams)) {
			return null;
		} else {
			
			//Split all parameters from query string
			String[] qItems = queryParams.split("&");
			for (String qItem : qItems) {
				
				//Split each parameter into key value (pair)
				String[] qSplitted = qItem.split("=");
				// Only items with exactly one '=' are considered. "t=" splits to one part and
				// "t=a=b" to three, so both are skipped.
				if (qSplitted.length == 2) {
					try {
						
						//Key is URL Decoded
						String key = URLDecoder.decode(qSplitted[0], "UTF-8");
						// The key matches regardless of case, and the first matching item wins.
						if(!parameterName.equalsIgnoreCase(key)) {
							continue;
						}
						
						//No need to URL Decode the value
						return qSplitted[1];
					} catch (Exception e) {
						/* Suppress the error as we are only finding t param here */
					}
				}
			}
		}
		
		return null;
	}

}
