/*
 * Owns the app's single XMPP connection. connect queues connectNow on one background thread;
 * connectNow reads the saved userid and password, loads host and port from the im.properties
 * asset, connects, attaches the message and connection listeners, logs in, then broadcasts
 * Globle.ACTION_IM_LOGINOK within the package. The static current marks the live manager;
 * disconnect clears it, so queued or later connects do nothing, and release tears the connection
 * down. The static connection publishes the logged-in connection to other code, and both
 * connection fields change only while the XmppManager class lock is held.
 */
package com.cyneno.im;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyneno.shortrent.service.HeartService;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.Globle;
import com.cyneno.utils.InterLogUtils;
import com.cyneno.utils.MyLog;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/**
 * 管理与IM服务器的XMPP连接：连接、用保存的userid和密码登录、注册消息和连接监听，
 * 登录成功后发出action_im_loginok广播。由NotificationService运行，同一时间只有一个连接。
 */
public class XmppManager {

	private static final String LOGTAG = "XmppManager";

	/** 服务器地址和端口，随应用发布 */
	private static final String SETTINGS = "im.properties";

	/** 已登录的连接，没有时为null */
	private static volatile XMPPConnection connection;

	/** 正在运行的XmppManager(服务停止后为null) */
	private static volatile XmppManager current;

	/** 连接和断开都在这个线程里按顺序进行，不占用UI线程 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	static {
		// 用PLAIN登录
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
	}

	private final Context context;

	private final PacketListener packetListener;

	private final ConnectionListener connectionListener;

	/** 本对象建立的连接 */
	private XMPPConnection xmppConnection;

	public XmppManager(Context context) {
		this.context = context;
		packetListener = new NotificationPacketListener(this);
		connectionListener = new PersistentConnectionListener(this);
		// Creating a manager makes it current, so an older manager's pending connects return
		// early.
		current = this;
	}

	/**
	 * 已登录的连接，没有时为null。在非UI线程调用时，如果服务在运行而还没有连接，
	 * 就在调用的线程里建立连接(或等正在进行的连接完成)。
	 */
	public static XMPPConnection getConnection() {
		XmppManager manager = current;
		// Skipped on the main thread so the UI never waits on network work; elsewhere the call
		// blocks on the class lock while another connect is in progress.
		if (connection == null && manager != null
				&& Looper.myLooper() != Looper.getMainLooper()) {
			manager.connectNow();
		}
		return connection;
	}

	public Context getContext() {
		return context;
	}

	/** 在后台连接并登录；已经登录时什么也不做 */
	public void connect() {
		worker.execute(new Runnable() {
			public void run() {
				connectNow();
			}
		});
	}

	/** 停止：在后台断开连接，之后不再连接 */
	public void disconnect() {
		// Cleared at once, outside the lock, so a connect already waiting for the lock sees the
		// change and returns.
		if (current == this) {
			current = null;
		}
		worker.execute(new Runnable() {
			public void run() {
				synchronized (XmppManager.class) {
					release();
				}
			}
		});
	}

	private void connectNow() {
		synchronized (XmppManager.class) {
			// A stopped or replaced manager never connects.
			if (current != this) {
				return;
			}
			if (xmppConnection != null && xmppConnection.isConnected()
					&& xmppConnection.isAuthenticated()) {
				return;
			}
			int userid = ShareData.getInt(context, "userid");
			String password = ShareData.getString(context, "password");
			// A userid of 0, the default ShareData returns when nothing is saved, means no user is
			// logged in.
			if (userid == 0 || Globle.isNullString(password)) {
				MyLog.i(LOGTAG, "没有登录的用户，不连接");
				return;
			}
			// Drops any connection left from before, together with its HeartService, before
			// building a new one.
			release();
			XMPPConnection conn = null;
			try {
				Properties settings = new Properties();
				InputStream in = context.getAssets().open(SETTINGS);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
				ConnectionConfiguration config = new ConnectionConfiguration(
						settings.getProperty("host"),
						Integer.parseInt(settings.getProperty("port")),
						Globle.IM_DOMAIN.substring(1));
				config.setSecurityMode(SecurityMode.disabled);
				// 断线后由PersistentConnectionListener和心跳通知重启服务，Smack自己不重连
				config.setReconnectionAllowed(false);
				conn = new XMPPConnection(config);
				conn.connect();
				// The listeners are attached before login, so messages that arrive right after
				// authentication already have a listener.
				conn.addPacketListener(packetListener, new PacketTypeFilter(Message.class));
				conn.addConnectionListener(connectionListener);
				conn.login(String.valueOf(userid), password);
			} catch (Exception e) {
				MyLog.e(LOGTAG, "连接IM服务器失败", e);
				InterLogUtils.saveLog("cyneno", "connection", "连接IM服务器失败：" + e);
				if (conn != null) {
					conn.removeConnectionListener(connectionListener);
					conn.disconnect();
				}
				return;
			}
			xmppConnection = conn;
			connection = conn;
			MyLog.i(LOGTAG, "登录IM服务器成功：" + conn.getUser());
		}
		// The broadcast is sent outside the lock; if disconnect ran in the meantime, no login
		// broadcast goes out.
		if (current != this) {
			return;
		}
		context.sendBroadcast(new Intent(Globle.ACTION_IM_LOGINOK)
				.setPackage(context.getPackageName()));
	}

	/** 断开本对象的连接，并停止它的心跳(HeartService) */
	private void release() {
		if (xmppConnection == null) {
			return;
		}
		// HeartService goes with this connection, so it is stopped whenever the connection is
		// dropped.
		context.stopService(new Intent(context, HeartService.class));
		xmppConnection.removeConnectionListener(connectionListener);
		xmppConnection.removePacketListener(packetListener);
		if (xmppConnection.isConnected()) {
			xmppConnection.disconnect();
		}
		// Clears the shared field only if it still points at this manager's connection.
		if (connection == xmppConnection) {
			connection = null;
		}
		xmppConnection = null;
	}
}
