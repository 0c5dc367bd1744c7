/*
 * Stand-in for nginx-clojure's nginx.clojure.java.ArrayMap: a Map of the given key and value pairs.
 */
package nginx.clojure.java;

import java.util.LinkedHashMap;

public class ArrayMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public static <K, V> ArrayMap<K, V> create(Object... keysAndValues) {
		ArrayMap<K, V> map = new ArrayMap<K, V>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return map;
	}
}
