/*
 * Static helpers for the chat SDK: string checks, md5, query building, and FAQ list dedupe,
 * trimming and sorting. The image helpers resolve a picked image to a readable file, copying it
 * under UPLOAD_DIR when needed. uploadFile posts that file and hands the returned URL to the live
 * chat screen. clearUploadFile later deletes only files inside the same directory. Keyword
 * highlighting and a foreground check complete the set.
 */
package com.miraro.chatbot.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.view.ChatServiceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公用方法
 */
public class CommonUtils {

	/**
	 * The directory getImageAbsolutePath copies into and the only place clearUploadFile will
	 * delete from.
	 */
	private static final String UPLOAD_DIR = "ElvaUploadImg";

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isSame(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 32位小写十六进制 md5
	 */
	public static String md5(String str) {
		try {
			// A null input is hashed as the empty string.
			byte[] digest = MessageDigest.getInstance("MD5").digest((str == null ? "" : str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff makes each byte non-negative before formatting, so -1 becomes "ff" and
				// every byte gives exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e("elva", "md5 failed: " + e);
			return "";
		}
	}

	/**
	 * 用户语言的语言部分，如 en_US -> en
	 */
	public static String getLanguageAlias(String language) {
		// Splits at the first "_" or "-": "zh-CN" gives "zh", and "en" stays "en".
		return isEmpty(language) ? "" : language.split("[_-]")[0];
	}

	/**
	 * baseUrl（以 "?" 结尾）后拼接 URL 编码后的参数
	 */
	public static String addString(String baseUrl, Map<String, String> params) {
		StringBuilder sb = new StringBuilder(baseUrl == null ? "" : baseUrl);
		boolean first = true;
		// Parameters appear in the map's iteration order. No "?" or "&" goes before the first one,
		// so baseUrl must supply it.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!first) {
				sb.append('&');
			}
			first = false;
			sb.append(HttpURLData.encode(entry.getKey())).append('=').append(HttpURLData.encode(entry.getValue()));
		}
		return sb.toString();
	}

	/**
	 * 按 faqId 去重，保持原顺序
	 */
	public static List<Faq> removeDuplicate(List<Faq> list) {
		Map<String, Faq> map = new LinkedHashMap<String, Faq>();
		if (list != null) {
			for (Faq faq : list) {
				// A FAQ without a faqId is keyed by its title. The first FAQ with a key wins and
				// later ones are dropped.
				String key = faq.getFaqId() != null ? faq.getFaqId() : faq.getTitle();
				if (!map.containsKey(key)) {
					map.put(key, faq);
				}
			}
		}
		return new ArrayList<Faq>(map.values());
	}

	/**
	 * 只取前三条
	 */
	public static List<Faq> showTopThreeInfo(List<Faq> list) {
		if (list == null) {
			return new ArrayList<Faq>();
		}
		// The sublist is copied, so the result does not depend on the input list. Fewer than three
		// items gives them all.
		return new ArrayList<Faq>(list.subList(0, Math.min(3, list.size())));
	}

	/**
	 * 按 lastUpdateTime（毫秒）从新到旧排序，没有时间的排在后面
	 */
	public static List<Faq> byTimeOrderList(List<Faq> list) {
		// The sort runs on a copy, so the caller's list keeps its order.
		List<Faq> result = list == null ? new ArrayList<Faq>() : new ArrayList<Faq>(list);
		Collections.sort(result, new Comparator<Faq>() {
			@Override
			public int compare(Faq a, Faq b) {
				long ta = parseTime(a.getLastUpdateTime());
				long tb = parseTime(b.getLastUpdateTime());
				// Newest first: 200 sorts before 100. Collections.sort is stable, so FAQs with
				// equal times, including all those without a time (0), keep their input order.
				return ta < tb ? 1 : (ta == tb ? 0 : -1);
			}
		});
		return result;
	}

	private static long parseTime(String time) {
		try {
			// Non-numeric text counts as 0, like a missing time.
			return isEmpty(time) ? 0 : Long.parseLong(time.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 所选图片的本地路径；无法直接读取的 content 图片先复制到缓存目录 ElvaUploadImg 下
	 */
	public static String getImageAbsolutePath(Context context, Uri uri) {
		if (context == null || uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			// A file URI already names a path, which is returned without checking that it exists.
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		Cursor cursor = null;
		try {
			// Reading the DATA column can fail on providers that do not expose it. That is caught
			// below, and the code falls through to copying.
			cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				// A path is returned only if it can be read. Otherwise the content is copied.
				if (path != null && new File(path).canRead()) {
					return path;
				}
			}
		} catch (Exception e) {
			Log.o().out1("getImageAbsolutePath no data column: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		try {
			// The extension comes from the URI's MIME type, and defaults to "jpg" when the type is
			// unknown.
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
			File dir = new File(context.getCacheDir(), UPLOAD_DIR);
			dir.mkdirs();
			// A millisecond timestamp in the name keeps successive picks from overwriting one
			// another.
			File file = new File(dir, "pick_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("elva", "getImageAbsolutePath copy failed: " + e);
			return null;
		}
	}

	/**
	 * options must already hold outWidth and outHeight, as filled by a decode with
	 * inJustDecodeBounds. Example: 4000x3000 with a request of 1000x750 gives 2, then 4, then
	 * stops. Decoding at 4 gives 1000x750, still at least the requested size.
	 */
	public static int caculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * 位图占用字节数
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		// The allocated size, which can be larger than getByteCount for a reused bitmap.
		return bitmap == null ? 0 : bitmap.getAllocationByteCount();
	}

	/**
	 * 停止按钮的闪烁动画；v 可为 null
	 */
	public static void stopFlick(View v) {
		if (v != null) {
			v.clearAnimation();
		}
	}

	/**
	 * 会话消息转为 JSON 数组（登出时上报）：direct、name、msg、time，图片消息带 imgFlag "1"
	 */
	public static JSONArray list2JsonArray(List<ChatMsg> list) {
		JSONArray array = new JSONArray();
		if (list == null) {
			return array;
		}
		for (ChatMsg msg : list) {
			JSONObject obj = new JSONObject();
			// If a put fails, the error is logged and the partly filled object is still appended,
			// so the array keeps one entry per message.
			try {
				obj.put("direct", msg.getDirect());
				obj.put("name", msg.getName());
				obj.put("msg", msg.getContents());
				obj.put("time", msg.getDateStamp());
				// Image messages are flagged with the string "1". Other messages have no imgFlag
				// key at all.
				if (msg.getImgFlag() == 1) {
					obj.put("imgFlag", "1");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(obj);
		}
		return array;
	}

	/**
	 * 日志条目列表转为 JSON 数组文本
	 */
	public static String List2JsonArrStr(List<HashMap> list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (HashMap map : list) {
				// Each map becomes one JSON object, in list order.
				array.put(new JSONObject(map));
			}
		}
		return array.toString();
	}

	/**
	 * 上传图片（multipart，字段 file）到 NetMQTT.getUploadUrl()，
	 * 把返回的 {"url":...} 交给当前聊天界面 getUploadResult 发送；在工作线程调用
	 */
	public static void uploadFile(File file) {
		String uploadUrl = NetMQTT.getUploadUrl();
		// Nothing is sent without a regular file and an upload URL.
		if (file == null || !file.isFile() || isEmpty(uploadUrl)) {
			Log.e("elva", "uploadFile: no file or no upload url");
			return;
		}
		// The timestamp in the boundary makes each request's boundary distinct.
		String boundary = "----ElvaUpload" + System.currentTimeMillis();
		String mime = URLConnection.guessContentTypeFromName(file.getName());
		HttpURLConnection conn = null;
		String imgUrl = "";
		try {
			byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: " + (mime == null ? "application/octet-stream" : mime)
					+ "\r\n\r\n").getBytes("UTF-8");
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The declared length must equal head, file bytes and tail exactly, so the file must
			// not change size while it is sent.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				out.write(head);
				copy(in, out);
				out.write(tail);
			} finally {
				in.close();
				out.close();
			}
			// The response is read only after the request body is fully written and closed.
			int code = conn.getResponseCode();
			if (code >= 200 && code < 300) {
				String body = HttpURLData.readAll(conn.getInputStream()).trim();
				// The server may answer {"url":...} or the bare URL. A JSON body without "url"
				// gives "", and nothing is delivered.
				imgUrl = body.startsWith("{") ? new JSONObject(body).optString("url") : body;
			} else {
				Log.e("elva", "uploadFile HTTP " + code);
			}
		} catch (Exception e) {
			Log.e("elva", "uploadFile failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		Log.o().out1("uploadFile result url:" + imgUrl);
		// Failure of any kind leaves imgUrl empty, so no chat screen is called.
		if (isEmpty(imgUrl)) {
			return;
		}
		// 交给正在显示的聊天界面：优先前台的 fragment，否则未关闭的 activity
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		boolean activityLive = activity != null && !activity.isFinishing();
		boolean fragmentLive = fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing();
		// Example: if both screens are live and the fragment is not resumed, the activity gets the
		// URL. A live fragment gets it when it is resumed or when the activity is gone or
		// finishing.
		if (fragmentLive && (fragment.isResumed() || !activityLive)) {
			fragment.getUploadResult(imgUrl);
		} else if (activityLive) {
			activity.getUploadResult(imgUrl);
		}
	}

	/**
	 * 删除本地上传临时文件（ElvaUploadImg 目录下）；contents 可为 file:// 地址或远程地址
	 */
	public static void clearUploadFile(String contents) {
		if (isEmpty(contents)) {
			return;
		}
		String path = contents.startsWith("file://") ? contents.substring("file://".length()) : contents;
		// Only absolute paths inside an ElvaUploadImg directory are deleted. Remote URLs and other
		// local files are left alone.
		if (path.startsWith("/") && path.contains("/" + UPLOAD_DIR + "/")) {
			File file = new File(path);
			if (file.isFile() && !file.delete()) {
				Log.o().out1("clearUploadFile failed: " + path);
			}
		}
	}

	/**
	 * 高亮 text 中所有（不区分大小写的）keyword
	 */
	public static SpannableString matcherSearchText(String text, String keyword) {
		SpannableString ss = new SpannableString(text == null ? "" : text);
		if (text != null && !isEmpty(keyword)) {
			// Pattern.quote makes the keyword literal, so "a.b" does not match "axb".
			Matcher m = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE).matcher(text);
			while (m.find()) {
				// Every match, including each repeat, gets its own red span.
				ss.setSpan(new ForegroundColorSpan(Color.RED), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}

	/**
	 * 高亮 html 正文中的 keyword（标签内不替换）
	 */
	public static String matcherSearchWebText(String html, String keyword) {
		if (html == null || isEmpty(keyword)) {
			return html;
		}
		// The lookahead skips a match followed by ">" with no "<" in between, which means text
		// inside a tag such as an attribute. $0 keeps the matched text's own case.
		Matcher m = Pattern.compile(Pattern.quote(keyword) + "(?![^<>]*>)", Pattern.CASE_INSENSITIVE).matcher(html);
		return m.replaceAll("<font color=\"#ff0000\">$0</font>");
	}

	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		// No process list, for example when the service is unavailable, counts as not in the
		// foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Only a foreground process whose name equals the package name counts, which is the
			// app's default process.
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& context.getPackageName().equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies in 8 KB chunks until end of stream. The callers close both streams.
	 */
	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
