package syvarel.chatterbean;

import java.util.ArrayList;
import java.util.List;

import syvarel.chatterbean.text.Sentence;

/**
 * One input sentence being matched: its match path "input &lt;THAT&gt; that &lt;TOPIC&gt; topic"
 * (an empty that or topic counts as "*") and the spans the wildcards captured.
 */
public class Match {
	public static final String THAT = "<THAT>";

	public static final String TOPIC = "<TOPIC>";

	private final AliceBot callback;

	private final Sentence input;

	private final Sentence that;

	private final Sentence topic;

	private final String[] matchPath;

	// {start, end} in matchPath, in path order
	private final List<int[]> wildcards = new ArrayList<int[]>();

	// srai nesting
	private int depth;

	public Match(final AliceBot callback, final Sentence input, final Sentence that, final Sentence topic) {
		this.callback = callback;
		this.input = input;
		this.that = that;
		this.topic = topic;

		final List<String> path = new ArrayList<String>();
		append(path, input);
		path.add(THAT);
		append(path, that);
		path.add(TOPIC);
		append(path, topic);
		matchPath = path.toArray(new String[path.size()]);
	}

	private static void append(final List<String> path, final Sentence sentence) {
		if (sentence == null || sentence.length() == 0) {
			path.add("*");
			return;
		}
		for (int i = 0; i < sentence.length(); i++)
			path.add(sentence.getWord(i));
	}

	/**
	 * Called by the Graphmaster from the innermost wildcard outwards, so each span goes first.
	 */
	public void addWildcard(final int start, final int end) {
		wildcards.add(0, new int[] { start, end });
	}

	/**
	 * The text captured by the index-th (from 1) wildcard of the input pattern, "" if none.
	 */
	public String wildcard(final int index) {
		int n = 0;
		for (final int[] span : wildcards) {
			if (span[0] < input.length() && ++n == index)
				return input.join(span[0], span[1]);
		}
		return "";
	}

	public AliceBot getCallback() {
		return callback;
	}

	public Sentence getThat() {
		return that;
	}

	public Sentence getTopic() {
		return topic;
	}

	public String[] getMatchPath() {
		return matchPath;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(final int depth) {
		this.depth = depth;
	}
}
