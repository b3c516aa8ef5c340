package syvarel.chatterbean.json;

import org.json.JSONException;

/**
 * The platform's org.json.JSONObject under the bot's package name.
 */
public class JSONObject extends org.json.JSONObject {
	public JSONObject() {
		super();
	}

	public JSONObject(final String source) throws JSONException {
		super(source);
	}
}
