/*
 * Reports whether external storage is in the mounted state; a read-only mount has a different
 * state and gives false.
 */
package com.cyneno.utils;

import android.os.Environment;

/**
 * ClassName SdCardUtils
 * Description SD卡检测
 */
public class SdCardUtils {

	/** SD卡已挂载时返回true */
	public static boolean ExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
