package syvarel.chatterbean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvarel.chatterbean.aiml.Category;
import syvarel.chatterbean.text.Sentence;
import syvarel.chatterbean.text.Transformations;

/**
 * The trie of all categories, keyed by the words of their match paths. Matching tries, at every
 * word, "_" first, then the word itself, then "*"; a wildcard takes one or more words and never
 * crosses the &lt;THAT&gt; or &lt;TOPIC&gt; marker.
 */
public class Graphmaster {
	private final Node root = new Node();

	public void append(final List<Category> categories) {
		for (final Category category : categories)
			append(category);
	}

	/**
	 * A later category with the same pattern, that and topic replaces the earlier one.
	 */
	public void append(final Category category) {
		final Match path = new Match(null, pattern(category.getPattern()), pattern(category.getThat()),
				pattern(category.getTopic()));
		Node node = root;
		for (final String word : path.getMatchPath()) {
			Node child = node.children.get(word);
			if (child == null) {
				child = new Node();
				node.children.put(word, child);
			}
			node = child;
		}
		node.category = category;
	}

	private static Sentence pattern(final String text) {
		return new Sentence(text, Transformations.tokenize(text == null ? "" : text, true));
	}

	/**
	 * The best category for the match's path, or null. Fills the match's wildcard spans.
	 */
	public Category match(final Match match) {
		return match(root, match.getMatchPath(), 0, match);
	}

	private Category match(final Node node, final String[] path, final int index, final Match match) {
		if (index == path.length)
			return node.category;

		Category category = wildcard(node.children.get("_"), path, index, match);
		if (category != null)
			return category;

		final Node child = node.children.get(path[index]);
		if (child != null) {
			category = match(child, path, index + 1, match);
			if (category != null)
				return category;
		}

		return wildcard(node.children.get("*"), path, index, match);
	}

	private Category wildcard(final Node child, final String[] path, final int index, final Match match) {
		if (child == null)
			return null;
		for (int end = index + 1; end <= path.length && !isMarker(path[end - 1]); end++) {
			final Category category = match(child, path, end, match);
			if (category != null) {
				match.addWildcard(index, end);
				return category;
			}
		}
		return null;
	}

	private static boolean isMarker(final String word) {
		return Match.THAT.equals(word) || Match.TOPIC.equals(word);
	}

	private static class Node {
		final Map<String, Node> children = new HashMap<String, Node>();

		Category category;
	}
}
