/*
 * Hosts five tab pages inside one screen and embeds whichever page is shown in the body area
 * through the group's LocalActivityManager. onCreate registers receivers for announcement, chat
 * and login-state broadcasts, starts the IM service when needed and opens the tab named by the
 * "p_type" extra. updateBodyView is the single path for switching pages: it updates the back list
 * mStartedActivityList, swaps the body view and highlights the tab button mapped to the class.
 * onMyGoBack walks that list back, or asks for a second press before finishing. The shared
 * "isonline" flag tracks whether this screen is in the foreground, and broadcasts show red-dot
 * prompts through promptHandler.
 */
package com.cyneno.shortrent.activities;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.cyneno.im.ServiceManager;
import com.cyneno.im.XmppManager;
import com.cyneno.models.NoticeInfo;
import com.cyneno.models.StateInfo;
import com.cyneno.shortrent.R;
import com.cyneno.shortrent.service.Music;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ActivityManagerUtils;
import com.cyneno.utils.Globle;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;
import com.cyneno.utils.SaveListUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.XMPPConnection;

/**
 * 主标签页
 */

public class MainTabActivity extends ActivityGroup implements android.view.View.OnClickListener {

	/** 普通的RadioButton */
	private RadioButton rb_order, rb_msg, rb_state, rb_notice, rb_more;

	/** 当前点亮的tab */
	private View mCurrentTabView;

	/**
	 * Set in init and cleared in onDestroy only while it still points to this instance, so
	 * destroying an older instance never clears a newer one.
	 */
	public static MainTabActivity intance;

	/** 标签页Activity映射 */
	private HashMap<Class, RadioButton> mTabActivityMap;

	/** Body中的Activity */
	private LinkedList<Class> mStartedActivityList;

	/** 已经启动过的Activity管理器 */
	private LocalActivityManager mActivityManager;
	/** 所有页面的父View */
	private RelativeLayout mRootLayout;
	/** 加载Loading */
	private View mLoadingView;
	/** 页面主体 */
	private LinearLayout mBodyView;

	/**
	 * Time of the last back press that showed the exit toast. Example: a toast at 10000 ms and a
	 * second press at 11500 ms give a gap of 1500, which is not over 2000, so the screen finishes.
	 */
	long firstTime = 0;

	private AnnouncementReceiver receiver;
	private BroadcastReceiver imloginReceiver;

	/** 判断是否退出 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;

	/**
	 * Cancelled and set to null in onDestroy.
	 */
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_main);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 设置新的View到栈顶
		ActivityManagerUtils.getScreenManager().pushActivity(this);
		/** ******************************************************************************************************** */

		/** 聊天信息广播接收器 */
		receiver = new AnnouncementReceiver();
		/** 账号退出广播接收器 */
		imloginReceiver = new LoginStateReceiver();
		/** 退出账号广播接收器 */
		IntentFilter loginfilter = new IntentFilter();
		// LoginStateReceiver handles only this action; it stops the IM service and closes every
		// tracked activity.
		loginfilter.addAction("action_im_loginstate");
		/** 注册账号退出接收器 */
		registerReceiver(imloginReceiver, loginfilter);
		/** 广播接收器 */
		IntentFilter filter = new IntentFilter();
		// Both actions go to AnnouncementReceiver, which branches on the action string.
		filter.addAction("action_im_announcement");
		filter.addAction("action_im_chat");
		/** 注册接受聊天信息 */
		registerReceiver(receiver, filter);
		/** 界面初始化 */
		init();
		/** ******************************************************************************************************** */

		/** 服务管理器 */
		serviceManager = new ServiceManager(this);
		/** 代表服务在状态栏中显示的图标 */
		serviceManager.setNotificationIcon(R.drawable.pig_logo);

		// When "iscancel" is set, the service always starts and the flag is cleared. Otherwise it
		// starts only if there is no connected XMPP connection, or the connection is up but not
		// authenticated. "isreplace" is reset to false before every start.
		if (ShareData.getBool(MainTabActivity.this, "iscancel")) {
			/** 把isreplace设为false */
			ShareData.setBool(MainTabActivity.this, "isreplace", false);
			/** 启动服务 */
			serviceManager.startService();
			/** 把这个状态设为false */
			ShareData.setBool(MainTabActivity.this, "iscancel", false);
		} else {
			if (XmppManager.getConnection() != null
					&& XmppManager.getConnection().isConnected()) {
				if (XmppManager.getConnection() != null
						&& XmppManager.getConnection().isConnected()) {
					if (!XmppManager.getConnection().isAuthenticated()) {
						/** 把isreplace设为false */
						ShareData.setBool(MainTabActivity.this, "isreplace",
								false);
						/** 启动服务 */
						serviceManager.startService();
					}
				}
			} else {
				/** 把isreplace设为false */
				ShareData.setBool(MainTabActivity.this, "isreplace", false);
				/** 启动服务 */
				serviceManager.startService();
			}

		}

		/** 获取IntentData */
		getIntentData();
		/** 把用户是否已经在线，设置true */
		ShareData.setBool(MainTabActivity.this, "isonline", true);
		// Logs the value read back, which confirms that the flag was stored.
		MyLog.i("ChatReceiver", ShareData.getBool(MainTabActivity.this, "isonline") + "");
		/** ******************************************************************************************************** */
		if ("order".equals(p_type)) {
			// p_type was read by getIntentData just above, so this choice must come after it.
			// "notice" and "announcement" both open TabNoti, and a missing extra (null) or any
			// other value falls through to TabOrder.
			updateBodyView(TabOrder.class, new Intent(this, TabOrder.class));
		} else if ("notice".equals(p_type)) {
			updateBodyView(TabNoti.class, new Intent(this, TabNoti.class));
		} else if ("announcement".equals(p_type)) {
			updateBodyView(TabNoti.class, new Intent(this, TabNoti.class));
		} else if ("chat".equals(p_type)) {
			updateBodyView(TabMessage.class, new Intent(this, TabMessage.class));
		} else {
			updateBodyView(TabOrder.class, new Intent(this, TabOrder.class));
		}
	}

	/**
	 * The flag is set again on every return to the foreground, undoing the false written by
	 * onPause.
	 */
	@Override
	protected void onResume() {

		/** 把用户当前状态设为在线 */
		ShareData.setBool(MainTabActivity.this, "isonline", true);
		super.onResume();
	}

	private String p_type;

	/** 获取IntentData */
	private void getIntentData() {
		// getStringExtra returns null when the extra is absent, which sends onCreate to the
		// TabOrder default.
		p_type = getIntent().getStringExtra("p_type");

	}

	/**
	 * 更新Body
	 */

	@SuppressWarnings("deprecation")
	public void updateBodyView(Class activityCalss, Intent intent) {
		// TabOrder empties the back list, so a back press there goes straight to the exit prompt.
		// Any other class is moved to the end, so the list holds no duplicates and its last entry
		// is the page on screen. Example: [TabStates, OrderDetailActivity] opening TabStates
		// becomes [OrderDetailActivity, TabStates].
		if (activityCalss == TabOrder.class) {
			/** 点标签，清3层缓存Activity */
			mStartedActivityList.clear();
		} else {
			/** 2层缓存，直接删除上次激活的页面 */
			mStartedActivityList.remove(activityCalss);
			mStartedActivityList.add(activityCalss);
		}

		// The class name serves as the activity id, so each class has at most one live embedded
		// activity. destroyActivityById must be given the same name to remove it.
		Window window = mActivityManager.startActivity(activityCalss.getName(), intent);

		// The previous page's view is removed first so that only one page is attached to the body.
		mBodyView.removeAllViews();
		/** xml都是放在View里面的，这时把window装入到View里 */
		mBodyView.addView(window.getDecorView());

		MyLog.i(getClass().getSimpleName(), "启动 的类名：" + activityCalss);
		// Classes without a tab button, such as detail pages, get null here, and updateTabView
		// then only clears the old highlight.
		RadioButton tabButton = mTabActivityMap.get(activityCalss);
		MyLog.i(getClass().getSimpleName(), "启动 的类名对应的VIEW：" + tabButton);

		/** 完成标签页点亮 */
		updateTabView(tabButton);

	}

	/**
	 * Clears the previous tab's background, checks and highlights the new button, and remembers
	 * it. Passing null leaves no tab highlighted, and onClick compares against mCurrentTabView to
	 * ignore repeat clicks.
	 */
	private void updateTabView(View tabView) {

		if (mCurrentTabView != null) {
			mCurrentTabView.setBackgroundColor(Color.TRANSPARENT);
		}

		if (tabView!=null) {
			((RadioButton)tabView).setChecked(true);
			tabView.setBackgroundResource(R.drawable.frame_button_nopressbg);
		}

		mCurrentTabView = tabView;

	}

	/**
	 * Creates the back list, the manager and the tab map that updateBodyView relies on, so it must
	 * run before the first page is opened in onCreate.
	 */
	private void init() {

		mStartedActivityList = new LinkedList<Class>();

		mRootLayout = (RelativeLayout) findViewById(R.id.rl_root);

		// 主体
		mBodyView = (LinearLayout) findViewById(R.id.ll_body);

		// tab条
		rb_order = (RadioButton) findViewById(R.id.rb_order);
		rb_state = (RadioButton) findViewById(R.id.rb_state);
		rb_msg = (RadioButton) findViewById(R.id.rb_msg);
		rb_notice = (RadioButton) findViewById(R.id.rb_notice);
		rb_more = (RadioButton) findViewById(R.id.rb_more);

		// Red-dot prompts: promptHandler shows them and the matching tab click hides them.
		iv_prompt_order = (ImageView) findViewById(R.id.prompt_order);
		iv_prompt_state = (ImageView) findViewById(R.id.prompt_state);
		iv_prompt_msg = (ImageView) findViewById(R.id.prompt_msg);
		iv_prompt_notice = (ImageView) findViewById(R.id.prompt_notice);

		rb_order.setOnClickListener(this);
		rb_state.setOnClickListener(this);
		rb_msg.setOnClickListener(this);
		rb_notice.setOnClickListener(this);
		rb_more.setOnClickListener(this);

		// The group's manager owns the embedded tab activities, and destroyActivityById edits its
		// internal records.
		mActivityManager = getLocalActivityManager();
		intance = this;
		// Only these five classes have tab buttons, so only they light up a tab in updateBodyView.
		mTabActivityMap = new HashMap<Class, RadioButton>();

		// 标签页中的每个Activity
		mTabActivityMap.put(TabOrder.class, rb_order);
		mTabActivityMap.put(TabStates.class, rb_state);
		mTabActivityMap.put(TabMessage.class, rb_msg);
		mTabActivityMap.put(TabNoti.class, rb_notice);
		mTabActivityMap.put(TabMore.class, rb_more);
	}

	/** 底部标签点击 */
	public void onClick(View v) {
		// Detail and calendar pages are dropped from the back list and destroyed before any tab
		// handling, even when the current tab is clicked again, so that reopening them builds them
		// fresh.
		removeStartedActivity(OrderDetailActivity.class);
		removeStartedActivity(BaseCalendar.class);
		/** 判断底部标签栏 是否有点击 */
		if (mCurrentTabView != v) {
			if (v == rb_order) {
				MobclickAgent.onEvent(MainTabActivity.this, "ordermanager");
				// The tab's prompt dot is hidden once the user opens that tab.
				iv_prompt_order.setVisibility(View.INVISIBLE);
				updateBodyView(TabOrder.class, new Intent(this, TabOrder.class));
			} else if (v == rb_state) {
				MobclickAgent.onEvent(MainTabActivity.this, "statesmanager");
				updateBodyView(TabStates.class, new Intent(this, TabStates.class));
			} else if (v == rb_msg) {
				MobclickAgent.onEvent(MainTabActivity.this, "msgmanager");
				iv_prompt_msg.setVisibility(View.INVISIBLE);
				updateBodyView(TabMessage.class, new Intent(this, TabMessage.class));
			} else if (v == rb_notice) {
				MobclickAgent.onEvent(MainTabActivity.this, "noticemanager");
				iv_prompt_notice.setVisibility(View.INVISIBLE);
				updateBodyView(TabNoti.class, new Intent(this, TabNoti.class));
			} else if (v == rb_more) {
				MobclickAgent.onEvent(MainTabActivity.this, "moremanager");
				updateBodyView(TabMore.class, new Intent(this, TabMore.class));
			}
		} else {
			// Clicking the highlighted tab does not reload its page.
			return;
		}
	}

	/**
	 * Runs at the start of every back press. Setting the field to null makes a second call do
	 * nothing.
	 */
	protected void removeLoadingProgress() {
		if (mLoadingView != null) {
			mRootLayout.removeView(mLoadingView);
			mLoadingView = null;
		}
	}

	/**
	 * Paired with onResume: the flag is false whenever this screen is not in the foreground.
	 */
	protected void onPause() {
		ShareData.setBool(MainTabActivity.this, "isonline", false);
		MyLog.i("ChatReceiver", ShareData.getBool(MainTabActivity.this, "isonline") + "onPause()");
		super.onPause();

	}

	@Override
	protected void onStop() {
		MyLog.i("ChatReceiver", ShareData.getBool(MainTabActivity.this, "isonline") + "onStop()");
		super.onStop();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		ShareData.setBool(MainTabActivity.this, "isonline", false);
		MyLog.i("ChatReceiver", ShareData.getBool(MainTabActivity.this, "isonline") + "onDestroy()");
		// The timer is set to null after cancelling so the check stays valid if this runs again.
		if (null != tExit) {
			tExit.cancel(); // 取消定时器

			tExit = null;

		}
		/** 注销广播 */
		unregisterReceiver(receiver);
		unregisterReceiver(imloginReceiver);
		// Receivers registered in onCreate are unregistered above before the static reference is
		// released.
		if (intance == this) {
			intance = null;
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is acted on only at ACTION_UP. The return below still consumes the DOWN event as
		// well, so back presses never reach the embedded page. Home only marks the user as
		// offline.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			onMyGoBack();

		} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			MyLog.i("maintabactivity", "home");
			ShareData.setBool(this, "isonline", false);
		}

		// 返回键由onMyGoBack处理，其余按键(音量、键盘输入)照常分发给当前页面
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}

	/** 弹出窗 */
	protected Dialog onCreateDialog(int id) {
		// Id 1 is the exit confirmation, where the positive button finishes the screen. Other ids
		// are passed to the superclass.
		if (id == 1) {
			return new android.app.AlertDialog.Builder(this).setTitle("退出程序").setMessage("确定要退出此应用吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainTabActivity.this.finish();
						}
					}).setNegativeButton("取消", null).show();

		}
		return super.onCreateDialog(id);
	}

	/**
	 * With an empty back list, or with a tab page last in the list, a second press within 2000 ms
	 * finishes the screen. Otherwise the top page is popped and the previous one shown. Example:
	 * [TabStates, OrderDetailActivity] loses OrderDetailActivity, leaving size 1, and TabStates is
	 * shown again.
	 */
	public void onMyGoBack() {

		removeLoadingProgress();

		// The size is read before any removal and decremented by hand after the pop below.
		int size = mStartedActivityList.size();
		long secondTime = System.currentTimeMillis();
		if (size == 0) {
			// The first press, or a press more than 2000 ms after the last toast, only shows the
			// toast and restarts the window.
			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;

			} else {

				finish();
			}
		} else if (mStartedActivityList.getLast().getName().equals(TabStates.class.getName())) {
			MyLog.e("TAG", "onMyGoBack() " + mActivityManager.getCurrentActivity().toString());
			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;

			} else {

				finish();
			}

		} else if (mStartedActivityList.getLast().getName().equals(TabMessage.class.getName())) {

			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;

			} else {

				finish();
			}

		} else if (mStartedActivityList.getLast().getName().equals(TabNoti.class.getName())) {

			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;

			} else {

				finish();
			}

		} else if (mStartedActivityList.getLast().getName().equals(TabMore.class.getName())) {

			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;

			} else {

				finish();
			}

		} else {

			// Pops the top page and destroys its embedded activity.
			removeStartedActivity(mStartedActivityList.getLast());

			size--;

			// Nothing is left after the pop, so the default order tab is shown, and that also
			// clears the list.
			if (size == 0) {
				updateBodyView(TabOrder.class, new Intent(this, TabOrder.class));
			} else {
				// The new last entry stays last because updateBodyView moves it to the end. Its
				// existing embedded activity is reused if it is still alive.
				updateBodyView(mStartedActivityList.getLast(), new Intent(this, mStartedActivityList.getLast()));
			}
		}
	}

	Map<String, Object> map;

	/** 通过反射把Activity从LocalActivityManager的内部记录中彻底移除 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	boolean destroyActivityById(String id) {
		// Destroys the embedded activity, then uses reflection to remove its id from the manager's
		// private mActivities map and mActivityArray list, so a later startActivity with that id
		// creates a new activity. It returns true whenever a manager exists, even if the
		// reflection throws, and returns false only when there is no manager.
		LocalActivityManager m = mActivityManager;
		if (m != null) {
			m.destroyActivity(id, false);

			try {
				Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
				if (mActivitiesField != null) {
					mActivitiesField.setAccessible(true);
					Map<String, Object> activities = (Map<String, Object>) mActivitiesField.get(m);
					if (activities != null) {
						activities.remove(id);
					}

					Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
					if (mActivityArrayField != null) {
						mActivityArrayField.setAccessible(true);
						ArrayList list = (ArrayList) mActivityArrayField.get(m);
						if (list != null) {
							for (Object record : list) {
								Field idField = record.getClass().getDeclaredField("id");
								if (idField != null) {
									idField.setAccessible(true);
									String recordId = (String) idField.get(record);
									if (id.equals(recordId)) {
										// Returning right after the removal ends the for-each
										// loop, so the list is not iterated again after being
										// changed.
										list.remove(record);
										return true;
									}
								}
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		}
		return false;
	}

	/**
	 * A class that is not in the list or was never started leaves the list unchanged, and the id
	 * is still passed to destroyActivityById.
	 */
	public void removeStartedActivity(Class activityClass) {
		mStartedActivityList.remove(activityClass);
		destroyActivityById(activityClass.getName());
	}

	private ServiceManager serviceManager;
	private ImageView iv_prompt_order, iv_prompt_state, iv_prompt_msg, iv_prompt_notice;
	private XMPPConnection conn;
	int is;
	/**
	 * Compares the stored "activeindex" with the incoming type and posts codes 0 to 3 to
	 * promptHandler to show a prompt dot when the user is on another page. It also starts the
	 * Music service with "nm" 2 for announcements and chats off the message page, and 1 for chats
	 * on it.
	 */
	private class AnnouncementReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			/** 获取当前所在页 */
			String activeIndex = ShareData.getString(MainTabActivity.this, "activeindex");

			String action = intent.getAction();

			if ("action_im_announcement".equals(action)) {
				// The "notify" extra carries the NoticeInfo whose p_type chooses which dot to
				// show.
				NoticeInfo noticeInfo = (NoticeInfo) intent.getSerializableExtra("notify");
				String type = noticeInfo.getP_type();
				if ("order".equals(type)) {
					/** 不在预订页时显示订单提示 */
					if (!"order".equals(activeIndex)) {
						promptHandler.sendEmptyMessage(0);
					}
				} else if ("notice".equals(type)) {
					/** 不在消息通知页时显示通知提示 */
					if (!"notice".equals(activeIndex)) {
						promptHandler.sendEmptyMessage(1);
					}
				} else if ("announcement".equals(type)) {
					/** 不在消息通知页时显示通知提示 */
					if (!"notice".equals(activeIndex)) {
						promptHandler.sendEmptyMessage(2);
					}
				}
				// The sound plays for every announcement, whatever its type and whichever page is
				// active.
				startService(new Intent(MainTabActivity.this, Music.class).putExtra("nm", 2));
			} else if ("action_im_chat".equals(action)) {
				if (!"msg".equals(activeIndex)) {
					promptHandler.sendEmptyMessage(3);
					/** 如果不是正在聊天，则收进未读消息 */
					startService(new Intent(MainTabActivity.this, Music.class).putExtra("nm", 2));

				} else {
					/** 播放新消息提示 */
					startService(new Intent(MainTabActivity.this, Music.class).putExtra("nm", 1));
				}
			}

		}
	}

	/**
	 * Returns without sending when there is no connected XMPP connection. Otherwise it builds a
	 * "mobileonline" StateInfo from the stored "userid", serialises it through SaveListUtils as
	 * the message body, logs it, and sends it to Globle.WEB_APP.
	 */
	private void sendStateInfo(final Context context, final int i) {
		final XMPPConnection conn = XmppManager.getConnection();
		if (conn != null && conn.isConnected()) {

			StateInfo info = new StateInfo();

			/** 用户的JID */
			info.setFrom(String.valueOf(ShareData.getInt(context, "userid")) + Globle.IM_DOMAIN);
			/** 内容：上线 */
			info.setContents("mobileonline");
			info.setP_from(String.valueOf(ShareData.getInt(context, "userid")));
			info.setP_time(String.valueOf(System.currentTimeMillis()));
			info.setP_event("state");
			info.setP_subject("/state");

			final org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
					Globle.WEB_APP);

			try {

				MyLog.i("stateInfo", SaveListUtils.jsontoarr(SaveListUtils.objTojson(info)));
				msg.setBody(SaveListUtils.jsontoarr(SaveListUtils.objTojson(info)));

				InterLogUtils.saveLog("cyneno", "imout", String.valueOf(msg.getBody()) + "\r\n\r\n\r\n\r\n\r\n");
				// The packet is sent on a new thread because Android forbids network I/O on the
				// main thread.
				Thread thread = new Thread() {
					public void run() {
						conn.sendPacket(msg);
					}
				};
				thread.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Handles a login from elsewhere: it stops the IM service, shows a toast, pops every activity
	 * tracked by ActivityManagerUtils and finishes this screen.
	 */
	private class LoginStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_im_loginstate")) {
				// 注销状态
				ServiceManager manager = new ServiceManager(MainTabActivity.this);
				manager.stopService();
				// 显示退出账户提示
				Globle.showToast(MainTabActivity.this, " 当前账户已在其它地点登陆 ");

				ActivityManagerUtils.getScreenManager().popAllActivity();
				finish();
			}
		}
	}

	/**
	 * Created during field initialisation on the main thread, so the prompt views are changed on
	 * the UI thread even though receivers post to it. Codes 1 and 2 both show the notice dot.
	 */
	private Handler promptHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				iv_prompt_order.setVisibility(View.VISIBLE);
				break;
			case 1:
				iv_prompt_notice.setVisibility(View.VISIBLE);
				break;
			case 2:
				iv_prompt_notice.setVisibility(View.VISIBLE);
				break;
			case 3:
				iv_prompt_msg.setVisibility(View.VISIBLE);
				break;
			}
		}

	};

}
