/*
 * Wraps one private SharedPreferences file named "sharedata" with typed get and set helpers keyed
 * by string. Every setter writes with commit, which stores the value synchronously before
 * returning.
 */
package com.cyneno.shortrent.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ClassName ShareData
 * Description 保存用户信息和开关状态(SharedPreferences)
 */
public class ShareData {
	private static final String PREFS_NAME = "sharedata";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBool(Context context, String key) {
		// A missing key reads as false.
		return getPrefs(context).getBoolean(key, false);
	}

	public static void setBool(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * 未保存时返回0("userid"为0表示没有登录)
	 */
	public static int getInt(Context context, String key) {
		return getPrefs(context).getInt(key, 0);
	}

	public static void setInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * 未保存时返回null
	 */
	public static String getString(Context context, String key) {
		return getPrefs(context).getString(key, null);
	}

	public static void setString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void setLong(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}

	/**
	 * 统计模块访问次数: 在已保存的次数上加一(没有保存过时从start开始)
	 */
	public static void setfunCount(Context context, String key, int start) {
		SharedPreferences sp = getPrefs(context);
		// Example: with nothing saved and start 5, the stored count becomes 6, and the next call
		// makes it 7.
		sp.edit().putInt(key, sp.getInt(key, start) + 1).commit();
	}

	public static int getfunCount(Context context, String key, int def) {
		// def is returned only while nothing is saved; it does not have to match the start used by
		// setfunCount.
		return getPrefs(context).getInt(key, def);
	}
}
