package syvarel.chatterbean.text;

/**
 * A text sent to the bot, with the sentences that Transformations.normalization finds in it.
 */
public class Request {
	protected String original;

	private Sentence[] sentences = new Sentence[0];

	public Request(final String original) {
		this.original = original;
	}

	public String getOriginal() {
		return original;
	}

	public Sentence[] getSentences() {
		return sentences;
	}

	public void setSentences(final Sentence[] sentences) {
		this.sentences = sentences;
	}
}
