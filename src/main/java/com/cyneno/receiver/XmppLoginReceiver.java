/*
 * Stops the IM service through ServiceManager when an action_im_loginstate broadcast arrives, and
 * ignores any other action.
 */
package com.cyneno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyneno.im.ServiceManager;

/**
 * 处理已经有手机端登录的时候,关闭当前服务
 */

public class XmppLoginReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("action_im_loginstate")) {
			// A fresh ServiceManager is created for each broadcast.
			ServiceManager manager = new ServiceManager(context);
			manager.stopService();

		}

	}
}
