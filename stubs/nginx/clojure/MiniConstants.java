/*
 * Stand-in for nginx-clojure's nginx.clojure.MiniConstants: only the status codes the handlers use.
 */
package nginx.clojure;

public class MiniConstants {

	public static final int NGX_HTTP_OK = 200;
	public static final int NGX_HTTP_UNAUTHORIZED = 401;
	public static final int NGX_HTTP_INTERNAL_SERVER_ERROR = 500;
}
