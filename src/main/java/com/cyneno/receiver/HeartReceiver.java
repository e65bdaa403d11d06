/*
 * On each HeartReceiver.ACTION broadcast, builds a Heartbeat for the stored userid and sends it as
 * an XMPP message to Globle.WEB_APP over the shared connection from XmppManager. Whenever that
 * connection is null or not connected, it logs the cause and broadcasts action_im_rebootim.
 * RebootImServiceReceiver answers that broadcast by restarting the service unless iscancel is set.
 */
package com.cyneno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyneno.im.XmppManager;
import com.cyneno.models.Heartbeat;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.DateUtil;
import com.cyneno.utils.Globle;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SaveListUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * 推送心跳广播接收器
 */
public class HeartReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.cyneno.receiver.HeartReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION)) {
			MyLog.i("HeartReceiver", "heart=" + DateUtil.currentDatetime());
			InterLogUtils.saveLog("cyneno", "heart", "发送心跳操作正常");

			XMPPConnection conn = XmppManager.getConnection();
			if (conn != null) {
				if (conn.isConnected()) {
					Heartbeat heart = new Heartbeat();
					// For userid 42 the sender becomes "42" followed by Globle.IM_DOMAIN, and
					// p_from becomes "42".
					heart.setFrom(ShareData.getInt(context, "userid")+Globle.IM_DOMAIN);
					heart.setP_from(String.valueOf(ShareData.getInt(context,
							"userid")));
					long time = System.currentTimeMillis();
					heart.setP_time(time + "");
					boolean isOnLine = ShareData.getBool(context, "isonline");
					// The event is hb while isonline is true, and offlinehb otherwise.
					if (isOnLine) {
						heart.setP_event("hb");
					} else {
						heart.setP_event("offlinehb");
					}
					heart.setContents("");

					Message msg = new Message(Globle.WEB_APP);
					try {
						// The bean is turned into JSON and then passed through jsontoarr, and that
						// result becomes the message body.
						String json_to = SaveListUtils.objTojson(heart);// 属性生成json,bean to json
						msg.setBody(SaveListUtils.jsontoarr(json_to));

						// The connection is checked again because it may have dropped while the
						// message was being built.
						if (conn.isConnected()) {
							// A connected but unauthenticated link triggers a restart broadcast,
							// yet the heartbeat is still sent on it.
							if (!conn.isAuthenticated()) {
								// 通知服务重新连接，彻底连上
								context.sendBroadcast(new Intent(
										"action_im_rebootim"));
							}
							conn.sendPacket(msg);
							MyLog.i("HeartService", SaveListUtils.jsontoarr(json_to));
							InterLogUtils.saveLog("cyneno", "imheart",
									msg.getBody() + "\r\n");
						} else {

							// 通知服务重新连接

							InterLogUtils.saveLog("cyneno", "connection",
									"im服务没有连接");
							context.sendBroadcast(new Intent(
									"action_im_rebootim"));
						}

					} catch (IllegalArgumentException e) {
						// Serialization failures are only printed, and no restart broadcast is
						// sent for them.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}

				} else {

					// 通知服务重新连接

					InterLogUtils.saveLog("cyneno", "connection", "im服务没有连接");
					context
							.sendBroadcast(new Intent("action_im_rebootim"));

				}
			} else {

				// 通知服务重新连接

				InterLogUtils.saveLog("cyneno", "connection",
						"im服务没有连接 服务为空");
				context.sendBroadcast(new Intent("action_im_rebootim"));

			}
		}

	}
}
