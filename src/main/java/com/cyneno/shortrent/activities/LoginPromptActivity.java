/*
 * Handles an account that has signed in elsewhere. On creation it stops the background service
 * through ServiceManager and shows a toast. It then pops every activity held by
 * ActivityManagerUtils, including this one pushed just before, and finishes, so the layout is set
 * but the screen closes immediately.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.im.ServiceManager;
import com.cyneno.shortrent.R;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.Globle;

/**
 * 账户在其它地点登录时的提示类
 */
public class LoginPromptActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginprompt);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		ServiceManager serviceManager=new ServiceManager(this);
		serviceManager.stopService();
		Globle.showToast(this, " 当前账户已在其它地点登陆 ");
		ActivityManagerUtils.getScreenManager().popAllActivity();
		finish();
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

}
