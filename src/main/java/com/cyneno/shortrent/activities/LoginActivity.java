/*
 * Signs the user in and stores the returned account details for the rest of the app. onCreate
 * fills in the saved username, registers a receiver that closes this screen on the ACTION_EXIT
 * broadcast, and swaps field hints on focus. The login button copies both fields and calls login,
 * which validates them and runs a SearchTask. searchBack calls the server and keeps the parsed
 * user in userInfo; searchSuccessful then saves it to ShareData and moves on to the guide screen,
 * while searchFail clears the logged-in flag and shows the server error. The receiver is
 * unregistered in onDestroy.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.im.ServiceManager;
import com.cyneno.models.JsonResult;
import com.cyneno.models.UserInfo;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.Globle;
import com.cyneno.utils.KeyBoardListernerLayout;
import com.cyneno.utils.LoginScroll;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * 登录类
 */
public class LoginActivity extends Activity implements SearchBGAsyncInterface{
	EditText et_username,et_password;
	Button btn_login;
	String username,password;
	LinearLayout llt_null ;
	ProgressBar pb_login;
	/**
	 * Public so that other screens can broadcast this action to close the login screen.
	 */
	public static String ACTION_EXIT="action_exit";
	
	KeyBoardListernerLayout kLayout;
	LoginScroll scrollView;
	BroadcastReceiver  bReceiver;
	
	CheckBox cb_autoLogin;
	
	UserInfo userInfo;
	boolean logining;
	private ServiceManager serviceManager=null;
	SearchTask loginTask;
	JsonResult loginResult;
	boolean isshowdialog;
	boolean isup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login3);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		isup=false;
		initXML();
		et_username.setHintTextColor(Color.parseColor("#FED497"));
		et_password.setHintTextColor(Color.parseColor("#FED497"));
		// The saved password is loaded into the password variable but not into its box; the login
		// button overwrites it with the box text before it is used.
		username=ShareData.getString(this, "username");
		password=ShareData.getString(this, "password");
		et_username.setText(username);
		// Guarded by the null check and cleared in onDestroy, so the receiver is registered at
		// most once per instance and is unregistered when the activity is destroyed.
		if(bReceiver==null){
			bReceiver=new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent)
				{
					LoginActivity.this.finish();
				}
				
			};
			registerReceiver(bReceiver, new IntentFilter(ACTION_EXIT));
		}
		
		// The hint is cleared while the field has focus and restored from resources when focus
		// leaves.
		et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					et_username.setHint("");
				}else{
					et_username.setHint(LoginActivity.this.getResources().getString(R.string.login_userhint));
				}
			}
		});
		et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					et_password.setHint("");
				}else{
					et_password.setHint(LoginActivity.this.getResources().getString(R.string.login_passwordhint));
				}
			}
		});
		
		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(bReceiver!=null)
		{
			unregisterReceiver(bReceiver);
			bReceiver=null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resets the guard each time the screen returns to the foreground, so a stale flag cannot
		// block a new attempt.
		logining=false;
		MobclickAgent.onResume(this);
	}
	
	/**
	 * 初始化XML文件
	 */
	void initXML(){
		et_username=(EditText) findViewById(R.id.login_et_username);
		et_password=(EditText) findViewById(R.id.login_et_password);
		btn_login=(Button) findViewById(R.id.login_btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.this.username=et_username.getText().toString();
				password=et_password.getText().toString();
				MyLog.i("username=", username+"");
				login();
			}
		});
	}
	/**
	 * 登录方法
	 */
	void login(){
		// The logining flag is checked here and reset in both task callbacks and in onResume.
		if(!logining){
			if(Globle.isNullString(username)){
				Globle.showToast(this, "用户名不能为空");
				this.logining=false;
			}else if(Globle.isNullString(password)){
				Globle.showToast(this, "密码不能为空");
				this.logining=false;	
			}else if(!Globle.isNullString(username)||!Globle.isNullString(password)){
				// Passing true pairs with isshowdialog, so onPause closes the task's progress
				// dialog when the screen is paused.
				loginTask  = new SearchTask(this,this, true);
				isshowdialog=true;
				loginTask.execute();
			}
			
		}
	}

	@Override
	public void onPreExecute(SearchTask task) {
		
	}

	@Override
	public boolean searchBack(SearchTask task) {
		try {
			String resultStr=SeverManage.login(URLEncoder.encode(this.username), this.password);
			MyLog.i("loginresult string is :",resultStr );
			loginResult=JsonResultResolve.getResult(resultStr);
			// userInfo is set only on success, which is what lets searchSuccessful read it; on a
			// reported failure the server's message is stored for searchFail.
			if(loginResult.isSuccessful()){
				this.userInfo=JsonResultResolve.getLoginUserInfo(loginResult.getValueObj());
				return true;
			}else{
				task.setErrorMessage(loginResult.getErrMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions end here with no error message set, so searchFail logs null and shows no
		// toast.
		return false;
	}

	@Override
	public void searchSuccessful(SearchTask task) {
		logining=false;
		// userInfo was filled by searchBack before it returned true.
		int userid=userInfo.getUserid();
		ShareData.setInt(this, "userid", userid);
		MyLog.i("username is after login",username);
		ShareData.setString(this, "username", username);
		ShareData.setString(this, "password", password);
		ShareData.setString(this, "headimag", userInfo.getHeadimgurl());
		ShareData.setString(this, "usernick", userInfo.getNickname());
		// isloginok marks the signed-in state; searchFail sets it back to false.
		ShareData.setBool(this, "isloginok", true);
		goGuide();
	}
	
	/**
	 * 
	 * 跳转操作Activity
	 */
	void goGuide(){
		Intent intent=new Intent(this,LaunchGuideAcitivty.class);
		startActivity(intent);
		this.finish();
	}
	/**
	 * 
	 * 跳转MainActivity
	 */
	void goMain(){
		Intent intent=new Intent(this,MainTabActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void searchFail(SearchTask task) {
		ShareData.setBool(this, "isloginok", false);
		if(task.getErrorMessage()!=null&&!"".equals(task.getErrorMessage())){
			Globle.showToast(this, task.getErrorMessage());
		}
		MyLog.i("LoginActivity", "denglu"+task.getErrorMessage());
		this.logining=false;
	}
	@Override
	protected void onPause() {
		// The progress dialog is closed before the superclass pause runs.
		if (loginTask != null&&isshowdialog) {
			loginTask.closeProgressDialog();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
