/*
 * Reacts to the boot-completed broadcast by starting the IM service through ServiceManager, but
 * only when a nonzero userid is stored and the isreplace flag is false.
 */
package com.cyneno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyneno.im.ServiceManager;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.MyLog;

/**
 * 处理开机广播
 */

public class BootReceiver extends BroadcastReceiver {
	ServiceManager serviceManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			MyLog.i("BootReceiver", "已接收到开机广播");
			int userid = ShareData.getInt(context, "userid");
			MyLog.i("userid=", "userid=" + userid);
			// A userid of 0 is treated as no stored user, so nothing is started.
			if (userid != 0) {
				serviceManager = new ServiceManager(context);
				// 设置图标
				serviceManager.setNotificationIcon(R.drawable.pig_logo);
				// When isreplace is true the icon is still set, but the service stays stopped.
				boolean isReplace = ShareData.getBool(context, "isreplace");
				if (!isReplace) {
					serviceManager.startService();
					MyLog.i("BootReceiver", "启动服务");
				}

			}

		}

	}
}
