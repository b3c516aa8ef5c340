package syvarel.chatterbean.json;

import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML to JSON in the manner of org.json's XML: an element becomes a key of its parent; attributes
 * become keys; a repeated child becomes an array; an element with only text becomes that text
 * (trimmed, "" when empty); text beside attributes or children goes under "content". Values stay
 * strings.
 */
public class XML {
	public static JSONObject toJSONObject(final String string) throws JSONException {
		final Handler handler = new Handler();
		try {
			// the wrapper lets several top-level elements (or none) through, as org.json does
			SAXParserFactory.newInstance().newSAXParser()
					.parse(new InputSource(new StringReader("<xml>" + string + "</xml>")), handler);
		} catch (Exception e) {
			throw new JSONException("XML: " + e);
		}
		return handler.root.object;
	}

	private static class Frame {
		final JSONObject object = new JSONObject();

		final StringBuilder text = new StringBuilder();
	}

	private static class Handler extends DefaultHandler {
		final Frame root = new Frame();

		private final LinkedList<Frame> open = new LinkedList<Frame>();

		@Override
		public void startElement(final String uri, final String localName, final String qName,
				final Attributes attributes) throws SAXException {
			if (open.isEmpty()) {
				open.push(root);
				return;
			}
			content(open.peek());
			final Frame frame = new Frame();
			for (int i = 0; i < attributes.getLength(); i++)
				accumulate(frame.object, attributes.getQName(i), attributes.getValue(i));
			open.push(frame);
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) throws SAXException {
			final Frame frame = open.pop();
			if (open.isEmpty())
				return;
			final Object value;
			if (frame.object.length() == 0) {
				value = frame.text.toString().trim();
			} else {
				content(frame);
				value = frame.object;
			}
			accumulate(open.peek().object, qName, value);
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			open.peek().text.append(ch, start, length);
		}

		// text read so far beside attributes or children goes under "content"
		private static void content(final Frame frame) throws SAXException {
			final String text = frame.text.toString().trim();
			frame.text.setLength(0);
			if (text.length() > 0)
				accumulate(frame.object, "content", text);
		}

		private static void accumulate(final JSONObject object, final String key, final Object value)
				throws SAXException {
			try {
				final Object old = object.opt(key);
				if (old == null) {
					object.put(key, value);
				} else if (old instanceof org.json.JSONArray) {
					((org.json.JSONArray) old).put(value);
				} else {
					final JSONArray array = new JSONArray();
					array.put(old);
					array.put(value);
					object.put(key, array);
				}
			} catch (JSONException e) {
				throw new SAXException(e);
			}
		}
	}
}
