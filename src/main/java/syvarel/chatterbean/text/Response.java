package syvarel.chatterbean.text;

import java.util.List;

import syvarel.chatterbean.aiml.Category;

/**
 * The bot's reply: the text of every matched sentence, plus the url, url2, alicekm, actions and
 * tags elements of the matched categories (AliceBot.respond decides which ones are kept).
 */
public class Response extends Request {
	public Category.Element url;

	public Category.Element url2;

	public Category.Element alicekm;

	public String pattern;

	public List<Category.Element> Actions;

	public List<Category.Element> tags;

	public Response() {
		super("");
	}

	public Response(final String original) {
		super(original);
	}

	/**
	 * Adds the reply of one sentence, separated from the previous one by a space.
	 */
	public void append(final String text) {
		if (text == null || text.length() == 0)
			return;
		original = original.length() == 0 ? text : original + " " + text;
	}

	public String trimOriginal() {
		return original.trim();
	}
}
