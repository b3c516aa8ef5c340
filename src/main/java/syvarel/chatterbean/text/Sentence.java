package syvarel.chatterbean.text;

import java.util.Locale;

/**
 * One sentence of a request or response, split into words. The words keep their original case;
 * the upper-case form is the one the Graphmaster matches.
 */
public class Sentence {
	private final String original;

	private final String[] words;

	private final String[] normalized;

	public Sentence(final String original, final String[] words) {
		this.original = original;
		this.words = words;
		normalized = new String[words.length];
		for (int i = 0; i < words.length; i++)
			normalized[i] = words[i].toUpperCase(Locale.ROOT);
	}

	/**
	 * The word count, 0 for an empty sentence.
	 */
	public int length() {
		return words.length;
	}

	/**
	 * The upper-case word at index.
	 */
	public String getWord(final int index) {
		return normalized[index];
	}

	/**
	 * The original words from start (inclusive) to end (exclusive), joined by spaces except between
	 * two CJK characters.
	 */
	public String join(final int start, final int end) {
		final StringBuilder out = new StringBuilder();
		for (int i = start; i < end && i < words.length; i++) {
			if (i > start && !(Transformations.isCjk(words[i - 1]) && Transformations.isCjk(words[i])))
				out.append(' ');
			out.append(words[i]);
		}
		return out.toString();
	}

	@Override
	public String toString() {
		return original;
	}
}
