/*
 * Starts and stops NotificationService through the given Context, passing the last icon set as an
 * extra. The icon is static, so every ServiceManager instance shares it until the process ends.
 */
package com.cyneno.im;

import android.content.Context;
import android.content.Intent;

/**
 * 启动和停止IM服务(NotificationService)。启动已在运行的服务没有副作用(不会建第二个连接)；
 * 停止服务会断开与IM服务器的连接。
 */
public class ServiceManager {

	private final Context context;

	/** 服务在状态栏中显示的图标(最后一次设置的，没有设置过时为0，即应用图标) */
	private static int notificationIcon;

	public ServiceManager(Context context) {
		this.context = context;
	}

	public void setNotificationIcon(int iconId) {
		notificationIcon = iconId;
	}

	public void startService() {
		// Calling this while the service runs only delivers another start command, which connects
		// only if needed.
		context.startService(new Intent(context, NotificationService.class)
				.putExtra(NotificationService.EXTRA_ICON, notificationIcon));
	}

	public void stopService() {
		context.stopService(new Intent(context, NotificationService.class));
	}
}
