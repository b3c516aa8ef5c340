/*
 * Sends blocking HTTP GET and POST requests over HttpURLConnection and returns the body as UTF-8
 * text. An instance holds a target URL and the response of its last POST, which
 * sendPostHttpRequest or sendPostHttpRequestJson fill and getResponseData reads back; GET uses the
 * static sendGetHttpRequest. All three go through request(), which writes an optional body,
 * accepts only 2xx codes, and logs and returns "" for any other code or any exception.
 */
package com.miraro.chatbot.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 同步 HTTP 请求（http 与 https），只在工作线程调用；失败时响应为 ""
 */
public class HttpURLData {

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	private String url;
	/**
	 * Starts as "" so reading before any POST gives "" rather than null; each POST overwrites it.
	 */
	private String responseData = "";

	public HttpURLData(String url) {
		this.url = url;
	}

	/**
	 * 表单 POST（application/x-www-form-urlencoded，UTF-8）
	 */
	public void sendPostHttpRequest(Map<String, String> params) {
		// A null map still sends a POST, because "" is not null; the body text comes from
		// CommonUtils.addString.
		String body = params == null ? "" : CommonUtils.addString("", params);
		responseData = request(url, "application/x-www-form-urlencoded; charset=UTF-8", body);
	}

	/**
	 * JSON POST
	 */
	public void sendPostHttpRequestJson(JSONObject json) {
		// A null JSON object is sent as "{}".
		responseData = request(url, "application/json; charset=UTF-8", json == null ? "{}" : json.toString());
	}

	public String getResponseData() {
		return responseData;
	}

	/**
	 * GET，返回响应内容，失败时为 ""
	 */
	public static String sendGetHttpRequest(String url) {
		return request(url, null, null);
	}

	static String encode(String value) {
		try {
			// Null is encoded as ""; Java guarantees the UTF-8 charset, so the catch below is not
			// reached in practice.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * body 为 null 时发 GET，否则以 contentType POST；非 2xx 或异常时返回 ""
	 */
	private static String request(String urlStr, String contentType, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			// A null body leaves the default GET method; an empty body still makes a POST.
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length mode sends Content-Length without buffering the body and must be
				// set before getOutputStream.
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int code = conn.getResponseCode();
			// Redirects the connection does not follow and all 4xx/5xx codes give "", the same
			// value as an empty 2xx body.
			if (code < 200 || code >= 300) {
				Log.e("elva", "HttpURLData " + urlStr + " -> HTTP " + code);
				return "";
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			Log.e("elva", "HttpURLData " + urlStr + " failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				// Runs on every path, including the early returns above.
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the whole stream into memory in 4 KB chunks and decodes it as UTF-8 whatever charset
	 * the server names; the stream is closed even when a read fails.
	 */
	static String readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
