/*
 * Reacts to a successful XMPP login by announcing this device as online and starting HeartService.
 * sendStateInfo builds a StateInfo from the stored userid, turns it into JSON, logs it, and sends
 * it to Globle.WEB_APP on a new thread. The heartbeat service starts whether or not that send took
 * place.
 */
package com.cyneno.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyneno.models.StateInfo;
import com.cyneno.shortrent.service.HeartService;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.Globle;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SaveListUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class LoginOkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		//登录服务器成功
		if ("action_im_loginok".equals(action)){
			MyLog.i("LoginOkReceiver","登录xmpp服务器成功，下面要发送心跳和在线状态到服务器");
			sendStateInfo(context);
			context.startService(new Intent(context, HeartService.class));
		}
	}
	
	private void sendStateInfo(Context context) {
		final XMPPConnection conn = XmppManager.getConnection();
		//判断是否连上服务器，发送放在子线程里
		if (conn != null && conn.isConnected()) {
			StateInfo stateinfo = new StateInfo();
			//发件人(自己)
			stateinfo.setFrom(ShareData.getInt(context, "userid")+
			Globle.IM_DOMAIN);
			//消息内容
			stateinfo.setContents("mobileonline");
			//用户id
			stateinfo.setP_from(String.valueOf(ShareData
					.getInt(context, "userid")));
			//时间
			stateinfo.setP_time(System.currentTimeMillis()+"");
			stateinfo.setP_event("state");//消息类型
			stateinfo.setP_subject("/state");
			
			final Message msg = new Message(Globle.WEB_APP);
			try {
				MyLog.i("stateInfo", SaveListUtils.jsontoarr( 
						SaveListUtils.objTojson(stateinfo)));
				msg.setBody(SaveListUtils.jsontoarr( 
						SaveListUtils.objTojson(stateinfo)));
				InterLogUtils.saveLog("rentapp", 
						"imout", msg.getBody()+"\r\n\r\n\r\n\r\n\r\n");
				// onReceive runs on the main thread, where Android forbids network I/O, so
				// sendPacket runs on its own thread.
				new Thread() {
					public void run() {
						// 发送消息包
						conn.sendPacket(msg);
					}
				}.start();
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
	}

}
