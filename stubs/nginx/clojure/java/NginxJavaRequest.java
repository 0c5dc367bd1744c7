/*
 * Stand-in for nginx-clojure's nginx.clojure.java.NginxJavaRequest: the request as a Map (request-method in lower
 * case, uri, query-string, headers with case-insensitive names, body) and the nginx variables it was given.
 */
package nginx.clojure.java;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class NginxJavaRequest extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
	private final Map<String, String> variables;

	public NginxJavaRequest(String method, String uri, String queryString, Map<String, String> headers,
			InputStream body, Map<String, String> variables) {
		Map<String, String> caseInsensitiveHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		caseInsensitiveHeaders.putAll(headers);
		put("request-method", method.toLowerCase());
		put("uri", uri);
		put("query-string", queryString);
		put("headers", caseInsensitiveHeaders);
		put("body", body);
		this.variables = variables;
	}

	public String getVariable(String name) {
		return variables.get(name);
	}
}
