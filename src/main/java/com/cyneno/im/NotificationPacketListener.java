/*
 * Dispatches incoming XMPP message bodies as in-app broadcasts and sends delivery receipts back.
 * processPacket logs the body, then parses it with ImJsonUtils into lists of model objects keyed
 * by event type. Each object goes out in a broadcast restricted to this package. Chats and notices
 * also trigger a "reach" updatemessage to Globle.WEB_APP. When the user is not marked online, they
 * start the Music service with nm=2.
 */
package com.cyneno.im;

import android.content.Intent;

import com.cyneno.models.ChatInfo;
import com.cyneno.models.NoticeInfo;
import com.cyneno.models.StateInfo;
import com.cyneno.models.UpMsgInfo;
import com.cyneno.shortrent.service.Music;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.Globle;
import com.cyneno.utils.ImJsonUtils;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SaveListUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;

/**
 * 监听XMPP消息包，并按消息类型发出广播。
 */
public class NotificationPacketListener implements PacketListener {

	private static final String LOGTAG = "NotificationPacketListener";
	private final XmppManager xmppManager;
	/**
	 * Replaced on every packet; as a field, it keeps the last parsed packet between calls.
	 */
	Map<String, List<Object>> map;
	/**
	 * The manager is used only for its context; receipts use the static XmppManager.getConnection.
	 */
	public NotificationPacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
		MyLog.i("NoticationpacketListener", "开始监听消息");
	}

	@Override
	public void processPacket(Packet packet) {
		MyLog.d(LOGTAG, "NotificationPacketListener.processPacket()...");
		MyLog.d(LOGTAG, "packet.toXML()=" + packet.toXML());
		// Assumes every packet is a Message; any other packet type throws ClassCastException here.
		Message msg = (Message) packet;
		MyLog.d(LOGTAG,  "=" + msg.getBody());
		InterLogUtils.saveLog("rentapp", 
				"imin", msg.getBody()+"\r\n");

		if (msg != null) {
			String json = msg.getBody();
			try {
				//map<key,value>,按key分为:state,chat,notify,updatemessage，同一类可有多条
				map = ImJsonUtils.parseImPacket(json);
				Set<String> keys = map.keySet();
				Iterator<String> iter = keys.iterator();
				// 广播只发给本应用(setPackage)，聊天内容不给其他应用
				String pkg = xmppManager.getContext().getPackageName();
				while (iter.hasNext()){
					String key = iter.next();
					MyLog.d(LOGTAG, "key=" + key);
					for (Object value : map.get(key)) {
						if ("state".equals(key)) {
							xmppManager.getContext().sendBroadcast(
									new Intent("action_im_userstate").setPackage(pkg).
									putExtra(key, (StateInfo)value));
						}else if ("chat".equals(key)) {
							// The ChatInfo goes out under "chat", the extra ChatReceiver reads.
							// The receipt is sent right after, whether or not any receiver shows
							// the message.
							Intent intent = new Intent("action_im_chat").setPackage(pkg);
							ChatInfo chatvalue = (ChatInfo)value;
							intent.putExtra(key, chatvalue);
							xmppManager.getContext().sendBroadcast(intent);
							//修改服务器显示状态
							updatemsg(chatvalue);
							if (!ShareData.getBool(xmppManager.getContext(), "isonline")) {
								xmppManager.getContext().startService(
									new Intent(xmppManager.getContext(),
									Music.class).putExtra("nm", 2));
							}
						}else if ("notify".equals(key)) {
							// The NoticeInfo goes under "notify", the extra NotificationReceiver
							// reads.
							Intent intent = new Intent("action_im_announcement").setPackage(pkg);
							NoticeInfo noticevalue = (NoticeInfo)value;
							intent.putExtra(key, noticevalue);
							xmppManager.getContext().sendBroadcast(intent);
							//收到广播信息时，返回一条送达信息到服务器
							updatenotice(noticevalue);
							//不在线时启动Music服务
							if (!ShareData.getBool(xmppManager.getContext(),"isonline")){
							xmppManager.getContext().startService(
									new Intent(xmppManager.getContext(),
									Music.class).putExtra("nm", 2));
							}
						}else if ("updatemessage".equals(key)) {
							//返回信息，作入已读回执用
							Intent intent = new Intent("action_im_updatemessage").setPackage(pkg);
							// Server receipts are only forwarded; nothing is sent back, so
							// receipts never trigger further receipts.
							UpMsgInfo msgvalue = (UpMsgInfo)value;
							intent.putExtra(key, msgvalue);
							xmppManager.getContext().sendBroadcast(intent);
						}
					}
				}
			}catch (JSONException e) {
						e.printStackTrace();
			} 
		}
	}
	
	//当收到广播信息时，返回一条信息到服务器
	private void updatenotice(NoticeInfo noticevalue){
		// Builds the same updatemessage as NotificationDetailsActivity but with contents "reach",
		// marking delivery rather than reading; p_from and p_msgid are copied from the notice.
		final XMPPConnection conn = XmppManager.getConnection();
		//判断是否连上服务器
		if (conn != null && conn.isConnected()){
			String p_from = noticevalue.getP_from();
			String p_msgid = noticevalue.getP_msgid();
			String p_event = "updatemessage";//消息类型
			String p_time = System.currentTimeMillis()+"";
			String type = "reach";
			UpMsgInfo upmsg = new UpMsgInfo();
			upmsg.setFrom(ShareData.getInt(xmppManager.getContext(), "userid")+
					Globle.IM_DOMAIN);
			upmsg.setP_event(p_event);
			upmsg.setP_from(p_from);
			upmsg.setP_msgid(p_msgid);
			upmsg.setP_time(p_time);
			upmsg.setContents(type);
			final Message message = new Message(Globle.WEB_APP);
			try {
				MyLog.i("update notice is reach", SaveListUtils.jsontoarr(
						SaveListUtils.objTojson(upmsg)));
				message.setBody(SaveListUtils.jsontoarr(
						SaveListUtils.objTojson(upmsg)));
				InterLogUtils.saveLog("rentapp", 
						"imout", message.getBody()+"\r\n\r\n\r\n\r\n\r\n");
				new Thread(){
					public void run() {
						//发送消息包
						conn.sendPacket(message);
					};
				}.start();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Chat delivery receipt: unlike updatenotice, the receipt's p_from is taken from the chat's
	 * p_to, not its p_from.
	 */
	private void updatemsg(ChatInfo chatvalue){
		final XMPPConnection conn = XmppManager.getConnection();
		//判断是否连上服务器
		if (conn != null && conn.isConnected()){
			String p_from = chatvalue.getP_to();
			String p_msgid = chatvalue.getP_msgid();
			String p_event = "updatemessage";//消息类型
			String p_time = System.currentTimeMillis()+"";
			String type = "reach";
			UpMsgInfo upmsg = new UpMsgInfo();
			upmsg.setFrom(ShareData.getInt(xmppManager.getContext(), "userid")+
					Globle.IM_DOMAIN);
			upmsg.setP_event(p_event);
			upmsg.setP_from(p_from);
			upmsg.setP_msgid(p_msgid);
			upmsg.setP_time(p_time);
			upmsg.setContents(type);
			final Message message = new Message(Globle.WEB_APP);
			try {
				MyLog.i("updatesmg notice", SaveListUtils.jsontoarr(
						SaveListUtils.objTojson(upmsg)));
				message.setBody(SaveListUtils.jsontoarr(
						SaveListUtils.objTojson(upmsg)));
				InterLogUtils.saveLog("rentapp", 
						"imout", message.getBody()+"\r\n\r\n\r\n\r\n\r\n");
				// Sent on a new thread like the other receipts, so failures in sendPacket are not
				// caught here.
				new Thread(){
					public void run() {
						//发送消息包
						conn.sendPacket(message);
					};
				}.start();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
