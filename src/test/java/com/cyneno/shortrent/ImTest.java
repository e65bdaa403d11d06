/*
 * Robolectric tests of the app's IM, run under Host against a real XMPP server and HTTP /stub
 * endpoints that report and change server state. Each test starts from reset data and a saved
 * login and opens the main tabs through tabs(). It drives the app with clicks, broadcasts, alarms
 * and messages from a second XMPP client, then checks views, notifications, broadcasts, toasts,
 * shared data and server answers. Teardown disconnects every client before closing the host.
 */
package com.cyneno.shortrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyneno.im.NotificationDetailsActivity;
import com.cyneno.im.NotificationService;
import com.cyneno.im.XmppManager;
import com.cyneno.models.NoticeInfo;
import com.cyneno.models.TalkRecorder;
import com.cyneno.shortrent.activities.DialogVersionActivity;
import com.cyneno.shortrent.activities.LoginActivity;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.activities.MsgDetailActivity;
import com.cyneno.shortrent.activities.TabNoti;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.Music;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.Globle;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * IM against Prosody and the stand-in's web_app: the service the tabs start, its state and
 * heartbeats, log out and login elsewhere, the receivers that start it, chat in a talk and notices.
 * The tenant is a plain XMPP client logged in as 2001.
 */
@RunWith(RobolectricTestRunner.class)
public class ImTest {
	private final Host host = new Host();
	private final Application app = Host.app();
	private final List<XMPPConnection> clients = new ArrayList<>();
	/**
	 * JSON objects taken from the client's messages so far; they are kept so a later received call
	 * still finds an earlier text.
	 */
	private final List<JSONObject> inbox = new ArrayList<>();
	/**
	 * Belongs to the most recently created client; received reads only from it.
	 */
	private PacketCollector collector;

	@Before
	public void login() throws Exception {
		// Server data is reset before the login is written, so each test sees the same talks and
		// user state.
		Host.resetServer();
		Host.saveLogin();
	}

	@After
	public void close() {
		for (XMPPConnection c : clients)
			c.disconnect();
		host.close();
	}

	@Test
	public void tabsStartImWhichSendsStateAndHeartbeatsUntilLogOut() throws Exception {
		MainTabActivity main = tabs();
		// The server's user state for 1001 must report "online", which shows the IM login reached
		// the server.
		host.waitFor("1001 online on the server", 10000, () -> String.valueOf(SeverManage.searchUserState("1001")).contains("\"online\""));
		host.waitFor("HeartService's beat", 10000, () -> heartbeats() > 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The repeating alarm that drives heartbeats fires every Globle.HEART_TIME.
		assertEquals(Globle.HEART_TIME, alarm.getIntervalMs());
		int beats = heartbeats();
		// Firing the alarm by hand must make the server count at least one more beat.
		alarms.fireAlarm(alarm);
		host.waitFor("the alarm's beat", 10000, () -> heartbeats() > beats);

		main.findViewById(R.id.rb_more).performClick();
		tab(main).findViewById(R.id.btn_more_canceld_account).performClick();
		// After the log-out dialog is confirmed, the service, the connection and every alarm must
		// be gone and the login screen must be in front.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("IM stopped", 10000, () -> host.service(NotificationService.class) == null && XmppManager.getConnection() == null);
		assertTrue(host.current() instanceof LoginActivity);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aLoginElsewhereStopsImAndClosesTheApp() throws Exception {
		MainTabActivity main = tabs();
		// the same account and resource: the server ends the app's session with a conflict
		client("1001");
		// Allows up to 15 seconds for the server's conflict to reach the app and for the app to
		// finish every screen.
		host.waitFor("the app closed", 15000, () -> main.isDestroyed() && host.current() == null);
		assertNull(host.service(NotificationService.class));
		assertEquals(" 当前账户已在其它地点登陆 ", ShadowToast.getTextOfLatestToast());
		// This flag also keeps boot and network events from starting IM, as the receivers test
		// shows.
		assertTrue(ShareData.getBool(app, "isreplace"));
	}

	@Test
	public void bootNetworkAndRebootReceiversStartStopAndRestartIm() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED), net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		Intent reboot = new Intent(Globle.ACTION_IM_REBOOTIM);
		// Trace: boot starts IM; with isreplace set, boot and a network change do nothing; losing
		// the network stops IM and clears the flag; its return starts IM; the reboot action stops
		// and starts it; iscancel set, or a userid of 0, leaves IM alone.
		assertEquals("start", im(boot));
		ShareData.setBool(app, "isreplace", true);
		assertEquals("", im(boot));
		assertEquals("", im(net));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// No active network is the no-connection case; the saved info is put back two steps later.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("stop", im(net));
		assertFalse(ShareData.getBool(app, "isreplace"));
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertEquals("start", im(net));
		assertEquals("stop start", im(reboot));
		ShareData.setBool(app, "iscancel", true);
		assertEquals("", im(reboot));
		ShareData.setInt(app, "userid", 0);
		assertEquals("", im(boot));
	}

	@Test
	public void inATalkSendReachesTheTenantAndHisReplyShowsLiveAndIsRead() throws Exception {
		MainTabActivity main = tabs();
		XMPPConnection tenant = client("2001");
		main.findViewById(R.id.rb_msg).performClick();
		ListView talks = tab(main).findViewById(R.id.lv_msg_list);
		// Waits until the talk list has a row for talk 5001 before clicking it.
		host.waitFor("the talks", 10000, () -> position(talks, 5001) >= 0);
		talks.performItemClick(null, position(talks, 5001), 0);
		// The talk screen must show a line from the talk's history, proving its history loaded
		// from the server.
		host.waitFor("talk 5001 with its history", 10000,
				() -> host.current() instanceof MsgDetailActivity && shown(host.current(), "好的，我已经下单了，麻烦确认一下。"));
		Activity talk = host.current();

		EditText input = talk.findViewById(R.id.et_msg_content);
		input.setText("周六下午三点后可以入住");
		talk.findViewById(R.id.btn_msg_send).performClick();
		host.waitFor("the text at the tenant, the input cleared", 10000,
				() -> received("周六下午三点后可以入住") != null && input.getText().length() == 0);
		JSONObject got = received("周六下午三点后可以入住");
		assertEquals("1001", got.getString("p_from"));
		assertEquals("5001", got.getString("p_msgid"));
		assertEquals("3001", got.getString("objid"));
		assertTrue(shown(talk, "周六下午三点后可以入住"));
		// The server's talk list must also record the sent text as the talk's last message.
		assertEquals("周六下午三点后可以入住", talk5001().getLastimmsg());

		say(tenant, "好的，三点见");
		host.waitFor("the reply in the open talk", 10000, () -> shown(talk, "好的，三点见"));
		// The reply is read while the talk is open, so the server's unread count must drop to "0".
		host.waitFor("the reply stored and read", 10000,
				() -> "好的，三点见".equals(talk5001().getLastimmsg()) && "0".equals(talk5001().getUnreadmsgcnt()));

		// two lines in one packet come to the app in one batch: both show
		say(tenant, "我带一个小孩", "需要加床吗？");
		host.waitFor("both lines in the open talk", 10000, () -> shown(talk, "我带一个小孩") && shown(talk, "需要加床吗？"));
		// the chat went out to this app alone
		List<Intent> chats = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("action_im_chat".equals(i.getAction()))
				chats.add(i);
		// One chat broadcast per line: one for the first reply and two for the batch, three in
		// all.
		assertEquals(3, chats.size());
		for (Intent i : chats)
			assertEquals(app.getPackageName(), i.getPackage());
	}

	@Test
	public void aReplyWhileTheAppIsInTheBackgroundIsNotifiedWithSoundAndLightsTheMessagesDot() throws Exception {
		MainTabActivity main = tabs();
		XMPPConnection tenant = client("2001");
		// Pausing the tabs puts the app in the background without stopping IM.
		host.controller(main).pause();
		say(tenant, "请问可以提前入住吗？");
		host.waitFor("the notification and the sound", 10000, () -> notification("请问可以提前入住吗？") != null
				&& host.started.stream().anyMatch(i -> i.getComponent() != null
						&& Music.class.getName().equals(i.getComponent().getClassName()) && i.getIntExtra("nm", 0) == 2));
		// The dot on the messages tab must show for the unread reply.
		assertEquals(View.VISIBLE, main.findViewById(R.id.prompt_msg).getVisibility());
		// delivered, not read: the talk counts it
		assertEquals("请问可以提前入住吗？", talk5001().getLastimmsg());
		assertEquals("2", talk5001().getUnreadmsgcnt());
	}

	@Test
	public void aNotifyIsPostedAnsweredWithReachAndItsTapOpensTheTabOfItsType() throws Exception {
		MainTabActivity main = tabs();
		// The server sends a notice to 1001 and answers with its msgid, which is used below to
		// poll the notice's receipt state.
		JSONObject sent = stub("notify?userid=1001&p_type=notice&content=" + URLEncoder.encode("今晚零点系统维护", "UTF-8"));
		String query = "notify?msgid=" + sent.getString("msgid");
		host.waitFor("the notification", 10000, () -> notification("今晚零点系统维护") != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.prompt_notice).getVisibility());
		// The app must acknowledge delivery, so the notice's state on the server becomes "reach".
		host.waitFor("the reach receipt", 10000, () -> "reach".equals(stub(query).optString("state")));

		// back twice closes the tabs; IM stays, and the tap opens them on the notices tab
		for (int i = 0; i < 2; i++)
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// One round lets the host destroy the finishing tabs.
		host.pump();
		assertTrue(main.isDestroyed());
		// Sending the notification's content intent acts as the user's tap; the host picks up the
		// activity it starts on a later round.
		notification("今晚零点系统维护").contentIntent.send();
		host.waitFor("the tabs again", 10000, () -> host.current() instanceof MainTabActivity);
		MainTabActivity tapped = (MainTabActivity) host.current();
		assertTrue(((RadioButton) tapped.findViewById(R.id.rb_notice)).isChecked());
		assertTrue(tab(tapped) instanceof TabNoti);
		assertNotNull(host.service(NotificationService.class));

		NoticeInfo notice = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (Globle.ACTION_IM_ANNOUNCEMENT.equals(i.getAction()))
				notice = (NoticeInfo) i.getSerializableExtra("notify");
		Activity details = host.start(new Intent(app, NotificationDetailsActivity.class).putExtra("announcement", notice));
		assertTrue(texts(details.getWindow().getDecorView()).containsAll(List.of("系统通知", "今晚零点系统维护")));
		// Opening the details must move the notice's state on the server to "read".
		host.waitFor("the read receipt", 10000, () -> "read".equals(stub(query).optString("state")));
	}

	// ---- helpers ----

	/** the main tabs from the launcher, with a saved login, once IM has logged in */
	private MainTabActivity tabs() {
		host.launch();
		// All three must hold: the tabs are showing, the IM connection is authenticated, and the
		// update offer has been started at least once.
		host.waitFor("the main tabs, IM login and the update offer", 20000, () -> main() != null
				&& XmppManager.getConnection() != null && XmppManager.getConnection().isAuthenticated()
				&& host.started.stream().anyMatch(i -> i.getComponent().getClassName().equals(DialogVersionActivity.class.getName())));
		// The offer may already be gone, so the dialog is answered only when it is in front.
		if (host.current() instanceof DialogVersionActivity) {
			// the user declines the update that shows over the tabs
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			host.waitFor("the tabs in front", 5000, () -> host.current() == main());
		}
		// Tabs returned by this helper always come with a running NotificationService.
		assertNotNull(host.service(NotificationService.class));
		return main();
	}

	private MainTabActivity main() {
		return ScreensTest.showing(host, MainTabActivity.class);
	}

	/** the tab's screen in the body of the main tabs (its window is a view namespace of its own) */
	private static Activity tab(MainTabActivity main) {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** what a broadcast asked of the IM service: "stop", "start", both or "" */
	private String im(Intent broadcast) {
		ShadowApplication sa = shadowOf(app);
		// Sending and idling runs the receivers; their service requests are then drained here, so
		// the host never creates or destroys the service for them.
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		String did = "";
		for (Intent i; (i = sa.getNextStoppedService()) != null;)
			did += i.getComponent().getClassName().equals(NotificationService.class.getName()) ? "stop " : "?";
		for (Intent i; (i = sa.getNextStartedService()) != null;)
			did += i.getComponent().getClassName().equals(NotificationService.class.getName()) ? "start" : "?";
		return did.trim();
	}

	/** a plain XMPP client logged in as userid (resource "Smack", as the app); messages go to inbox */
	private XMPPConnection client(String userid) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("xmpp.lodging.example", 5222, "xmpp.lodging.example");
		// No TLS and no automatic reconnect, so a session the server ends stays ended.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPConnection c = new XMPPConnection(config);
		clients.add(c);
		c.connect();
		// The collector exists before login, so no message sent right after login is missed.
		collector = c.createPacketCollector(new PacketTypeFilter(Message.class));
		c.login(userid, "123456");
		return c;
	}

	/** the packet object in inbox whose contents is text */
	private JSONObject received(String text) {
		for (Packet p; (p = collector.pollResult()) != null;) {
			String body = ((Message) p).getBody();
			// Each body must be a JSON array; anything else fails the test through json.
			JSONArray a = json(() -> new JSONArray(body));
			for (int i = 0; i < a.length(); i++)
				inbox.add(a.optJSONObject(i));
		}
		for (JSONObject o : inbox)
			if (text.equals(o.optString("contents")))
				return o;
		return null;
	}

	/** the tenant 2001 writes in talk 5001 (listing 3001) through web_app, the texts in one packet */
	private static void say(XMPPConnection tenant, String... texts) throws Exception {
		// The message is addressed to Globle.WEB_APP, not to the app's account.
		Message m = new Message(Globle.WEB_APP);
		JSONArray packet = new JSONArray();
		for (String text : texts)
			packet.put(new JSONObject().put("p_event", "chat").put("p_subject", "/chat").put("p_from", "2001")
					.put("p_to", "1001").put("contents", text).put("objid", "3001").put("landlordid", "1001").put("p_msgid", "5001")
					.put("p_time", String.valueOf(System.currentTimeMillis())));
		m.setBody(packet.toString());
		tenant.sendPacket(m);
	}

	private static int position(ListView list, int imtalkid) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.isEnabled(i) && a.getItem(i) instanceof TalkRecorder && ((TalkRecorder) a.getItem(i)).getImtalkid() == imtalkid)
				return i;
		return -1;
	}

	/** whether a message row of the open talk shows text */
	private static boolean shown(Activity talk, String text) {
		ListView lv = talk.findViewById(R.id.lv_msg);
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Each row is built afresh with no recycled view, so rows off screen are checked too.
			TextView t = a.getView(i, null, lv).findViewById(R.id.formclient_row_msg);
			if (t != null && text.contentEquals(t.getText()))
				return true;
		}
		return false;
	}

	private static List<String> texts(View v) {
		// Collects the text of every TextView under v, depth first, starting with v itself.
		List<String> l = new ArrayList<>();
		if (v instanceof TextView)
			l.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			l.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return l;
	}

	private Notification notification(String text) {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (text.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		return null;
	}

	/** talk 5001 as the app's talk list gets it from the server */
	private static TalkRecorder talk5001() {
		// Reads the first page of up to 10 talks for 1001, parsed as the app parses it; fails if
		// talk 5001 is missing.
		for (TalkRecorder t : json(() -> JsonResultResolve.getAllTalkRecorder(SeverManage.searchTalkRecorder(1001, 0, 10))))
			if (t.getImtalkid() == 5001)
				return t;
		throw new AssertionError("no talk 5001");
	}

	private static int heartbeats() {
		// optInt gives 0 when the server reports no count.
		return stub("user?userid=1001").optInt("heartbeats");
	}

	/** GET /stub/<path> on the stand-in */
	private static JSONObject stub(String path) {
		return json(() -> {
			try (InputStream in = new URL("http://mobile.rental.example/stub/" + path).openStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		});
	}

	private static <T> T json(Callable<T> call) {
		try {
			return call.call();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
