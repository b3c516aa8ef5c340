/*
 * Wraps one private SharedPreferences file for string and long values. init must run first: until
 * then saves are dropped, and reads return "" or 0. Writes use commit, so they are stored
 * synchronously before the call returns.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 对SharedPreferences的封装
 *
 */
public class ABSharePreferenceUtil {
	
	public static final String AB_INIT_DAU_TIME="initDauTime";//传递dau初次启动时间（时间戳）
	public static final String AB_SQLITE_FAQ_LANGUAGE="sqliteFaqLanguage";
	public static final String AB_SQLITE_FAQOP_LANGUAGE="sqliteFaqOPLanguage";
	private static final String FILE_NAME = "com_ab_shared_preferences";
	/**
	 * Shared by all methods. A later init with a non-null activity replaces it, while init(null)
	 * keeps the current one.
	 */
	private static SharedPreferences sharedpreferences = null;
	
	/**
	 * @param _activity 上下文
	 */
	public static void init(Activity  _activity){
		if(_activity != null){
			sharedpreferences = _activity.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		}
	}
	
	/**
	 * 以字符形式存储数据
	 * @param key
	 *            缓存key
	 * @param obj
	 *            缓存的数据
	 */
	public static void saveSPString(String key, String obj) {
		if(sharedpreferences!=null){
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString(key, obj);
			editor.commit();
		}
	}

	public static String getSPString(String key) {
		String flag="";
		if(sharedpreferences!=null){
			// A missing key also returns "", so callers cannot tell absent from empty.
			return sharedpreferences.getString(key, "");
		}
		return flag;
	}
	
	
	/**
	 * 以long型形式存储数据
	 * @param key
	 * @param obj
	 */
	public static void saveLong(String key, Long obj){
		if(sharedpreferences!=null){
			SharedPreferences.Editor editor = sharedpreferences.edit();
			// Unboxing a null Long here throws NullPointerException.
			editor.putLong(key, obj);
			editor.commit();
		}
	}
	
	/**
	 * 获得Long型的值
	 * @param key
	 * @return
	 */
	public static long getSPLong(String key){
		long flag=0l;
		if(sharedpreferences!=null){
			return sharedpreferences.getLong(key, 0l);
		}
		return flag;
	}
}
