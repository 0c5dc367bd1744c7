/*
 * Stand-in for nginx-clojure's nginx.clojure.Configurable: a handler that takes its properties from nginx.conf.
 */
package nginx.clojure;

import java.util.Map;

public interface Configurable {

	void config(Map<String, String> properties);
}
