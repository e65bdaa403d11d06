/*
 * A lazily created singleton that keeps a stack of the activities pushed in their onCreate.
 * popAllActivity finishes them newest first and empties the stack, and every method is
 * synchronized on the instance. Only popAllActivity removes entries, so the stack holds references
 * to finished activities until it runs.
 */
package com.cyneno.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * ClassName ActivityManagerUtils
 * Description 记录打开的Activity，退出登录时全部关闭
 */
public class ActivityManagerUtils {
	private static ActivityManagerUtils instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	private ActivityManagerUtils() {
	}

	public static synchronized ActivityManagerUtils getScreenManager() {
		if (instance == null) {
			instance = new ActivityManagerUtils();
		}
		return instance;
	}

	public synchronized void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	/**
	 * 关闭所有记录的Activity(已经关闭的跳过)，然后清空
	 */
	public synchronized void popAllActivity() {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
