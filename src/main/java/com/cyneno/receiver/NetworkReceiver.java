/*
 * Handles connectivity changes by starting or stopping the IM service through ServiceManager. With
 * a usable network, it starts the service only if the shared connection is missing or
 * unauthenticated and isreplace is false. Without one, it warns a user who is online, records the
 * offline time, clears isreplace and stops the service.
 */
package com.cyneno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyneno.im.ServiceManager;
import com.cyneno.im.XmppManager;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.Globle;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 网络状态变化广播接收器
 */

public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * These fields are overwritten on every broadcast and carry no state from one call to the
	 * next.
	 */
	private NetworkInfo info;
	private ConnectivityManager connectivityManager;
	private ServiceManager sm;
	private XMPPConnection conn;

	@Override
	public void onReceive(Context context, Intent intent) {
		sm = new ServiceManager(context);
		conn = XmppManager.getConnection();
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			MyLog.d("mark", "网络状态已经改变");
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				String name = info.getTypeName();
				MyLog.d("mark", "当前网络名称：" + name);
				InterLogUtils.saveLog("cyneno", "connection", "有可用网络-"
						+ name);
				// 设置图标
				sm.setNotificationIcon(R.drawable.pig_logo);
				if (conn == null || !conn.isAuthenticated()) {
					boolean isReplace = ShareData.getBool(context, "isreplace");
					if (!isReplace) {
						sm.startService();
					}
				}

			} else {
				MyLog.d("mark", "没有可用网络");
				boolean isonline = ShareData.getBool(context, "isonline");
				if (isonline) {
					Globle.showToast(context, "当前无网络，请检查");
				}
				InterLogUtils.saveLog("cyneno", "connection", "没有可用网络");
				// Clearing isreplace here lets the next usable network start the service again.
				ShareData.setBool(context, "isreplace", false);
				// offlinetime holds the moment the network was lost, in epoch milliseconds.
				ShareData.setLong(context, "offlinetime",
						System.currentTimeMillis());
				sm.stopService();
			}
		}

	}
}
