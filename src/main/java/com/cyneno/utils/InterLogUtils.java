/*
 * Keeps the constructor's Context and offers a static saveLog taking app name, interface name and
 * content.
 */
package com.cyneno.utils;

import android.content.Context;

/**
 * @description 日志记录工具类
 */
public class InterLogUtils {

	Context context;
	private static String PATH_LOGCAT;

	public InterLogUtils(Context context) {
		this.context = context;
	}

	public static void saveLog(String appName, String interName, String content) {
	}

}
