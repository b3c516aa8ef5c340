/*
 * Stand-in for the maker's chat server (test double, not the real service):
 * a thread-safe log of what the SDK sent, HTTP requests by path or MQTT commands by cmd.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Recorder {

	/** One request: key = HTTP path or MQTT cmd; method = GET/POST or MQTT. */
	public static final class Entry {
		public final String key;
		public final String method;
		/** Query and form fields (HTTP), or appId, uid and the payload's top-level keys (MQTT). */
		public final Map<String, String> fields;
		/** Raw body text (JSON posts, MQTT payload), "" if none. */
		public final String body;

		Entry(String key, String method, Map<String, String> fields, String body) {
			this.key = key;
			this.method = method;
			this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
			this.body = body == null ? "" : body;
		}

		public String get(String field) {
			return fields.get(field);
		}

		@Override
		public String toString() {
			return method + " " + key + " " + fields + (body.isEmpty() ? "" : " " + body);
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	synchronized void add(String key, String method, Map<String, String> fields, String body) {
		entries.add(new Entry(key, method, fields, body));
		notifyAll();
	}

	public synchronized List<Entry> get(String key) {
		List<Entry> out = new ArrayList<Entry>();
		for (Entry e : entries) {
			if (e.key.equals(key)) {
				out.add(e);
			}
		}
		return out;
	}

	/** Waits until at least count entries with this key exist; returns them, or null on timeout. */
	public synchronized List<Entry> await(String key, int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		List<Entry> got = get(key);
		while (got.size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
			got = get(key);
		}
		return got;
	}

	/** The first entry with this key, waiting up to timeoutMs; null on timeout. */
	public Entry await(String key, long timeoutMs) throws InterruptedException {
		List<Entry> got = await(key, 1, timeoutMs);
		return got == null ? null : got.get(0);
	}

	public synchronized void clear() {
		entries.clear();
	}
}
