package com.daldatix.log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values (device, task, ...) that describe what a thread is working on, for its log lines.
 */
public class LogContext {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public LogContext put(String key, String value) {
		values.put(key, value);
		return this;
	}

	public String get(String key) {
		return values.get(key);
	}

	/**
	 * For example "device=r1 task=ping".
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (result.length() > 0) result.append(' ');
			result.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return result.toString();
	}
}
