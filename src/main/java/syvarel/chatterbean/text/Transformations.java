package syvarel.chatterbean.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits text into sentences and words. Every character that is not a letter or digit separates
 * words, and every CJK character is a word of its own, so Chinese and Japanese match with or
 * without spaces.
 */
public class Transformations {
	private static final Pattern SENTENCE_END = Pattern.compile("[.!?\u3002\uff01\uff1f]");

	/**
	 * Fills the request's sentences from its original text. Sentences without words are dropped.
	 */
	public void normalization(final Request request) {
		final List<Sentence> sentences = new ArrayList<Sentence>();
		for (final String part : SENTENCE_END.split(request.getOriginal())) {
			final Sentence sentence = sentence(part);
			if (sentence.length() > 0)
				sentences.add(sentence);
		}
		request.setSentences(sentences.toArray(new Sentence[sentences.size()]));
	}

	public Sentence sentence(final String text) {
		return new Sentence(text.trim(), tokenize(text, false));
	}

	/**
	 * Splits text into words. For an AIML pattern (pattern true) the wildcards * and _ are kept
	 * as words.
	 */
	public static String[] tokenize(final String text, final boolean pattern) {
		final List<String> words = new ArrayList<String>();
		final StringBuilder word = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			final int c = text.codePointAt(i);
			i += Character.charCount(c);
			if (Character.isLetterOrDigit(c) && !isCjk(c)) {
				word.appendCodePoint(c);
				continue;
			}
			if (word.length() > 0) {
				words.add(word.toString());
				word.setLength(0);
			}
			if (isCjk(c) || (pattern && (c == '*' || c == '_')))
				words.add(new String(Character.toChars(c)));
		}
		if (word.length() > 0)
			words.add(word.toString());
		return words.toArray(new String[words.size()]);
	}

	static boolean isCjk(final String word) {
		return word.length() > 0 && isCjk(word.codePointAt(0));
	}

	static boolean isCjk(final int c) {
		final Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| block == Character.UnicodeBlock.HIRAGANA
				|| block == Character.UnicodeBlock.KATAKANA;
	}
}
