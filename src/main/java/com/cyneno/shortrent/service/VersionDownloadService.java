/*
 * Checks for a newer app version each time this IntentService is started. It asks the server
 * through SeverManage.checkVersion and JsonResultResolve, then compares the server's version
 * string with the installed versionName. If they differ and server data was parsed, it opens
 * DialogVersionActivity with the download URL. A receiver, registered once per service instance
 * and removed in onDestroy, answers an "action_version" broadcast with a notification that opens
 * the same dialog. versionInfo is shared state: checkversion sets it, and notice and downloadapk
 * read it, so a check must have run first.
 */
package com.cyneno.shortrent.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cyneno.models.JsonResult;
import com.cyneno.models.VersionInfo;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.activities.DialogVersionActivity;
import com.cyneno.utils.DownloadManager;
import com.cyneno.utils.MyLog;

/**
 * 
 * @Title: VersionDownloadService.java
 * @Package com.cyneno.shortrent.service
 * @Description: 版本下载服务
 */
public class VersionDownloadService extends IntentService {

	/**
	 * pm is set at the start of onHandleIntent, before checkversion calls getVersion, which uses
	 * it.
	 */
	private PackageManager pm;
	private VersionInfo versionInfo;
	private VersionReceiver vr;

	public VersionDownloadService() {
		super("VersionDownloadService");
	}
	
	public VersionDownloadService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyLog.i("VersionDownloadService", "versionservice is starting");
		// This must come before checkversion, because getVersion reads pm.
		this.pm = getPackageManager();
		// 服务未销毁前再次启动时只注册一次，onDestroy注销的就是它
		if (vr == null) {
			vr = new VersionReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_version");
			registerReceiver(vr, filter);
		}
		boolean islast = checkversion();
		// checkversion also returns false after a network or parse failure. The versionInfo check
		// keeps the dialog from opening when no server data is available.
		if(!islast&&versionInfo != null){
			Intent dialogIntent = new Intent(this,DialogVersionActivity.class);
			dialogIntent.putExtra("apkurl", versionInfo.getDownloadurl());
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dialogIntent);
		}
	}
	/**
	 * 
	 * @description 需要用户手动点击的通知来出发对话框
	 * @param context
	 *
	 */
	private void notice(Context context) {
		MyLog.i("VersionDownloadService", "通知");
		CharSequence title = "版本更新";
		CharSequence content = "发现最新版本，为了更好的兼容性请尽快升级";
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.pig_logo, "发现最新版本", System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, DialogVersionActivity.class);
		intent.putExtra("apkurl", versionInfo.getDownloadurl());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // FLAG_UPDATE_CURRENT makes an existing PendingIntent carry the new apkurl extra instead
	    // of the old one.
	    PendingIntent appIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, content, appIntent);
		// A fixed id of 1 means a new notice replaces the previous one rather than stacking.
		notificationManager.notify(1, notification);
	}
	/**
	 * 
	 * @Title: downloadapk
	 * @Description: 下载新的apk
	 * @return boolean
	 */
	private boolean downloadapk() {
		if (versionInfo != null) {
			String path = versionInfo.getDownloadurl();
			try {
				return DownloadManager.download("http://"+path, null,
						this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @Title: checkversion
	 * @Description:通过与服务端比较，来检车当前版本是不是最新的版本
	 * @return boolean
	 */
	private boolean checkversion(){
		try{
			String resultString=SeverManage.checkVersion();
			MyLog.i("version result string is :", resultString);
			JsonResult jsonresult = JsonResultResolve.getRequestResult(resultString);
			if(jsonresult.isSuccessful())
			{
				versionInfo = JsonResultResolve.getNewVersion(resultString);
				String currentversion = this.getVersion();
				// This is a plain string equality test, so any difference counts as not latest,
				// including a server version that is older. For example "1.2" against "1.10"
				// counts as not latest.
				if(currentversion.equals(versionInfo.getVersion())){
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 
	 * @Title: getVersion
	 * @Description: 获取当前应用的版本号
	 * @return String
	 */
	
	private String getVersion() {
		// This stays "" if the package lookup fails, and that value then takes part in the
		// comparison in checkversion.
		String currentversion = "";
		try{
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			currentversion = packageInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return currentversion;
	}

	@Override
	public void onDestroy() {
		// vr is registered in onHandleIntent, which IntentService runs before onDestroy.
		unregisterReceiver(vr);
		super.onDestroy();
	}

	/**
	 * 
	 * @Title: VersionReceiver
	 * @Package com.cyneno.shortrent.service
	 * @Description: 自定义的广播接收器
	 */
	private class VersionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only this action, but the check keeps other intents from
			// posting a notice.
			if ("action_version".equals(action)) {
				notice(context);
				MyLog.i("VersionReceiver", "already receiver broatcast");
			}
		}

	}


}
