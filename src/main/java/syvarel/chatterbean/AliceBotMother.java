package syvarel.chatterbean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import syvarel.chatterbean.aiml.Category;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.Log;

/**
 * Builds an AliceBot from the AIML files downloaded to &lt;downloadFilePath&gt;aiml/&lt;language&gt;/
 * (the story file and the FAQ file).
 */
public class AliceBotMother {
	private SAXParserFactory factory;

	public AliceBotMother() {

	}

	/**
	 * Prepares the SAX parser used to read the AIML files.
	 */
	public void setUp() {
		factory = SAXParserFactory.newInstance();
	}

	/**
	 * Loads every file of the language folder; a file that fails to parse (e.g. still being
	 * downloaded) is skipped. An empty language means ElvaData's user language. Returns null when no
	 * category was loaded.
	 */
	public AliceBot newInstance(final String downloadFilePath, final String appId, String language) throws Exception {
		if (language == null || language.length() == 0)
			language = ElvaData.getInstance().getUserLanguage();

		final File[] files = new File(downloadFilePath + "aiml/" + language + "/").listFiles();
		final Graphmaster graphmaster = new Graphmaster();
		int count = 0;
		if (files != null) {
			Arrays.sort(files);
			for (final File file : files) {
				if (!file.isFile())
					continue;
				try {
					final List<Category> categories = parse(file);
					graphmaster.append(categories);
					count += categories.size();
				} catch (Exception e) {
					Log.e("elvaLog", "AIBOT aiml skipped " + file.getName() + ": " + e);
				}
			}
		}
		Log.e("elvaLog", "AIBOT " + appId + " " + language + " categories: " + count);
		return count == 0 ? null : new AliceBot(new Context(), graphmaster);
	}

	private List<Category> parse(final File file) throws Exception {
		final Handler handler = new Handler();
		final InputStream in = new FileInputStream(file);
		try {
			factory.newSAXParser().parse(new InputSource(in), handler);
		} finally {
			in.close();
		}
		return handler.categories;
	}

	/**
	 * Reads &lt;topic name&gt;, &lt;category&gt; with &lt;pattern&gt;, &lt;that&gt; and &lt;topic&gt; as
	 * text, and every other child of &lt;category&gt; as a Category.Element tree.
	 */
	private static class Handler extends DefaultHandler {
		final List<Category> categories = new ArrayList<Category>();

		private final LinkedList<Category.Element> open = new LinkedList<Category.Element>();

		private String topic = "";

		private Category category;

		// text of the pattern, that or topic being read
		private StringBuilder text;

		private String field;

		private static String local(final String qName) {
			return qName.substring(qName.indexOf(':') + 1);
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName,
				final Attributes attributes) {
			final String name = local(qName);
			if (!open.isEmpty() || (category != null && text == null && !isText(name))) {
				final Category.Element element = new Category.Element(name);
				for (int i = 0; i < attributes.getLength(); i++)
					element.setAttribute(local(attributes.getQName(i)), attributes.getValue(i));
				if (!open.isEmpty())
					open.peek().add(element);
				open.push(element);
			} else if (category == null) {
				if ("category".equals(name)) {
					category = new Category();
					category.setTopic(topic);
				} else if ("topic".equals(name)) {
					final String value = attributes.getValue("name");
					topic = value == null ? "" : value;
				}
			} else if (text == null) {
				text = new StringBuilder();
				field = name;
			}
			// elements inside a pattern (e.g. <bot name/>) are ignored
		}

		private static boolean isText(final String name) {
			return "pattern".equals(name) || "that".equals(name) || "topic".equals(name);
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) {
			final String name = local(qName);
			if (!open.isEmpty()) {
				final Category.Element element = open.pop();
				if (open.isEmpty())
					category.add(element);
			} else if (category == null) {
				if ("topic".equals(name))
					topic = "";
			} else if (text != null) {
				if (name.equals(field)) {
					if ("pattern".equals(field))
						category.setPattern(text.toString());
					else if ("that".equals(field))
						category.setThat(text.toString());
					else
						category.setTopic(text.toString());
					text = null;
				}
			} else if ("category".equals(name)) {
				categories.add(category);
				category = null;
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			if (!open.isEmpty())
				open.peek().addText(new String(ch, start, length));
			else if (text != null)
				text.append(ch, start, length);
		}
	}
}
