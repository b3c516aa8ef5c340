package com.miraro.chatbot.core.mqtt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view of a server message (a JSON object); getters return null for a missing key or
 * JSON null.
 */
public class ResponseData {

	private final JSONObject data;

	public ResponseData(JSONObject data) {
		this.data = data != null ? data : new JSONObject();
	}

	public boolean containsKey(String key) {
		return data.has(key) && !data.isNull(key);
	}

	/**
	 * Strings as they are; numbers, booleans, objects and arrays as their text.
	 */
	public String getUtfString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public Long getLong(String key) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public Integer getInt(String key) {
		Long value = getLong(key);
		return value == null ? null : value.intValue();
	}

	/**
	 * An object, or a string holding an object; null otherwise.
	 */
	public ResponseData getJsonObject(String key) {
		Object value = get(key);
		if (value instanceof JSONObject) {
			return new ResponseData((JSONObject) value);
		}
		if (value instanceof String) {
			try {
				return new ResponseData(new JSONObject((String) value));
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * One entry per element, null for an element that is not an object; null when the key holds
	 * no array.
	 */
	public List<ResponseData> getJsonArray(String key) {
		Object value = get(key);
		if (!(value instanceof JSONArray)) {
			return null;
		}
		JSONArray array = (JSONArray) value;
		List<ResponseData> list = new ArrayList<ResponseData>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			list.add(item != null ? new ResponseData(item) : null);
		}
		return list;
	}

	private Object get(String key) {
		if (!containsKey(key)) {
			return null;
		}
		return data.opt(key);
	}
}
