/*
 * Holds the merged request parameters for HttpParam; getAll hands out the backing map itself, so
 * changes made through it change the held parameters.
 */
package bee.cloud.service.controller;

import java.util.HashMap;
import java.util.Map;

public class Params {
	private Map<String, String> paramvals = new HashMap<>();

	protected Params() {
	}

	protected boolean isEmpty() {
		return paramvals.isEmpty();
	}

	protected Map<String, String> getAll() {
		return paramvals;
	}

	protected String get(String key) {
		return paramvals.get(key);
	}

	protected void put(String key, String value) {
		paramvals.put(key, value);
	}

	protected void putAll(Map<String, String> vals) {
		paramvals.putAll(vals);
	}
}
