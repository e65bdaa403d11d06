/*
 * Shows help topics. Tapping one reads a matching text file from the app's assets and shows it in
 * a popup just below the tapped item. Other items go back to the TabMore screen through the
 * hosting MainTabActivity, open DemonstrateActivity, or start a phone call. initXml must run
 * before any click, since it looks up every view and registers this activity as the single click
 * handler; onClick then dispatches by view id. The popup is rebuilt on every tap and kept in pw.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.shortrent.R;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.Globle;

import java.io.IOException;
import java.io.InputStream;

/**
 * 帮助类
 */
public class HelpActivity extends Activity implements View.OnClickListener {
	private Button help_btn_back,help_btn_demonstrate;
	private TextView help_tv_okorder, help_tv_modifystate,help_tv_modifyresoruce,
	 help_tv_recomroom,help_tv_cancelaccount,help_tv_updateversion;
	private LinearLayout help_ll_call;

	private MainTabActivity mparent;
	
	private PopupWindow pw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		// Assumes this activity runs inside a MainTabActivity; getParent returns null otherwise,
		// and the back button would then fail on mparent.
		mparent = (MainTabActivity) this.getParent();
		initXml();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化控件
	 */
	private void initXml() {
		help_btn_back = (Button) findViewById(R.id.help_btn_back);
		help_btn_demonstrate=(Button) findViewById(R.id.help_btn_demonstrate);
		help_tv_okorder = (TextView) findViewById(R.id.help_tv_okorder);
		help_tv_modifystate = (TextView) findViewById(R.id.help_tv_modifystate);
		help_tv_modifyresoruce = (TextView) findViewById(R.id.help_tv_modifyresoruce);
		help_tv_recomroom = (TextView) findViewById(R.id.help_tv_recomroom);
		help_tv_cancelaccount=(TextView) findViewById(R.id.help_tv_cancelaccount);
		help_tv_updateversion = (TextView) findViewById(R.id.help_tv_updateversion);
		help_ll_call=(LinearLayout) findViewById(R.id.help_ll_call);
		help_btn_back.setOnClickListener(this);
		help_btn_demonstrate.setOnClickListener(this);
		help_tv_okorder.setOnClickListener(this);
		help_tv_modifystate.setOnClickListener(this);
		help_tv_modifyresoruce.setOnClickListener(this);
		help_tv_recomroom.setOnClickListener(this);
		help_tv_cancelaccount.setOnClickListener(this);
		help_tv_updateversion.setOnClickListener(this);
		help_ll_call.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_btn_back:
			// The back button does not finish this activity; it asks the parent to swap its body
			// view to TabMore.
			mparent.updateBodyView(TabMore.class, new Intent(this, TabMore.class));
			break;
		case R.id.help_btn_demonstrate:
			Intent demointent=new Intent(HelpActivity.this,DemonstrateActivity.class);
			startActivity(demointent);
			break;
		case R.id.help_tv_okorder:
			try {
				// Each topic maps to its own asset file; if the file cannot be opened, the
				// exception is logged and no popup appears.
				InputStream is = this.getAssets().open("comfirmorder.txt");
				showpopupwindow(help_tv_okorder,Globle.inputStream2String(is));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.help_tv_modifystate:
			try {
				InputStream is = this.getAssets().open("modifystate.txt");
				showpopupwindow(help_tv_modifystate,Globle.inputStream2String(is));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.help_tv_modifyresoruce:
			try {
				InputStream is = this.getAssets().open("modifyresource.txt");
				showpopupwindow(help_tv_modifyresoruce,Globle.inputStream2String(is));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.help_tv_recomroom:
			try {
				InputStream is = this.getAssets().open("recomroom.txt");
				showpopupwindow(help_tv_recomroom,Globle.inputStream2String(is));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.help_tv_cancelaccount:
			try {
				InputStream is = this.getAssets().open("cancelaccount.txt");
				showpopupwindow(help_tv_cancelaccount,Globle.inputStream2String(is));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.help_tv_updateversion:
			try {
				InputStream is = this.getAssets().open("updateversion.txt");
				showpopupwindow(help_tv_updateversion,Globle.inputStream2String(is));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.help_ll_call:
			// ACTION_CALL places the call directly rather than opening the dialer, so it depends
			// on the app holding the call permission.
			Intent callintent=new Intent("android.intent.action.CALL",Uri.parse("tel:"+"4000000000"));
			startActivity(callintent);
			break;
		default:
			break;
		}
	}

	/**
	 * 在控件下方弹出显示帮助内容
	 */
	private void showpopupwindow(View view,String content) {
		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The window is first created around the anchor view and then given the inflated layout as
		// its content below. It is focusable and sized to wrap that content.
		pw = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		View contentView = mLayoutInflater.inflate(R.layout.notice_pw, null);
		TextView tv_content=(TextView) contentView.findViewById(R.id.notice_tv_content);
		tv_content.setText(content);
		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		// The background drawable is transparent but must be set, so that with outside touch
		// enabled a tap outside the popup dismisses it.
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pw.setOutsideTouchable(true);
		pw.setContentView(contentView);
		// showAsDropDown places the popup under the anchor view; each tap creates a new window and
		// overwrites pw.
		pw.showAsDropDown(view);
		pw.update();
	}
}
