/*
 * Stand-in for nginx-clojure's nginx.clojure.java.Constants: PHASE_DONE, the answer of an access handler that lets
 * the request go on.
 */
package nginx.clojure.java;

public class Constants {

	public static final Object[] PHASE_DONE = new Object[0];
}
