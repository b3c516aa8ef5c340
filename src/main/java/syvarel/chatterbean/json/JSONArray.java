package syvarel.chatterbean.json;

import org.json.JSONException;

/**
 * The platform's org.json.JSONArray under the bot's package name; getJSONObject returns this
 * package's JSONObject.
 */
public class JSONArray extends org.json.JSONArray {
	public JSONArray() {
		super();
	}

	public JSONArray(final String source) throws JSONException {
		super(source);
	}

	@Override
	public JSONObject getJSONObject(final int index) throws JSONException {
		return new JSONObject(super.getJSONObject(index).toString());
	}
}
