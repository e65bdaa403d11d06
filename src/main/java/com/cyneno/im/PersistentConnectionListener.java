/*
 * Reacts when an XmppManager's XMPP connection drops. Normal closes, reconnection attempts and
 * reconnection results are only logged. An error close records the offline time in ShareData and
 * branches on the stream error code. A conflict code marks the account as replaced and broadcasts
 * a login-state action. Any other stream error sends an offline state message to the web app and
 * disconnects if the static connection is still up, then shows a toast and broadcasts a reboot
 * action. A non-XMPP error does only the toast and the broadcast.
 */
package com.cyneno.im;

import android.content.Context;
import android.content.Intent;

import com.cyneno.models.StateInfo;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.Globle;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SaveListUtils;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StreamError;

/**
 * A listener class for monitoring the connection state
 */
public class PersistentConnectionListener implements ConnectionListener {
    private static final String LOGTAG = "PersistentConnectionListener";

    /**
     * Supplies the Context for preferences, toasts and broadcasts. The connection itself is read
     * from XmppManager's static getter.
     */
    private final XmppManager xmppManager;

    public PersistentConnectionListener(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }


    public void connectionClosed() {
        MyLog.d(LOGTAG, "connectionClosed()...");
    }

 
    public void connectionClosedOnError(Exception e) {
        MyLog.d(LOGTAG, "connectionClosedOnError()...");
    	
    	// These values are reset before branching, so only the conflict branch leaves isreplace
    	// true. offlinetime is stamped here for every error and stamped again in the non-conflict
    	// XMPP branches.
    	ShareData.setBool(xmppManager.getContext(), "isreplace", false);
		ShareData.setLong(xmppManager.getContext(), "offlinetime", System.currentTimeMillis());
		XMPPConnection connection=null;
        // A null or non-XMPP exception takes the final else, which only toasts and broadcasts the
        // reboot action, without sending the offline state or disconnecting.
        if(e!=null && e instanceof XMPPException){
			XMPPException xmppException = (XMPPException)e;
			StreamError error = xmppException.getStreamError();
			// An XMPPException without a stream error gives a null reason. That matches neither
			// named code, so it takes the generic branch and is logged as "null".
			String reason = error != null ? error.getCode() : null;
			InterLogUtils.saveLog("cyneno", "connection", "连接服务器错误："+reason);
			MyLog.i("Streamerror", "streamError="+reason);
			// On conflict the account is logged in elsewhere. Nothing is disconnected and no
			// reboot is broadcast here; receivers of action_im_loginstate react to the isreplace
			// flag.
			if("conflict".equals(reason)){
				MyLog.i("Streamerror", "你的帐号已在其他地方登录");
				InterLogUtils.saveLog("cyneno", "connection", "连接服务器错误："+reason+"你的帐号已在其他地方登录");
            	ShareData.setBool(xmppManager.getContext(), "isreplace", true);
            	xmppManager.getContext().sendBroadcast(new Intent("action_im_loginstate"));
	        }else if("system-shutdown".equals(reason)){
	        	connection=XmppManager.getConnection();
	        	// The offline state is sent before disconnect because sendStateInfo returns early
	        	// unless the connection is up.
	        	if(connection!=null && connection.isConnected()){
					sendStateInfo(this.xmppManager.getContext());
					connection.disconnect();
				}
	        	Globle.showToast(xmppManager.getContext(), "暂时无法聊天，请试着注销重新登录！");
				ShareData.setBool(xmppManager.getContext(), "isreplace", false);
			    ShareData.setLong(xmppManager.getContext(), "offlinetime", System.currentTimeMillis());
            	MyLog.i("Streamerror", "你已断开连接");
            	InterLogUtils.saveLog("cyneno", "connection", "连接服务器错误："+reason+"你已断开连接");
				// The system-shutdown and generic branches perform the same steps, differing only
				// in where the toast is shown. Both end by broadcasting action_im_rebootim.
				xmppManager.getContext().sendBroadcast(new Intent("action_im_rebootim"));
	        }else{
	        	connection=XmppManager.getConnection();
	        	if(connection!=null && connection.isConnected()){
					sendStateInfo(this.xmppManager.getContext());
					connection.disconnect();
				}
				ShareData.setBool(xmppManager.getContext(), "isreplace", false);
				ShareData.setLong(xmppManager.getContext(), "offlinetime", System.currentTimeMillis());
				MyLog.i("Streamerror", "连接登录有问题");
				Globle.showToast(xmppManager.getContext(), "暂时无法聊天，请试着注销重新登录！");
				InterLogUtils.saveLog("cyneno", "connection", "连接服务器错误："+reason+"连接登录有问题");
				xmppManager.getContext().sendBroadcast(new Intent("action_im_rebootim"));
			}
		}else{
			Globle.showToast(xmppManager.getContext(), "暂时无法聊天，请试着注销重新登录！");
			xmppManager.getContext().sendBroadcast(new Intent("action_im_rebootim"));
		}
    }

   
    public void reconnectingIn(int seconds) {
        MyLog.d(LOGTAG, "reconnectingIn()...");
    }

   
    public void reconnectionFailed(Exception e) {
        MyLog.d(LOGTAG, "reconnectionFailed()...");
    }

   
    public void reconnectionSuccessful() {
        MyLog.d(LOGTAG, "reconnectionSuccessful()...");
    }
    
    /**
     * Sends an "offline" state message to web_app. The send runs on a new thread that rechecks the
     * connection, and is waited for, so that it goes out before the caller disconnects.
     */
    private void sendStateInfo(Context context){
		XMPPConnection conn=XmppManager.getConnection();
		if(conn==null || !conn.isConnected()){
			return;
		}
		StateInfo stateInfo = new StateInfo();
		// Both sender fields come from the stored userid. setFrom appends Globle.IM_DOMAIN to it,
		// while setP_from uses the bare number, for example "42".
		stateInfo.setFrom(ShareData.getInt(context, "userid")+Globle.IM_DOMAIN);
		stateInfo.setContents("offline");
		stateInfo.setP_from(ShareData.getInt(context, "userid")+"");
		stateInfo.setP_time(System.currentTimeMillis()+"");
		stateInfo.setP_event("state");
		stateInfo.setP_subject("/state");
		// The message is addressed to Globle.WEB_APP, and its body is the StateInfo converted to
		// JSON and then passed through jsontoarr.
		final Message msg = new Message(Globle.WEB_APP);
		try {
			MyLog.i("stateInfo", SaveListUtils.jsontoarr(SaveListUtils.objTojson(stateInfo)));
			msg.setBody(SaveListUtils.jsontoarr(SaveListUtils.objTojson(stateInfo)));
			Thread t = new Thread() {
					public void run() {
						// The connection is rechecked because it may have dropped between the
						// outer check and this thread running; in that case nothing is sent or
						// logged.
						if(conn.isConnected()){
							conn.sendPacket(msg);
							InterLogUtils.saveLog("cyneno", "imheart", msg.getBody()+"\r\n");
					}		
				}
			};
			t.start();
			// If join is interrupted or the JSON conversion throws, the exception is only printed
			// and the caller continues to disconnect.
			t.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
