/*
 * Vibrates the device with an alternating off/on pattern in milliseconds. repeat passes index 0,
 * so the pattern loops until cancelled; otherwise it passes -1 and the pattern plays once.
 */
package com.cyneno.shortrent.service;

import android.app.Service;
import android.content.Context;
import android.os.Vibrator;

/**
 * 震动提示
 */
public class TipHelper {

	/**
	 * @param pattern 停止/震动交替的毫秒数
	 * @param repeat true从头循环震动，false只震动一次
	 */
	public static void Vibrate(Context context, long[] pattern, boolean repeat) {
		Vibrator vib = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
		if (vib != null) {
			vib.vibrate(pattern, repeat ? 0 : -1);
		}
	}
}
