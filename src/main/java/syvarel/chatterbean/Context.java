package syvarel.chatterbean;

import java.util.HashMap;
import java.util.Map;

import syvarel.chatterbean.text.Request;
import syvarel.chatterbean.text.Response;
import syvarel.chatterbean.text.Sentence;
import syvarel.chatterbean.text.Transformations;

/**
 * The state of one dialogue: the bot's last sentence (matched as "that"), the predicates set by
 * &lt;set&gt; (the predicate "topic" is matched as the topic) and the transformations in use.
 */
public class Context {
	private final Transformations transformations = new Transformations();

	private final Map<String, String> predicates = new HashMap<String, String>();

	private Sentence that = new Sentence("", new String[0]);

	public Context() {

	}

	/**
	 * The last sentence of the previous response, empty before the first one.
	 */
	public Sentence getThat() {
		return that;
	}

	public Sentence getTopic() {
		return transformations.sentence(getPredicate("topic"));
	}

	/**
	 * Requests are not kept: matching needs only the previous response and the topic.
	 */
	public void appendRequest(final Request request) {

	}

	public void appendResponse(final Response response) {
		transformations.normalization(response);
		final Sentence[] sentences = response.getSentences();
		that = sentences.length > 0 ? sentences[sentences.length - 1] : new Sentence("", new String[0]);
	}

	public String getPredicate(final String name) {
		final String value = predicates.get(name);
		return value == null ? "" : value;
	}

	public void setPredicate(final String name, final String value) {
		predicates.put(name, value);
	}

	public Transformations getTransformations() {
		return transformations;
	}
}
