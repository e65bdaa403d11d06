/*
 * Turns chat broadcasts into status-bar notifications while the user is not marked online.
 * NotificationPacketListener sends action_im_chat with a ChatInfo under "chat". onReceive stores
 * the context and system services in fields, checks the isonline flag, and calls chat. chat builds
 * a notification that opens MainTabActivity with the chat attached, posts it under a random id,
 * and writes that id as a key into the msgid preferences.
 */
package com.cyneno.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.cyneno.models.ChatInfo;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.MyLog;

import java.util.Random;

public class ChatReceiver extends BroadcastReceiver {
	private Context context;
	private NotificationManager notificationManager;
	private SharedPreferences sharedPrefs;
	/**
	 * Seeded once and shared by all instances, so every id comes from one sequence; nextInt spans
	 * the full int range, negatives included.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	@Override
	public void onReceive(Context context, Intent intent) {
		// chat reads these fields, so onReceive must set them before calling it.
		this.context = context;
		//创建SharedPreferences对象  
		sharedPrefs = context.getSharedPreferences(  
		        "msgid", Context.MODE_PRIVATE);  
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String action = intent.getAction();
		System.out.println("kkkk"+ShareData.getBool(context, "isonline"));
		//收到聊天广播且不在线时，弹出通知
		if ("action_im_chat".equals(action) &&
				!ShareData.getBool(context, "isonline")) {
			MyLog.i("ChatReceiver", "聊天广播离线接受消息");
			chat(intent);
		}
	}
	
	/**
	 * Expects a ChatInfo under the "chat" extra; if it is absent, getSerializableExtra returns
	 * null and the first getter call throws NullPointerException.
	 */
	public void chat(Intent intent){
		ChatInfo chatInfo = (ChatInfo) intent
				.getSerializableExtra("chat");
		Notification notification = new Notification();
		notification.icon = getNotificationIcon();
		MyLog.i("time", "聊天时间:"+chatInfo.getP_time());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis(); 
		notification.tickerText = chatInfo.getContents();
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300; //闪烁时间
		notification.ledOffMS = 1000; //熄灭时间
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		Intent notificationIntent = new Intent(context, MainTabActivity.class);
		notificationIntent.putExtra("p_type", "chat"); 
		notificationIntent.putExtra("announcement",
				chatInfo);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);  
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Every call uses request code 0 and the same target activity, so all chat notifications
		// share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest
		// chat.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context,"", chatInfo.getContents(),
				contentIntent);

		int noticeid = random.nextInt();
		notificationManager.notify(noticeid, notification);

		System.out.println("ooo1"+noticeid);
		// Records the id as a key with an empty value; commit writes synchronously before
		// onReceive returns.
		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putString(""+noticeid, "");
		ed.commit();
	}

	private int getNotificationIcon() {
		return R.drawable.pig_logo;
		
	}

}
