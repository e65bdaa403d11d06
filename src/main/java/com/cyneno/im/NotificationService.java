/*
 * Runs the IM connection as a foreground service. onCreate makes one XmppManager and schedules a
 * repeating wakeup alarm that broadcasts HeartReceiver.ACTION every Globle.HEART_TIME. Each start
 * command shows the ongoing notification and asks the manager to connect. onDestroy cancels the
 * alarm using an equal PendingIntent, disconnects, and removes the notification.
 */
package com.cyneno.im;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.cyneno.receiver.HeartReceiver;
import com.cyneno.shortrent.R;
import com.cyneno.utils.Globle;
import com.cyneno.utils.MyLog;

/**
 * IM服务：以前台服务运行XmppManager(状态栏显示图标)，并用闹钟每Globle.HEART_TIME
 * 发一次HeartReceiver的心跳广播；停止时断开连接、取消闹钟。由ServiceManager启动和停止。
 */
public class NotificationService extends Service {

	private static final String LOGTAG = "NotificationService";

	/** ServiceManager传来的状态栏图标 */
	public static final String EXTRA_ICON = "icon";

	private static final int NOTIFICATION_ID = 1;

	private XmppManager xmppManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.i(LOGTAG, "onCreate()");
		xmppManager = new XmppManager(this);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + Globle.HEART_TIME, Globle.HEART_TIME, heartIntent());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which is what a restart after START_STICKY delivers, or a missing extra
		// gives 0, and 0 falls back to the application icon.
		int icon = intent != null ? intent.getIntExtra(EXTRA_ICON, 0) : 0;
		startForeground(NOTIFICATION_ID, buildNotification(icon != 0 ? icon
				: getApplicationInfo().icon));
		// 已经连接时什么也不做
		xmppManager.connect();
		// START_STICKY asks the system to recreate the service if it is killed; the null intent it
		// then receives is handled above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		MyLog.i(LOGTAG, "onDestroy()");
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(heartIntent());
		xmppManager.disconnect();
		stopForeground(true);
		super.onDestroy();
	}

	private PendingIntent heartIntent() {
		// The package is set so only this app's receiver gets the heartbeat; recent Android
		// releases require an explicit mutability flag.
		return PendingIntent.getBroadcast(this, 0,
				new Intent(HeartReceiver.ACTION).setPackage(getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@SuppressWarnings("deprecation")
	private Notification buildNotification(int icon) {
		// The custom layout's image view shows the same icon as the status bar.
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.remoteview_foregroundservice);
		views.setImageViewResource(R.id.iv, icon);
		return new Notification.Builder(this).setSmallIcon(icon).setContent(views)
				.setOngoing(true).build();
	}
}
