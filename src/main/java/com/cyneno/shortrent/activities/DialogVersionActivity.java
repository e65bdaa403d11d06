/*
 * Asks the user to upgrade and, after confirmation, downloads a new package and hands it to the
 * system installer. onCreate reads the "apkurl" extra into path and shows a dialog that cannot be
 * cancelled. The confirm button opens a horizontal ProgressDialog in mPd and runs a SearchTask
 * with this activity as its callback. searchBack downloads into mPd; searchSuccessful installs and
 * then dismisses mPd; searchFail dismisses mPd and finishes. path is shared by the download and by
 * installApk, which derives the file name from it, so both work on the same value.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.models.VersionInfo;
import com.cyneno.shortrent.R;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.DownloadManager;
import com.cyneno.utils.Globle;
import com.cyneno.utils.SdCardUtils;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;

import java.io.File;
import java.io.IOException;

/**
 * 
 * 版本检查类
 */
public class DialogVersionActivity extends Activity implements SearchBGAsyncInterface{
	private PackageManager pm;
	private VersionInfo versionInfo;
	private ProgressDialog mPd;
	private SearchTask downloadVersion;
	String path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_dialog);
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		pm=getPackageManager();
		this.path=this.getIntent().getStringExtra("apkurl");
		showUpdateDialog();
	}

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请升级");
		builder.setMessage("当前版本为V"+getVersion()+"，不是最新版本，是否下载最新版本！"
				+ getResources()
						.getString(R.string.version_update_prompt));
		// Because the dialog cannot be cancelled, it closes only through one of its two buttons,
		// and the cancel button finishes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						mPd = new ProgressDialog(DialogVersionActivity.this);
						mPd.setMessage("正在下载最新的apk");
						mPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mPd.show();
						downloadVersion = new SearchTask(DialogVersionActivity.this,DialogVersionActivity.this, false);
						// This matches the false passed to SearchTask, so onPause never calls
						// closeProgressDialog; progress is shown in mPd instead.
						isshowdialog = false;
						downloadVersion.execute();
					}
				});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						DialogVersionActivity.this.finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Any exception from the download is caught and returned as false, the same result as a failed
	 * download.
	 */
	private boolean downloadVersion(SearchTask task){
		boolean ok=false;
		try {
			ok=DownloadManager.download("http://"+path, this.mPd,this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	
	
	/**
	 * Returns "" when the package cannot be found, so the prompt then shows a bare "V".
	 */
	private String getVersion() {
		String version = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(),0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	private void installApk() {
		// 安装程序
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);

		//根据url得到文件名
		String filename=  DownloadManager.getFileName(path);
		File file=null;
		// With an SD card present, the file is taken from the external cyneno/files folder without
		// checking that it exists. Without one, the internal files copy is used only if it exists,
		// and file stays null otherwise.
		if(SdCardUtils.ExistSDCard())
		{
			file = new File(
					Environment.getExternalStorageDirectory()+"/cyneno/files",
					filename);
		}else
		{
			File temp=new File(getFilesDir().getAbsolutePath(), filename);
			if(temp.exists()){
				file=temp;
			}
		}
		// 与TabMore相同：包名和签名与本程序一致才安装
		if (file == null || !TabMore.isSignedLikeThisApp(this, file)) {
			// A null file from a missing internal copy also lands here, so the installer is never
			// started without a file.
			Globle.showToast(this, "安装包校验失败，请重新下载");
			DialogVersionActivity.this.finish();
			return;
		}
		
		String command = "chmod " + "777" + " " + file.getAbsolutePath();  
        Runtime runtime = Runtime.getRuntime();  
        try {  
            runtime.exec(command);  
        } catch (IOException e) {  
            e.printStackTrace();  
        }    
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);	
		DialogVersionActivity.this.finish();
	}

	//** 后台任务是否显示进度动画 */
	private boolean isshowdialog;
	@Override
	protected void onPause() {
		super.onPause();
		if (downloadVersion != null&&isshowdialog) {
			downloadVersion.closeProgressDialog();
		}
		MobclickAgent.onPause(this);
	}

	@Override
	public void onPreExecute(SearchTask task) {
		
	}

	@Override
	public boolean searchBack(SearchTask task) {
		return downloadVersion(task);
	}


	@Override
	public void searchSuccessful(SearchTask task) {
		// installApk finishes the activity itself, and mPd is dismissed after it returns.
		installApk();
		mPd.dismiss();
	}

	@Override
	public void searchFail(SearchTask task) {
		mPd.dismiss();
		// Only a non-empty error message is shown; the activity finishes either way.
		if(task.getErrorMessage()!=null&&!"".equals(task.getErrorMessage())){
			Globle.showToast(this, task.getErrorMessage());
		}
		DialogVersionActivity.this.finish();
	}
}
