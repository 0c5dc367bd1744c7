/*
 * Stand-in for nginx-clojure's nginx.clojure.java.NginxJavaRingHandler: a handler answers {status, headers, body}.
 */
package nginx.clojure.java;

import java.io.IOException;
import java.util.Map;

public interface NginxJavaRingHandler {

	Object[] invoke(Map<String, Object> request) throws IOException;
}
