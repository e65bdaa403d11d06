/*
 * Serves as the launch screen. It shows one of three random backgrounds, creates the app folders
 * on external storage, and fades the layout in over two seconds on each resume. When the fade
 * ends, it either offers the network settings if there is no connection, or starts
 * VersionDownloadService and routes to login or to the main tabs depending on whether a username
 * is stored. Umeng statistics are paused and resumed along with the activity.
 */
package com.cyneno.shortrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.shortrent.activities.LaunchGuideAcitivty;
import com.cyneno.shortrent.activities.LoginActivity;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.shortrent.service.VersionDownloadService;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.Utils;

import java.io.File;
import java.util.Random;

public class PigShortRentActivity extends Activity {
	AlphaAnimation alphaAnimation;
	LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Registers this activity with the shared ActivityManagerUtils stack.
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		layout = (LinearLayout) findViewById(R.id.ll_launch);

		// Adds 0, 1 or 2 to the qidong_0 resource id, so the background is that id or one of the
		// two ids after it.
		int launchBackground = R.drawable.qidong_0 + new Random().nextInt(3);

		this.layout.setBackgroundResource(launchBackground);
		createAppDir();

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 友盟统计
	}

	@Override
	protected void onResume() {

		MobclickAgent.onResume(this); // 友盟统计
		// A new 2000 ms fade from alpha 0.1 to 1.0 runs on every resume, so returning from the
		// settings screen repeats the network check when the fade ends.
		alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(2000);
		layout.startAnimation(alphaAnimation);
		// onAnimationEnd drives all navigation away from this screen.
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if(!Utils.isNetworkConnected(PigShortRentActivity.this))

				{

					AlertDialog.Builder builder = new AlertDialog.Builder(PigShortRentActivity.this);
					builder.setMessage("网络未连接上,确认去设置网络吗？");
					builder.setPositiveButton("设置",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = null;
									// 判断手机系统的版本 即API大于10 就是3.0或以上版本
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
										intent = new Intent(
												android.provider.Settings.ACTION_WIRELESS_SETTINGS);
									} else {
										// Before 3.0, the wireless settings screen is opened by
										// its explicit component name.
										intent = new Intent();
										ComponentName component = new ComponentName(
												"com.android.settings",
												"com.android.settings.WirelessSettings");
										intent.setComponent(component);
										intent.setAction("android.intent.action.VIEW");
									}
									startActivity(intent);
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel closes the launch screen without going any further.
									finish();
								}
							});
					builder.show();
				} else {
					// With a connection, the download service is started before routing.
					Intent mIntent=new Intent(PigShortRentActivity.this,VersionDownloadService.class);
					startService(mIntent);
					isautologin();
				}

			}

		});
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 设置不是第一次登录
	 */
	private void setisfirst() {
		ShareData.setInt(PigShortRentActivity.this, "isfirstlogin", 0);
	}

	/**
	 * 创建appdir
	 */
	private void createAppDir() {

		// The folders are created only when external storage is mounted; mkdirs also creates the
		// parent cyneno folder.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// Both paths are the external storage root plus /cyneno/image and /cyneno/files.
			String imgsaveFile = Environment.getExternalStorageDirectory()
					.getAbsoluteFile()
					+ "/cyneno/image";
			String filesaveFile = Environment.getExternalStorageDirectory()
					.getAbsoluteFile()
					+ "/cyneno/files";

			File imgsaveFileMKF = new File(imgsaveFile);
			if (!imgsaveFileMKF.exists()) {
				imgsaveFileMKF.mkdirs();
			}

			File filesaveFileMKF = new File(filesaveFile);
			if (!filesaveFileMKF.exists()) {
				filesaveFileMKF.mkdirs();
			}

		}

	}

	/**
	 * Each go method starts its target and finishes this activity, so Back does not return to the
	 * launch screen.
	 */
	void goGuide() {
		Intent intent = new Intent(this, LaunchGuideAcitivty.class);
		startActivity(intent);
		finish();
	}

	void goMain() {
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
		finish();
	}

	void goLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 自动登录
	 */
	private void isautologin() {

		// A null or empty stored username sends the user to login, and any other value goes
		// straight to MainTabActivity.
		if (ShareData.getString(this, "username") == null
				|| "".equals(ShareData.getString(this, "username"))) {
			goLogin();
		} else {
			goMain();
		}

	}

}
