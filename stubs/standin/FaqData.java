/*
 * Stand-in for the maker's chat server (test double, not the real service):
 * its FAQ data file, the FAQ API replies, the bot's answer choice, the web pages and the AIML files.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FaqData {

	private static final Set<String> STOP = new HashSet<String>(java.util.Arrays.asList(
			"a", "an", "the", "i", "me", "my", "to", "do", "does", "did", "how", "what", "why", "where", "when",
			"is", "are", "am", "can", "could", "of", "in", "on", "for", "it", "you", "your", "with", "and",
			"or", "be", "not", "this", "that", "please", "want", "get", "have", "has",
			"我", "的", "了", "吗", "怎", "么", "如", "何", "是", "在", "有", "你", "呢", "啊", "吧", "请", "一", "个", "要"));

	private final JSONObject root;
	private final JSONObject langs;

	public FaqData(File file) throws IOException, JSONException {
		root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		langs = root.getJSONObject("languages");
	}

	/** The data language for a client language: exact, then same prefix (zh -> zh_CN), else en. */
	public String lang(String l) {
		if (l != null && langs.has(l)) {
			return l;
		}
		String prefix = l == null ? "" : l.split("[_-]")[0].toLowerCase();
		for (Iterator<String> it = langs.keys(); it.hasNext(); ) {
			String k = it.next();
			if (!prefix.isEmpty() && k.toLowerCase().startsWith(prefix)) {
				return k;
			}
		}
		return "en";
	}

	public JSONObject data(String l) {
		JSONObject d = langs.optJSONObject(lang(l));
		return d == null ? new JSONObject() : d;
	}

	public String text(String l, String key) {
		return data(l).optString(key, "");
	}

	public String faqKey(String l) {
		return root.optString("faqkey", "1") + "-" + lang(l);
	}

	/** Reply of faqs (kind "faqs"), faqs1 ("op") or faqs2 ("forms"); isrefresh "0" when clientKey is current. */
	public JSONObject faqsReply(String kind, String l, String clientKey, String base) throws JSONException {
		JSONObject reply = new JSONObject();
		String key = faqKey(l);
		reply.put("faqkey", key);
		if ("faqs".equals(kind)) {
			reply.put("vip_wlcm_msg", text(l, "vip_wlcm_msg"));
			reply.put("msgs", absolute(data(l).optJSONArray("welcome"), base));
		}
		if (key.equals(clientKey)) {
			reply.put("isrefresh", "0");
			return reply;
		}
		reply.put("isrefresh", "1");
		reply.put("faqlist", absolute(data(l).optJSONArray(kind), base));
		return reply;
	}

	/** Bot answer for a question: best FAQ by word overlap, else the default answer. No timeMillis. */
	public JSONObject answer(String l, String question, String base) throws JSONException {
		Set<String> asked = tokens(question);
		JSONObject best = null;
		int bestScore = 1;
		JSONArray sections = data(l).optJSONArray("faqs");
		for (int i = 0; sections != null && i < sections.length(); i++) {
			JSONArray faqs = sections.getJSONObject(i).optJSONArray("faqs");
			for (int j = 0; faqs != null && j < faqs.length(); j++) {
				JSONObject faq = faqs.getJSONObject(j);
				Set<String> q = tokens(faq.optString("question"));
				Set<String> c = tokens(stripHtml(faq.optString("content")));
				int score = 0;
				for (String t : asked) {
					score += (q.contains(t) ? 2 : 0) + (c.contains(t) ? 1 : 0);
				}
				if (score > bestScore) {
					best = faq;
					bestScore = score;
				}
			}
		}
		JSONObject reply = new JSONObject();
		JSONObject km = new JSONObject();
		if (best == null) {
			reply.put("msg", text(l, "default_answer"));
			km.put("type", "wildcard");
		} else {
			reply.put("msg", stripHtml(best.optString("content")));
			km.put("type", "faq");
			km.put("id", best.getString("kmContentId"));
			for (String k : new String[]{"url", "url2", "actions"}) {
				if (best.has(k)) {
					reply.put(k, absolute(best.get(k), base));
				}
			}
		}
		reply.put("alicekm", km);
		return reply;
	}

	/**
	 * The offline bot's AIML file, made from the data: the story file holds the welcome (DEFAULTWELCOMETEXT,
	 * with its actions) and the catch-all that sends a question on to the server (alicekm wildcard); the FAQ
	 * file one category per FAQ (alicekm faq id, url, url2, actions).
	 */
	public String aimlText(String l, boolean story, String base) throws JSONException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<aiml version=\"1.0.1\">\n");
		if (story) {
			JSONArray welcome = data(l).optJSONArray("welcome");
			StringBuilder text = new StringBuilder();
			JSONArray actions = new JSONArray();
			for (int i = 0; welcome != null && i < welcome.length(); i++) {
				JSONObject w = welcome.getJSONObject(i);
				text.append(text.length() > 0 ? "\n" : "").append(w.optString("msg"));
				JSONArray wa = w.optJSONArray("actions");
				for (int j = 0; wa != null && j < wa.length(); j++) {
					actions.put(wa.get(j));
				}
			}
			category(sb, "DEFAULTWELCOMETEXT", text.toString(), new JSONObject().put("actions", actions), base);
			category(sb, "*", text(l, "default_answer"), new JSONObject().put("alicekm", new JSONObject().put("type", "wildcard").put("id", "")), base);
		} else {
			JSONArray sections = data(l).optJSONArray("faqs");
			for (int i = 0; sections != null && i < sections.length(); i++) {
				JSONArray faqs = sections.getJSONObject(i).optJSONArray("faqs");
				for (int j = 0; faqs != null && j < faqs.length(); j++) {
					JSONObject faq = faqs.getJSONObject(j);
					faq = new JSONObject(faq.toString()).put("alicekm", new JSONObject().put("type", "faq").put("id", faq.getString("kmContentId")));
					category(sb, faq.optString("question"), stripHtml(faq.optString("content")), faq, base);
				}
			}
		}
		return sb.append("</aiml>\n").toString();
	}

	/** A category; from extra: alicekm, url, url2 (attributes) and actions (action -> name, reply). */
	private static void category(StringBuilder sb, String pattern, String template, JSONObject extra, String base) throws JSONException {
		sb.append("<category><pattern>").append(esc(pattern)).append("</pattern><template>")
				.append(esc(template).replace("\n", "<br/>")).append("</template>");
		for (String k : new String[]{"alicekm", "url", "url2"}) {
			JSONObject o = extra.optJSONObject(k);
			if (o != null) {
				sb.append('<').append(k);
				for (String a : new String[]{"title", "content", "type", "id"}) {
					if (o.has(a)) {
						sb.append(' ').append(a).append("=\"").append(esc(String.valueOf(absolute(o.get(a), base)))).append('"');
					}
				}
				sb.append("/>");
			}
		}
		JSONArray actions = extra.optJSONArray("actions");
		if (actions != null && actions.length() > 0) {
			sb.append("<actions>");
			for (int i = 0; i < actions.length(); i++) {
				JSONObject a = actions.getJSONObject(i);
				sb.append("<action name=\"").append(esc(a.optString("action"))).append("\" reply=\"")
						.append(esc(a.optString("reply"))).append("\"/>");
			}
			sb.append("</actions>");
		}
		sb.append("</category>\n");
	}

	/** show.aspx: type 1 = section list, 2 = one section, 3 = one FAQ (any store). */
	public String showPage(Map<String, String> q) throws JSONException {
		String l = q.get("l");
		String link = "?l=" + nz(l) + "&appid=" + nz(q.get("appid"));
		JSONArray sections = data(l).optJSONArray("faqs");
		StringBuilder sb = new StringBuilder();
		if ("3".equals(q.get("type"))) {
			JSONObject faq = findFaq(l, nz(q.get("faqid")));
			if (faq != null) {
				return page(faq.optString("question"), faq.optString("content"));
			}
		} else if ("2".equals(q.get("type"))) {
			for (int i = 0; sections != null && i < sections.length(); i++) {
				JSONObject s = sections.getJSONObject(i);
				if (s.optString("sectionId").equals(q.get("sectionid"))) {
					JSONArray faqs = s.optJSONArray("faqs");
					for (int j = 0; faqs != null && j < faqs.length(); j++) {
						JSONObject f = faqs.getJSONObject(j);
						item(sb, link + "&type=3&faqid=" + f.optString("kmContentId"), f.optString("question"));
					}
					return page(s.optString("sectionName"), "<ul>" + sb + "</ul>");
				}
			}
		}
		for (int i = 0; sections != null && i < sections.length(); i++) {
			JSONObject s = sections.getJSONObject(i);
			item(sb, link + "&type=2&sectionid=" + s.optString("sectionId"), s.optString("sectionName"));
		}
		return page(text(l, "faq_title"), "<ul>" + sb + "</ul>");
	}

	/** The Q&A community page, or its best-posts list: the FAQ questions as topics. */
	public String forumPage(boolean bestList, Map<String, String> q) throws JSONException {
		String l = q.get("l");
		StringBuilder sb = new StringBuilder();
		JSONArray sections = data(l).optJSONArray("faqs");
		for (int i = 0; sections != null && i < sections.length(); i++) {
			JSONArray faqs = sections.getJSONObject(i).optJSONArray("faqs");
			for (int j = 0; faqs != null && j < faqs.length(); j++) {
				sb.append("<li>").append(esc(faqs.getJSONObject(j).optString("question"))).append("</li>");
			}
		}
		return page(text(l, bestList ? "forum_best_title" : "forum_title"),
				"<p>uid=" + esc(nz(q.get("uid"))) + "</p><ul>" + sb + "</ul>");
	}

	private JSONObject findFaq(String l, String id) throws JSONException {
		for (String kind : new String[]{"faqs", "op", "forms"}) {
			JSONArray sections = data(l).optJSONArray(kind);
			for (int i = 0; sections != null && i < sections.length(); i++) {
				JSONArray faqs = sections.getJSONObject(i).optJSONArray("faqs");
				for (int j = 0; faqs != null && j < faqs.length(); j++) {
					JSONObject f = faqs.getJSONObject(j);
					if (id.equals(f.optString("kmContentId")) || id.equals(f.optString("kmMainid"))) {
						return f;
					}
				}
			}
		}
		return null;
	}

	private static void item(StringBuilder sb, String href, String title) {
		sb.append("<li><a href=\"").append(esc(href)).append("\">").append(esc(title)).append("</a></li>");
	}

	static String page(String title, String bodyHtml) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + bodyHtml + "</body></html>";
	}

	/** Lower-case words (no stop words, a plural s dropped) plus single CJK characters. */
	static Set<String> tokens(String s) {
		Set<String> out = new LinkedHashSet<String>();
		StringBuilder w = new StringBuilder();
		String text = (s == null ? "" : s.toLowerCase()) + " ";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean cjk = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
			if (Character.isLetterOrDigit(c) && !cjk) {
				w.append(c);
				continue;
			}
			if (w.length() > 0) {
				String t = w.length() > 3 && w.charAt(w.length() - 1) == 's' ? w.substring(0, w.length() - 1) : w.toString();
				if (!STOP.contains(t)) {
					out.add(t);
				}
				w.setLength(0);
			}
			if (cjk && !STOP.contains(String.valueOf(c))) {
				out.add(String.valueOf(c));
			}
		}
		return out;
	}

	static String stripHtml(String html) {
		String s = html.replaceAll("(?i)<br\\s*/?>|</p>|</li>|</h\\d>", "\n").replaceAll("<[^>]*>", "")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&");
		return s.replaceAll("[ \\t]+", " ").replaceAll(" *\n[ \n]*", "\n").trim();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** A copy in which every string starting with "/" (and without spaces) is prefixed with base. */
	static Object absolute(Object v, String base) throws JSONException {
		if (v instanceof JSONObject) {
			JSONObject in = (JSONObject) v;
			JSONObject out = new JSONObject();
			for (Iterator<String> it = in.keys(); it.hasNext(); ) {
				String k = it.next();
				out.put(k, absolute(in.get(k), base));
			}
			return out;
		}
		if (v instanceof JSONArray) {
			JSONArray in = (JSONArray) v;
			JSONArray out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				out.put(absolute(in.get(i), base));
			}
			return out;
		}
		if (v instanceof String && ((String) v).startsWith("/") && !((String) v).contains(" ")) {
			return base + v;
		}
		return v == null ? new JSONArray() : v;
	}
}
