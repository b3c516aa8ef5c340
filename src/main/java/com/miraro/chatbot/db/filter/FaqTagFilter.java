package com.miraro.chatbot.db.filter;

/**
 * Tag filter for FAQ lists: the operator decides how the tags combine. Never returns null.
 */
public class FaqTagFilter {

	public enum Operator {
		AND, OR, NOT, UNDEFINED
	}

	private final Operator operator;
	private final String[] tags;

	public FaqTagFilter(Operator operator, String[] tags) {
		this.operator = operator == null ? Operator.UNDEFINED : operator;
		this.tags = tags == null ? new String[0] : tags;
	}

	public Operator getOperator() {
		return operator;
	}

	public String[] getTags() {
		return tags;
	}

}
