/*
 * Keeps an XMPP session alive by sending a JSON heartbeat message at a fixed interval while the
 * connection is up. Each start request runs startHeart, which schedules work only if the
 * connection from XmppManager is already connected. Each tick builds a Heartbeat for the stored
 * user id, serializes it, sends it to Globle.WEB_APP and logs it. The static timer is shared
 * between startHeart and onDestroy, which cancels it and clears the reference.
 */
package com.cyneno.shortrent.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cyneno.im.XmppManager;
import com.cyneno.models.Heartbeat;
import com.cyneno.utils.Globle;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SaveListUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class HeartService extends Service {
	/**
	 * Static, so it outlives any one service instance; onDestroy is the only place that cancels
	 * it.
	 */
	private static Timer timer;
	private static final String SERVICE_NAME = "com.cyneno.shortrent.service.HeartService";

	/**
	 * Builds an implicit intent whose action string is this service's full class name.
	 */
	public static Intent getIntent() {
		return new Intent(SERVICE_NAME);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only ever started.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		startHeart(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Forwards to onStart so every start request schedules the heartbeat; START_STICKY asks
		// the system to recreate the service if it is killed.
		setForeground(true);
		onStart(intent, startId);
		return START_STICKY;
	}

	public static void startHeart(final Context context) {
		final XMPPConnection conn = XmppManager.getConnection();
		// If there is no connection, or it is not connected at call time, nothing is scheduled and
		// this class never retries.
		if (conn != null && conn.isConnected()) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Heartbeat heart = new Heartbeat();
					// The sender is the user id followed by Globle.IM_DOMAIN. The id is re-read on
					// every tick, so a changed id takes effect on the next beat.
					heart.setFrom(new StringBuilder(String.valueOf(ShareData.getInt(context, "userid"))).append(Globle.IM_DOMAIN).toString());
					heart.setP_from(String.valueOf(ShareData.getInt(context, "userid")));
					heart.setP_time(new StringBuilder(String.valueOf(System.currentTimeMillis())).toString());
					heart.setP_event("hb");
					heart.setContents("");
					final Message msg = new Message(Globle.WEB_APP);// 创建消息
					try {
						String body = SaveListUtils.objTojson(heart);
						msg.setBody(SaveListUtils.jsontoarr(body));
						// Checked again because the connection can drop between ticks; when it has
						// dropped the beat is skipped but the timer keeps firing.
						if (conn.isConnected()) {
							conn.sendPacket(msg);// 发送消息
							MyLog.i("HeartService",SaveListUtils.jsontoarr(body));
							InterLogUtils.saveLog("cyneno", "imheart", new StringBuilder(String.valueOf(msg.getBody())).append("\r\n").toString());
						}
					}catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			},0,Globle.HEART_TIME);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is null if startHeart never found a live connection.
		if(timer!=null){
			MyLog.i("HeartService","timer!=null");
			timer.cancel();
			timer=null;
		}
	}
}
