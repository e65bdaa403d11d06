/*
 * Implements the "more" settings tab: it shows the stored username, keeps four notification
 * checkboxes in sync with ShareData flags, and offers logout, help, feedback and an update check.
 * The update path runs from the click through a network check and the checkVersion task, whose
 * background step fetches and parses VersionInfo. searchSuccessful then compares the installed
 * versionName with the server's and may show the upgrade dialog, which starts the download task.
 * Once that succeeds, installApk hands the file to the installer, but only if its package name and
 * signatures match this app. versionInfo and mPd are shared across these steps, so the check must
 * succeed before a download can start.
 */
package com.cyneno.shortrent.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.im.ServiceManager;
import com.cyneno.models.JsonResult;
import com.cyneno.models.VersionInfo;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.DownloadManager;
import com.cyneno.utils.Globle;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SdCardUtils;
import com.cyneno.utils.SearchBGAsyncInterface;
import com.cyneno.utils.SearchTask;
import com.cyneno.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 更多功能
 */
public class TabMore extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SearchBGAsyncInterface {

    private TextView tv_more_username;

    private RelativeLayout btn_more_canceld_account;

    private RelativeLayout rl_more_back_opinion;

    private RelativeLayout rl_more_help;

    private CheckBox cb_more_statenotice;

    private CheckBox cb_more_room_off;

    private CheckBox cb_more_clearing_off;

    private CheckBox cb_more_reviews_off;

    /**
     * Host tab activity taken from getParent in onCreate; the cast fails unless this activity runs
     * inside MainTabActivity.
     */
    private MainTabActivity mparent;

    private String username;

    private RelativeLayout rl_more_update_version;

    // 用于比较软件的版本与服务器返回的是否一样
    private PackageManager pm;

    /**
     * Installed versionName, filled when a check succeeds and compared by String.equals with
     * newVersion, so any textual difference counts as an update.
     */
    private String currentVersion;

    private String newVersion;
    
    private JsonResult versionResult;
    
    /**
     * Set by checkVersion during the task's background step and read later by searchSuccessful,
     * downloadVersion and installApk; it stays null until a check succeeds.
     */
    private VersionInfo versionInfo;
    
    /**
     * Created only when the user confirms the upgrade; it is passed to DownloadManager.download
     * and dismissed in searchSuccessful or searchFail.
     */
    private ProgressDialog mPd;

    /**
     * Static, so the value is shared by every instance; in this class it is written only by the
     * timer task below.
     */
    private static Boolean isExit = false;

    private static Boolean hasTask = false;
    
    /**
     * True while the check task is the latest started and false once the download starts; onPause
     * reads it to decide whether to close the task's progress dialog.
     */
    private boolean isshowdialog;
    
    Timer tExit = new Timer();

    /**
     * When run, it resets isExit to false and sets hasTask to true; tExit is cancelled in
     * onDestroy.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            isExit = false;
            hasTask = true;
        }
    };

    private SearchTask checkVersion;

    private SearchTask downloadVersion;

    /**
     * Drops TabStates from the parent's started activities, then shows TabOrder in the tab body.
     */
    public void goBack() {
        mparent.removeStartedActivity(TabStates.class);
        mparent.updateBodyView(TabOrder.class, new Intent(this, TabOrder.class));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_more1);
        // Registering here lets popAllActivity during logout close this activity along with the
        // rest.
        ActivityManagerUtils.getScreenManager().pushActivity(this);
        mparent = (MainTabActivity) this.getParent();
        username = ShareData.getString(this, "username");
        // 统计tab使用的次数,并保存
        ShareData.setfunCount(TabMore.this, "moreCount", 0);
        // Logs the counter value that ShareData returns for the "moreCount" key.
        MyLog.i("tabmore", "更多模块访问了" + ShareData.getfunCount(TabMore.this, "moreCount", 1));
        // username must already be loaded because initXML puts it into the text view.
        initXML();
        // Only the update callbacks use pm, and they run after onCreate finishes.
        pm = this.getPackageManager();
        
    }

    private void initXML() {
        
        tv_more_username = (TextView) findViewById(R.id.tv_more_username);
        tv_more_username.setText(username);
        btn_more_canceld_account = (RelativeLayout) findViewById(R.id.btn_more_canceld_account);
        cb_more_statenotice = (CheckBox) findViewById(R.id.cb_more_statenotice);
        cb_more_clearing_off = (CheckBox) findViewById(R.id.cb_more_clearing_off);
        cb_more_reviews_off = (CheckBox) findViewById(R.id.cb_more_reviews_off);
        cb_more_room_off = (CheckBox) findViewById(R.id.cb_more_room_off);
        rl_more_help = (RelativeLayout) findViewById(R.id.rl_more_help);
        rl_more_back_opinion = (RelativeLayout) findViewById(R.id.rl_more_back_opinion);
        rl_more_update_version = (RelativeLayout) findViewById(R.id.rl_more_update_version);

        rl_more_back_opinion.setOnClickListener(this);
        rl_more_help.setOnClickListener(this);
        rl_more_update_version.setOnClickListener(this);
        btn_more_canceld_account.setOnClickListener(this);
        // States are restored before the listeners are attached below, so loading them does not
        // call onCheckedChanged and write the same values back.
        cb_more_statenotice.setChecked(ShareData.getBool(this, "statenotice"));
        cb_more_clearing_off.setChecked(ShareData.getBool(this, "clearing_off"));
        cb_more_reviews_off.setChecked(ShareData.getBool(this, "reviews_off"));
        cb_more_room_off.setChecked(ShareData.getBool(this, "room_off"));

        cb_more_clearing_off.setOnCheckedChangeListener(this);
        cb_more_reviews_off.setOnCheckedChangeListener(this);
        cb_more_room_off.setOnCheckedChangeListener(this);
        cb_more_statenotice.setOnCheckedChangeListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Records "more" as the active tab index in shared data.
        ShareData.setString(this, "activeindex", "more");
        MobclickAgent.onResume(this); // 统计时长
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_more_canceld_account:
                // Asks for confirmation; the negative button has no listener, so cancelling only
                // closes the dialog.
                new AlertDialog.Builder(this)
                        .setIcon(getResources().getDrawable(R.drawable.cancel_icon))
                        .setTitle(getResources().getString(R.string.cancele))
                        .setMessage(getResources().getString(R.string.cancel_prompt))
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Order matters: the login screen is started before popAllActivity
                                // closes the stacked activities, then the IM service is stopped
                                // and the stored username, password, user id and AUTOLOGIN flag
                                // are cleared.
                                ShareData.setBool(TabMore.this, "iscancel", true);
                                ShareData.setBool(TabMore.this, "isreplace", false);
                                Intent intent = new Intent(TabMore.this, LoginActivity.class);
                                startActivity(intent);
                                ActivityManagerUtils.getScreenManager().popAllActivity();
                                ServiceManager sm = new ServiceManager(TabMore.this);
                                sm.stopService();
                                ShareData.setString(TabMore.this, "username", "");
                                ShareData.setString(TabMore.this, "password", "");
                                ShareData.setInt(TabMore.this, "userid", 0);
                                ShareData.setBool(TabMore.this, "AUTOLOGIN", false);
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), null).show();

                break;

            case R.id.rl_more_help:
                Intent helpintent = new Intent(this, HelpActivity.class);

                // Help replaces the tab body through the parent, while feedback below starts a
                // separate activity.
                mparent.updateBodyView(HelpActivity.class, helpintent);

                break;

            case R.id.rl_more_back_opinion:
                Intent intentback = new Intent(this, FeedbackActivity.class);
                startActivity(intentback);
                break;
            case R.id.rl_more_update_version:
                // Without a connection, the user is offered a jump to the network settings instead
                // of a check.
                if (!Utils.isNetworkConnected(this)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("网络未连接上,确认去设置网络吗？");
                    builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent wirelessSettings = new Intent();
                            // Above API 10 (Gingerbread MR1) the standard wireless settings action
                            // is used; older systems target the settings component by name.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                wirelessSettings = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            } else {
                                // 3.0以前直接跳转无线网络设置界面
                                wirelessSettings = new Intent();
                                ComponentName com = new ComponentName("com.android.settings",
                                        "com.android.settings.WirelessSettings");
                                wirelessSettings.setComponent(com);
                                wirelessSettings.setAction("android.intent.action.VIEW");
                            }
                            startActivity(wirelessSettings);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    builder.show();
                } else {
                    // The check task is built with true, and isshowdialog is set so that onPause
                    // closes its progress dialog.
                    checkVersion = new SearchTask(TabMore.this, this, true);
                    isshowdialog = true;
                    checkVersion.execute();
                }



                break;

        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox writes its new state under its own ShareData key; ids not listed are
        // ignored.
        switch (buttonView.getId()) {

            case R.id.cb_more_statenotice:
                if (isChecked) {
                    ShareData.setBool(this, "statenotice", true);

                } else {
                    ShareData.setBool(this, "statenotice", false);
                }
                break;
            case R.id.cb_more_clearing_off:
                if (isChecked) {
                    ShareData.setBool(this, "clearing_off", true);

                } else {
                    ShareData.setBool(this, "clearing_off", false);
                }
                break;
            case R.id.cb_more_reviews_off:
                if (isChecked) {
                    ShareData.setBool(this, "reviews_off", true);

                } else {
                    ShareData.setBool(this, "reviews_off", false);
                }
                break;
            case R.id.cb_more_room_off:
                if (isChecked) {
                    ShareData.setBool(this, "room_off", true);

                } else {
                    ShareData.setBool(this, "room_off", false);
                }
                break;
        }
    }

    public void onPreExecute(SearchTask task) {

    }
    /**
     * Picks the work by task identity; checkVersion is compared first and is never null here for a
     * download, because the download task is only created after a check succeeded; unknown tasks
     * report true.
     */
    @Override
    public boolean searchBack(SearchTask task) {
        if (checkVersion.equals(task)) {
            return checkVersion(task);
        } else if(downloadVersion.equals(task)) {
            return downloadVersion(task);
        }
        return true;
    }

    private boolean downloadVersion(SearchTask task) {
        
        String path = versionInfo.getDownloadurl();
        boolean download;
        try {
            download = DownloadManager.download("http://"+path, mPd, TabMore.this);
        } catch (Exception e) {
            e.printStackTrace();    
            download = false;
        }
        return download;
    }

    private boolean checkVersion(SearchTask task) {
        try {
            // The same response string is parsed twice: first into a JsonResult for the success
            // flag, then into VersionInfo.
            String s = SeverManage.checkVersion();
            MyLog.i("version result string is :", s);
            /**
             * 利用第二层解析数据，对得到的GET数据做判断
             */
            JsonResult jsonresult = JsonResultResolve.getRequestResult(s);
            boolean isok = jsonresult.isSuccessful();
            if (isok) { //说明查服务端的版本成功了，
                versionInfo = JsonResultResolve.getNewVersion(s);
                MyLog.i("version result string is :", newVersion+"");
                return true;
            } else { //如果请求错误返回错误信息
                // The server's message is stored on the task so searchFail can show it; thrown
                // exceptions return false without setting one.
                task.setErrorMessage(jsonresult.getErrMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    
    }


    public void searchSuccessful(SearchTask task) {
        if (task.equals(checkVersion)) {
            
            
            // Example: installed "1.2" against server "1.3" shows the upgrade dialog, and "1.2"
            // against "1.2" only shows a toast; "1.2.0" against "1.2" also counts as different.
            currentVersion = getVersion();
            newVersion = versionInfo.getVersion();
            MyLog.i("currentveiron=", currentVersion);
            MyLog.i("newVersion=", newVersion);
            if (currentVersion.equals(newVersion)) {
                Globle.showToast(this, "当前版本为V" + getVersion() + "，已是最新版本！");
            } else {
                // 版本不一致说明要进行更新了
                showUpdateDialog();
            }
        } else if (task.equals(downloadVersion)) {
            // The isinstall flag is cleared before installation starts, and the progress dialog is
            // dismissed after the installer is launched.
            ShareData.setBool(this, "isinstall", false);
            installApk();
            mPd.dismiss();
        }
    }

    @Override
    public void searchFail(SearchTask task) {
        // Only the download owns mPd; a failed check shows just the toast with the task's error
        // message.
        if (task.equals(downloadVersion)) {
            mPd.dismiss();
        }
        Globle.showToast(this, task.getErrorMessage());
        MyLog.i("fail", "fail=================================");
    }

    /**
     * Returns an empty string if the package cannot be found, which then never equals a server
     * version.
     */
    private String getVersion() {

        String versionName = "";
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请升级");
        builder.setMessage("当前版本为V" + getVersion() + "，不是最新版本，是否下载最新版本！" + getResources().getString(R.string.version_update_prompt));
        // Back cannot dismiss this dialog, so the user must pick a button.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 开启下载任务

                mPd = new ProgressDialog(TabMore.this);// 创建一个进度条对话框
                mPd.setMessage("正在下载最新的apk");
                mPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mPd.show();
                // 开始下载
                downloadVersion = new SearchTask(TabMore.this, TabMore.this, false);
                isshowdialog = false;
                downloadVersion.execute();

            }
        });
        builder.setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // 安装下载的最新的程序
    private void installApk() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The file name comes from the download URL; the external path is used without an
        // existence check, whereas the internal copy is used only if it exists.
        String name = DownloadManager.getFileName(versionInfo.getDownloadurl());
        File file = null;
        if (SdCardUtils.ExistSDCard()) {
            file = new File(Environment.getExternalStorageDirectory() + "/cyneno/files", name);
        } else {
            File temp = new File(getFilesDir().getAbsolutePath(), name);
            if (temp.exists()) {
                file = temp;
            }

        }

        // A missing or unparsable file gives a null archive info in isSignedLikeThisApp, so it
        // fails here the same way as a foreign package.
        if (file == null || !isSignedLikeThisApp(this, file)) {
            Globle.showToast(this, "安装包校验失败，请重新下载");
            return;
        }

        String permission = "644";
        // Sets mode 644 on the file so the installer can read a copy kept in the private files
        // directory; a failure to run the command is only logged.
        String command = "chmod " + permission + " " + file.getAbsolutePath();
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // NEW_TASK is added along with the read grant, and the data is a file URI typed as an APK
        // package.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    // 校验下载的apk与当前程序包名及签名一致(DialogVersionActivity安装前也用它)
    static boolean isSignedLikeThisApp(Context context, File apk) {
        // Rejects archives that cannot be read, carry no signatures, or declare another package
        // name, before the installed signatures are loaded.
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same signatures in the same order and count; a single
            // differing certificate rejects the APK.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Closes the progress dialogs only while isshowdialog is true, so a running download keeps
        // its own progress dialog open.
        if (checkVersion != null) {
            if (isshowdialog) {
                checkVersion.closeProgressDialog();
            }
            
        }
        if (downloadVersion != null) {
            if (isshowdialog) {
                downloadVersion.closeProgressDialog();
            }
            
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is nulled after it is cancelled, so a second call to onDestroy skips it.
        if (tExit != null) {
            tExit.cancel();
            tExit = null;
        }
        super.onDestroy();
    }
}
