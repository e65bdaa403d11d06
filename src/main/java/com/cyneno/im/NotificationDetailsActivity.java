/*
 * Shows one broadcast notice and tells the server it was read. onCreate takes the NoticeInfo from
 * the "announcement" extra and builds a layout in code: a bold centred sender line above the
 * centred content. It then sends an updatemessage receipt with contents "read" for the notice's
 * msgid through the shared XMPP connection.
 */
package com.cyneno.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.cyneno.models.NoticeInfo;
import com.cyneno.models.UpMsgInfo;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.Globle;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SaveListUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Displays an announcement details.
 * 
 */
public class NotificationDetailsActivity extends Activity {

	private static final String LOGTAG = "NotificationDetailsActivity"; 
	
	/**
	 * Set once in onCreate from the launching intent.
	 */
	private NoticeInfo info;//广播信息Bean
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra leaves info null, and the next line throws NullPointerException, so the
		// launcher must always attach a NoticeInfo.
		info = (NoticeInfo) intent.getSerializableExtra("announcement");
		String p_from = info.getP_from();
		String p_content = info.getContents();
		String p_time = info.getP_time();
		// p_time is passed in but createView never displays it.
		View view = createView(p_from,p_content,p_time);
		setContentView(view);
		updatenotice(info);
	}
	
	/**
	 * setTextSize values are in sp, while margins and padding are in pixels.
	 */
	private View createView(String p_from,String p_content,String p_time) {
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(0xffeeeeee);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(5, 5, 5, 5);
		LayoutParams llayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.setLayoutParams(llayoutParams);
		
		TextView title = new TextView(this);
		title.setText(p_from);
		title.setTextSize(18);
		title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		title.setTextColor(Color.BLACK);
		title.setGravity(Gravity.CENTER);
		LayoutParams ll = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ll.setMargins(30, 30, 30, 0);
		title.setLayoutParams(ll);
		layout.addView(title);
		
		
		TextView detail = new TextView(this);
		detail.setText(p_content);
		detail.setTextSize(14);
		detail.setTextColor(0xff333333);
		detail.setGravity(Gravity.CENTER);
		LayoutParams ll2 = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ll2.setMargins(30, 10, 30, 20);
		detail.setLayoutParams(ll2);
		layout.addView(detail);
		
		
		return layout;
	}
	
	//修改服务器上的广播消息显示数据库的状态
	private void updatenotice(NoticeInfo noticevalue){
		// Mirrors NotificationPacketListener.updatenotice, which sends "reach" when a notice
		// arrives; this one sends "read" once the notice is opened. From is the stored userid plus
		// Globle.IM_DOMAIN, and with no live connection nothing is sent or retried.
		final XMPPConnection conn = XmppManager.getConnection();
		//判断是否连上服务器
		if (conn != null && conn.isConnected()){
			String p_from = noticevalue.getP_from();
			String p_msgid = noticevalue.getP_msgid();
			String p_event = "updatemessage";//消息类型
			String p_time = System.currentTimeMillis()+"";
			String type = "read";
			UpMsgInfo upmsg = new UpMsgInfo();
			upmsg.setFrom(ShareData.getInt(this, "userid")+
					Globle.IM_DOMAIN);
			upmsg.setP_event(p_event);
			upmsg.setP_from(p_from);
			upmsg.setP_msgid(p_msgid);
			upmsg.setP_time(p_time);
			upmsg.setContents(type);
			final Message message = new Message(Globle.WEB_APP);
			try {
				MyLog.i("update notice", SaveListUtils.jsontoarr(
						SaveListUtils.objTojson(upmsg)));
				message.setBody(SaveListUtils.jsontoarr(
						SaveListUtils.objTojson(upmsg)));
				
				// The send runs off the main thread, and its failures are not caught by this
				// method.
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
