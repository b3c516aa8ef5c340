/*
 * Finds resources by name through getIdentifier and switches the language they are shown in.
 * setResourcesByLocale changes the configuration of a context and its application context in
 * place. getResourcesByLocale instead builds a separate Resources for one language and caches it
 * with that language in two static fields; a new language rebuilds the cache and clearResources
 * drops it. Both locale methods use toLocale, which accepts tags such as "zh_CN" or "zh-CN".
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * 按名称查找资源（SDK 没有 R 类），并按用户语言切换资源
 */
public class ResUtils {

	// getResourcesByLocale 用到的某一语言的资源，clearResources 时重置
	private static Resources localeResources;
	private static String localeLanguage;

	/**
	 * @param type "id"、"layout"、"string"、"drawable"…
	 * @return 资源id，找不到时为0
	 */
	public static int getId(Context context, String type, String name) {
		// Looks only in the context's own package.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getId(context, "layout", name);
	}

	/**
	 * 初始化资源：丢弃按语言缓存的资源
	 */
	public static synchronized void clearResources() {
		localeResources = null;
		localeLanguage = null;
	}

	/**
	 * 把 context 的资源切换到用户语言，如 "en"、"zh_CN"
	 */
	@SuppressWarnings("deprecation")
	public static void setResourcesByLocale(Context context, String language) {
		if (context == null || CommonUtils.isEmpty(language)) {
			return;
		}
		Locale locale = toLocale(language);
		// 同时切换应用级资源，Toast 等用 getApplicationContext() 取字符串
		Context app = context.getApplicationContext();
		// Holds the context plus the application context only when that is a different object; the
		// null slot is skipped, so no Resources is updated twice.
		for (Context c : new Context[] {context, app != null && app != context ? app : null}) {
			if (c != null) {
				Resources resources = c.getResources();
				Configuration config = resources.getConfiguration();
				// Changes the Configuration object returned by getConfiguration directly, then
				// applies it with the deprecated updateConfiguration.
				config.setLocale(locale);
				resources.updateConfiguration(config, resources.getDisplayMetrics());
			}
		}
	}

	/**
	 * 取 resId 在该语言下的字符串，失败时为 ""
	 */
	public static synchronized String getResourcesByLocale(Context context, String language, int resId) {
		try {
			// The cache is reused only when the requested language matches the cached one by
			// CommonUtils.isSame; the synchronized method keeps both fields consistent.
			if (localeResources == null || !CommonUtils.isSame(language, localeLanguage)) {
				Context base = context.getApplicationContext() != null ? context.getApplicationContext() : context;
				// A copy leaves the app's own configuration untouched; with an empty language the
				// current locale is kept.
				Configuration config = new Configuration(base.getResources().getConfiguration());
				if (!CommonUtils.isEmpty(language)) {
					config.setLocale(toLocale(language));
				}
				localeResources = base.createConfigurationContext(config).getResources();
				localeLanguage = language;
			}
			return localeResources.getString(resId);
		} catch (Resources.NotFoundException e) {
			Log.e("elva", "getResourcesByLocale: no string " + resId);
			return "";
		}
	}

	private static Locale toLocale(String language) {
		String[] parts = language.split("[_-]");
		// "en" gives Locale("en") and "zh_CN" gives Locale("zh", "CN"); any third part, such as a
		// variant, is ignored.
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}
}
