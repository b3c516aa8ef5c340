package syvarel.chatterbean.aiml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import syvarel.chatterbean.AliceBot;
import syvarel.chatterbean.Match;
import syvarel.chatterbean.text.Request;
import syvarel.chatterbean.text.Sentence;

/**
 * One AIML category: pattern, that, topic and template, plus the custom elements url, url2,
 * alicekm, actions and tags that travel with the reply.
 */
public class Category {
	private static final int MAX_SRAI_DEPTH = 16;

	private static final Pattern SPACES = Pattern.compile("\\s+");

	private static final Random RANDOM = new Random();

	private String pattern = "";

	private String that = "";

	private String topic = "";

	private Element template;

	private Element url;

	private Element url2;

	private Element alicekm;

	private List<Element> actions;

	private List<Element> tags;

	/**
	 * Takes a child element of &lt;category&gt;: template, url, url2, alicekm, actions or tags.
	 * These custom elements are also taken from directly inside the template. Others are ignored.
	 */
	public void add(final Element element) {
		final String name = element.getName();
		if ("template".equals(name)) {
			template = element;
			for (final Iterator<Object> i = element.children.iterator(); i.hasNext(); ) {
				final Object child = i.next();
				if (child instanceof Element && isCustom(((Element) child).getName())) {
					i.remove();
					add((Element) child);
				}
			}
		} else if ("url".equals(name)) {
			url = element;
		} else if ("url2".equals(name)) {
			url2 = element;
		} else if ("alicekm".equals(name)) {
			alicekm = element;
		} else if ("actions".equals(name)) {
			actions = element.elements(null);
		} else if ("tags".equals(name)) {
			tags = element.elements(null);
		}
	}

	private static boolean isCustom(final String name) {
		return "url".equals(name) || "url2".equals(name) || "alicekm".equals(name) || "actions".equals(name)
				|| "tags".equals(name);
	}

	/**
	 * The reply text of the template for this match.
	 */
	public String process(final Match match) {
		return template == null ? "" : process(template.children, match).trim();
	}

	private static String process(final List<Object> nodes, final Match match) {
		final StringBuilder out = new StringBuilder();
		for (final Object node : nodes)
			out.append(node instanceof Element ? process((Element) node, match)
					: SPACES.matcher((String) node).replaceAll(" "));
		return out.toString();
	}

	private static String process(final Element element, final Match match) {
		final String name = element.getName();
		if ("star".equals(name))
			return match.wildcard(index(element.getAttribute("index")));
		if ("sr".equals(name))
			return srai(match.wildcard(1), match);
		if ("srai".equals(name))
			return srai(process(element.children, match), match);
		if ("br".equals(name))
			return "\n";
		if ("think".equals(name)) {
			process(element.children, match);
			return "";
		}
		if ("random".equals(name)) {
			final List<Element> items = element.elements("li");
			return items.isEmpty() ? "" : process(items.get(RANDOM.nextInt(items.size())).children, match);
		}
		if ("set".equals(name)) {
			final String value = process(element.children, match).trim();
			match.getCallback().getContext().setPredicate(element.getAttribute("name"), value);
			return value;
		}
		if ("get".equals(name))
			return match.getCallback().getContext().getPredicate(element.getAttribute("name"));
		// unknown template elements give their content
		return process(element.children, match);
	}

	private static int index(final String value) {
		try {
			return value.length() == 0 ? 1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * Matches text as a new input with the same that and topic and returns the replies, at most
	 * MAX_SRAI_DEPTH levels deep.
	 */
	private static String srai(final String text, final Match match) {
		final AliceBot bot = match.getCallback();
		if (bot == null || match.getDepth() >= MAX_SRAI_DEPTH)
			return "";
		final Request request = new Request(text);
		bot.transformations().normalization(request);
		final StringBuilder out = new StringBuilder();
		for (final Sentence sentence : request.getSentences()) {
			final Match inner = new Match(bot, sentence, match.getThat(), match.getTopic());
			inner.setDepth(match.getDepth() + 1);
			final Category category = bot.getGraphmaster().match(inner);
			if (category != null)
				out.append(' ').append(category.process(inner));
		}
		return out.toString().trim();
	}

	// Properties -------------------------------------------------------------

	public String getPattern() {
		return pattern;
	}

	public void setPattern(final String pattern) {
		this.pattern = pattern;
	}

	public String getThat() {
		return that;
	}

	public void setThat(final String that) {
		this.that = that;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(final String topic) {
		this.topic = topic;
	}

	public Element getUrl() {
		return url;
	}

	public Element getUrl2() {
		return url2;
	}

	public Element getAlicekm() {
		return alicekm;
	}

	public List<Element> getActions() {
		return actions;
	}

	public List<Element> getTags() {
		return tags;
	}

	/**
	 * An XML element as read from the AIML file: name, attributes and children (Element or
	 * String). Templates are built of these; url, url2, alicekm, the actions and the tags are
	 * handed back as XML by process.
	 */
	public static class Element {
		private final String name;

		private final Map<String, String> attributes = new LinkedHashMap<String, String>();

		final List<Object> children = new ArrayList<Object>();

		public Element(final String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * The attribute's value, "" when absent.
		 */
		public String getAttribute(final String name) {
			final String value = attributes.get(name);
			return value == null ? "" : value;
		}

		public void setAttribute(final String name, final String value) {
			attributes.put(name, value);
		}

		public void add(final Element child) {
			children.add(child);
		}

		public void addText(final String text) {
			final int last = children.size() - 1;
			if (last >= 0 && children.get(last) instanceof String)
				children.set(last, children.get(last) + text);
			else
				children.add(text);
		}

		/**
		 * The child elements with the given name, or all of them for null.
		 */
		public List<Element> elements(final String name) {
			final List<Element> list = new ArrayList<Element>();
			for (final Object child : children) {
				if (child instanceof Element && (name == null || name.equals(((Element) child).name)))
					list.add((Element) child);
			}
			return list;
		}

		/**
		 * This element as XML, with attribute values and text escaped. The match is not used.
		 */
		public String process(final Match match) {
			final StringBuilder out = new StringBuilder("<").append(name);
			for (final Map.Entry<String, String> attribute : attributes.entrySet())
				out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
			out.append('>');
			for (final Object child : children)
				out.append(child instanceof Element ? ((Element) child).process(match) : escape((String) child));
			return out.append("</").append(name).append('>').toString();
		}

		private static String escape(final String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
					.replace("'", "&apos;");
		}
	}
}
