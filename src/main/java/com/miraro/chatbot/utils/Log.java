/*
 * Writes SDK messages to Android's log and keeps the latest entries in a shared in-memory list
 * that getLogs copies out and clearLog empties. Debug messages from out1 reach the system log only
 * when NetMQTT.debug is set, error messages from e always do, and both kinds are recorded in the
 * list either way.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.core.mqtt.NetMQTT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * SDK日志：调试输出到系统日志，并保留最近的日志条目（首次转人工时随消息发送）
 */
public class Log {

	private static final String TAG = "elva";
	private static final int MAX_LOGS = 50;
	// 每条保留的最大长度（FAQ 响应等会很长）
	private static final int MAX_MSG_LENGTH = 1000;
	private static final Log instance = new Log();
	/**
	 * Shared by all threads; every read and write takes this list's lock.
	 */
	private static final LinkedList<HashMap> logs = new LinkedList<HashMap>();

	private Log() {
	}

	public static Log o() {
		return instance;
	}

	/**
	 * 调试日志；只有 NetMQTT.debug 为 true 时才输出到系统日志
	 */
	public void out1(String msg) {
		if (NetMQTT.debug) {
			android.util.Log.d(TAG, String.valueOf(msg));
		}
		add("d", TAG, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
		add("e", tag, msg);
	}

	/**
	 * 最近日志的副本，每条含 time、level、tag、msg
	 */
	public static ArrayList<HashMap> getLogs() {
		synchronized (logs) {
			// The copy is made under the lock so callers can iterate while other threads add; the
			// entry maps themselves are shared, not copied.
			return new ArrayList<HashMap>(logs);
		}
	}

	public static void clearLog() {
		synchronized (logs) {
			logs.clear();
		}
	}

	private static void add(String level, String tag, String msg) {
		HashMap<String, Object> entry = new HashMap<String, Object>();
		entry.put("time", System.currentTimeMillis());
		entry.put("level", level);
		entry.put("tag", tag);
		// Text over 1000 characters is cut to its first 1000; null stays null. The entry is built
		// before taking the lock to keep the lock short.
		entry.put("msg", msg != null && msg.length() > MAX_MSG_LENGTH ? msg.substring(0, MAX_MSG_LENGTH) : msg);
		synchronized (logs) {
			logs.add(entry);
			// Each call adds exactly one entry, so removing one oldest entry keeps the list at 50
			// or fewer.
			if (logs.size() > MAX_LOGS) {
				logs.removeFirst();
			}
		}
	}
}
