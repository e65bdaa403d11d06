/*
 * Shared constants for the app: user-facing prompt texts, IM broadcast action names and the
 * p_event values that ImJsonUtils compares packets against, plus a few helpers. showToast can be
 * called from any thread because it reposts itself to the main looper. isNullString checks input
 * fields for null or empty text. String2InputStream and inputStream2String convert between strings
 * and streams with the platform default charset.
 */
package com.cyneno.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ClassName Globle     
 * Description TODO 常用Toast和检测输入框内容是否为空的Util
 */
public class Globle {

  public static final String ERROR_USERNAME = "请输入4-20字符(汉字、字母、数字、下划线)的用户名";
	public static final String ERROR_PASSWORD = "请输入6-12字符的密码";
	public static final String NULL_USERNAME = "用户名不能为空";
	public static final String NULL_PASSWORD = "密码不能为空";
	public static final String PROGRASS_TITLE = "请稍后";
	/**
	 * Built once, when the class loads, from the external storage root plus a separator, so
	 * callers append a file name directly; it does not follow later storage changes.
	 */
	public static final String SDKPATH = Environment.getExternalStorageDirectory() + File.separator;
	public static final String PROGRASS_CONTANT = "正在读取数据中...";
	public static final String NONET = "未检测到网络连接，请稍后尝试";
	public static final String NULL_ORDER = "用户id、订单类型、状态锁有可能错误";
	public static final String NULL_DATE = "查询的日期可能有误！";             // 有可能用户时间获取不对
	public static final String BIZSUCCESS ="bizsuccess";                     //业务受理成功
	public static final String DOMAIN = "lodging.example";
	public static final String WEB_APP = "web_app@xmpp.lodging.example";
	public static final String IM_DOMAIN = "@xmpp.lodging.example";
	public static final int LOOKRECORDER = 50;   //我的浏览记录只保留50条
	public static final int ISPROMOTION = 1;     //1表示是修复性版本更新
	public static final int NOTPROMOTION = 2;    //2表示不是修复性版本更新
	public static final long CUSPHONE = 4000183100l;
	public static final int HEART_TIME = 60000; //聊天的心跳60秒
	public static final boolean TEST_MODE = false;  //测试版本开关
	public static final int LUORDER = 1;	 //日志对应1表示入住，2代表离店，3代表加5
	public static final int NOLUORDER = 2;	 //日志对应2代表离店
	public static final int STEP  = 10;		 //日志页面间隔
	public static final String MSGCOUNT = "msgCount";   //消息数量
	public static final String ORDERCOUNT = "orderCount";   //订单数量
	public static final String STATECOUNT = "stateCount";  //消息状态消息
	public static final String NOTICECOUNT ="noticeCount";  //消息通知消息
	public static final String MORECOUNT = "moreCount";   //更多数量
	public static final boolean IS_DEBUG = false;       //日志开关
	public static final String IM_SIGN_KEY = "IM_SIGN_KEY_PLACEHOLDER";//IM加密验证的密钥
	///broadcast类型
  public static final String ACTION_IM_LOGINSTATE = "action_im_loginstate";//登录状态改变
  public static final String ACTION_IM_CHAT = "action_im_chat";//chat消息
  public static final String ACTION_IM_USERSTATE = "action_im_userstate";//user消息
  public static final String ACTION_IM_LOGINOK = "action_im_loginok";//服务器返回验证通过的消息
  public static final String ACTION_IM_STATE = "action_im_state";//state消息
  public static final String ACTION_IM_ANNOUNCEMENT = "action_im_announcement";//收到系统通知消息
  public static final String ACTION_IM_REBOOTIM= "action_im_rebootim";//重新启动IM
  public static final String ACTION_IM_UPDATEMESSAGE= "action_im_updatemessage";//未能送达消息
  ///broadcast的event类型
  public static final String MOBILEONLINE = "mobileonline";////手机在线状态包
  public static final String HB = "hb" ;//心跳包
  public static final String WAIT = "wait";//等待分配客服
  public static final String USING = "using";//有客服
  public static final String TIMEOUT = "timeout";//超时分配客服  无客服接待时
  public static final String WAITCHECKIN = "waitcheckin";//等待办理入住
  public static final String REACH = "reach";//消息送达包
  /**
   * STATE, CHAT, NOTIFY and UPDATEMESSAGE are the only event values ImJsonUtils.parseImPacket
   * turns into model objects; packets with other events, such as HB or REACH, are dropped there.
   */
  public static final String STATE = "state";//状态包
  public static final String CHAT = "chat";//消息包
  public static final String NOTIFY="notify"; //订单短信或系统通知包(包含订单短信和系统通知，由protype进行区分)
  /**
   * ImJsonUtils reads this field from NOTIFY packets into NoticeInfo.
   */
  public static final String P_TYPE = "p_type";//订单短信和系统通知包时,用于区分包是订单短信还是公告消息
  public static final String ONLINE = "online";   //在线
  public static final String OFFLINE  = "offline";   //离线
  public static final String OFFLINEHB = "offlinehb";//离线包(内存不足被系统杀死)
  public static final String P_EVENT = "p_event";
  public static final String CONFIRM = "confirm"; //是否继续IM服务的对话框左边的ok按钮
  public static final String CANCEL = "cancel"; //是否继续IM服务的对话框右边的cancel按钮
  public static final String READ = "read"; //已读
  public static final String ANNOUNCEMENT  =  "announcement";     //系统通知包
  public static final String NOTICE = "notice";                   //订单消息包
  public static final String ORDER = "order";
  public static final String UPDATEMESSAGE = "updatemessage";     //未能送达消息包
  public static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
  /**
	 * @FunctionName showToast     
	 * @Description TODO 定义了一个提示框,显示时间为长时(Toast.LENGTH_LONG)        
	 * @param context
	 * @param text
	 */
	public static void showToast(final Context context, final String text) {
		// Toast needs a Looper thread, so a call from any other thread posts a Runnable that runs
		// showToast again on the main thread; there this check passes, so the repost happens at
		// most once.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// 连接监听等后台线程没有Looper，交给主线程显示
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					showToast(context, text);
				}
			});
			return;
		}
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * @FunctionName isNullString     
	 * @Description TODO 用在检测用户名密码框是否为空        
	 * @param str
	 * @return
	 */
	public static boolean isNullString(String str){
		// "".equals(str) is false for null, so null falls through to the second check without an
		// exception; text made only of spaces, such as two blanks, is not empty and returns false.
		if("".equals(str) || null == str){
			return true;
		} else{
			return false;
		}
	}
	// 字符串转InputStream  
    public static InputStream String2InputStream(String str) {
        // Encodes with the platform default charset, the same one inputStream2String decodes with,
        // so a round trip keeps the text; a null str throws NullPointerException.
        return new ByteArrayInputStream(str.getBytes());
    }
    
    //获取InputStream转string
    public static String inputStream2String(InputStream is) throws IOException {
        // The stream is read to its end and left open; closing it is up to the caller.
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        // readLine strips line breaks, so two lines a and b come back joined as ab; an empty
        // stream returns an empty string.
        while ((line = in.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }
	
}
