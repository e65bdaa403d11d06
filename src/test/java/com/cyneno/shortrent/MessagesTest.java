/*
 * Works the messages tab and a chat: openTalks starts the main tabs from a saved login and taps
 * the messages tab, and openTalk taps a talk and waits for MsgDetailActivity. rows() and
 * messages() build each row through the adapter's getView with no recycled view, so they see every
 * item, shown or not. pull(), layOut() and tip() work the chat list's pull header. Host.failNext
 * makes the next request of the named kind fail, which the tests use to check that a list still
 * works after a failed load.
 */
package com.cyneno.shortrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyneno.adapter.MyListView;
import com.cyneno.models.ChatInfo;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.activities.MsgDetailActivity;
import com.cyneno.shortrent.activities.RecomWebActivity;
import com.cyneno.shortrent.activities.RoomRecomActivity;
import com.cyneno.shortrent.activities.TabMessage;
import com.cyneno.shortrent.service.ShareData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the talk list (imtalklist) and a talk (imtalkdetail, pull for older, recommend, links). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private Host host = new Host();

	@Before
	public void setUp() throws Exception {
		Host.resetServer();
		Host.saveLogin();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** saved login -> main tabs -> the messages tab, once its list has come */
	private ListView openTalks() {
		// 13 rows means ten talks and three day headings on the first page.
		return openTalks(13);
	}

	/** the same, once the list has at least that many rows */
	private ListView openTalks(int rows) {
		MainTabActivity main = host.start(new Intent(Host.app(), MainTabActivity.class));
		main.findViewById(R.id.rb_msg).performClick();
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof TabMessage);
		ListView lv = (ListView) tab.findViewById(R.id.lv_msg_list);
		// The adapter is null until the tab sets it, so it is checked before its count.
		host.waitFor("talk list", 20000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() >= rows);
		return lv;
	}

	/** each row as a user reads it: a header's title, or "name time last [unread]" */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<>();
		Adapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			TextView name = (TextView) v.findViewById(R.id.tv_tenantname);
			String last = text(v, R.id.tv_lastimmsg);
			// A heading row has no tenant name view; a hidden heading reads "".
			if (name == null) {
				rows.add(v.getVisibility() == View.VISIBLE ? last : "");
				continue;
			}
			TextView unread = (TextView) v.findViewById(R.id.tv_unreadmsgcnt);
			rows.add(name.getText() + " " + text(v, R.id.tv_lastimmsgtime) + " " + last
					+ (unread.getVisibility() == View.VISIBLE ? " [" + unread.getText() + "]" : ""));
		}
		return rows;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** taps row i of a list as a user's finger does */
	private static void tap(ListView lv, int i) {
		// The view passed is built fresh by the adapter, so a row need not be laid out to be
		// tapped.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
	}

	private MsgDetailActivity openTalk(ListView talks, int row, int rows) {
		tap(talks, row);
		host.waitFor("talk", 20000, () -> host.current() instanceof MsgDetailActivity
				&& ((ListView) host.current().findViewById(R.id.lv_msg)).getCount() == rows + 1);
		return (MsgDetailActivity) host.current();
	}

	/** the chat's message rows, oldest first, without the pull header */
	private static List<String> messages(ListView lv) {
		List<String> texts = new ArrayList<>();
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			TextView msg = (TextView) v.findViewById(R.id.formclient_row_msg);
			// A row with no message text is a date row; its first child's text is kept with a "--"
			// prefix to tell it apart.
			texts.add(msg != null ? msg.getText().toString() : "--" + ((TextView) ((ViewGroup) v).getChildAt(0)).getText());
		}
		return texts;
	}

	/** the user's pull: finger down at the top of the list, drawn far down, lifted */
	private static void pull(ListView lv) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down 5 px from the top, then makes 15 moves 40 px apart down to 600,
		// each at t plus its y in ms, and lifts at 600 after 700 ms.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		for (int y = 40; y <= 600; y += 40) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** lays a list out at once, as the next frame does */
	private static void layOut(ListView lv) {
		// Measures and lays the list out in its current bounds, so a change such as a new
		// selection takes effect now.
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
	}

	private static String tip(ListView lv) {
		// The tip text of the list's pull header.
		return ((TextView) lv.findViewById(R.id.head_tipsTextView)).getText().toString();
	}

	@Test
	public void talksGroupedByDayThenHistoryPullRecommendAndLink() throws Exception {
		ListView talks = openTalks();
		List<String> rows = rows(talks);
		// Headings group the talks by day, today, yesterday and earlier, with each talk row after
		// its heading.
		assertEquals("今天", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("张三:") && rows.get(1).endsWith("好的，我已经下单了，麻烦确认一下。 [1]"));
		assertEquals("昨天", rows.get(2));
		assertEquals("李四: 12:10 第57条：请问可以提前入住吗？ [2]", rows.get(3));
		assertEquals("更早", rows.get(4));
		assertEquals("张三: 14:06 抱歉，这间房不能带宠物。", rows.get(5));
		assertEquals("王五: 20:15 http://mobile.rental.example/room/3005", rows.get(6));
		// 10 talks and 3 headings on the first page; at the end the 11th talk comes
		talks.setSelection(12);
		host.waitFor("second page", 20000, () -> talks.getCount() == 14 && talks.getFooterViewsCount() == 0);
		assertEquals("李四: 16:00 小屋离地铁站多远？", rows(talks).get(13));

		// the talk of yesterday: its newest 50 messages over two days, then a pull brings the 7 older ones
		MsgDetailActivity chat = openTalk(talks, 3, 51);
		MyListView lv = (MyListView) chat.findViewById(R.id.lv_msg);
		assertEquals("李四", ((TextView) chat.findViewById(R.id.msg_talk_tenantname)).getText().toString());
		assertEquals("市中心精品单间", ((TextView) chat.findViewById(R.id.tv_ludescription)).getText().toString());
		List<String> msgs = messages(lv);
		assertTrue(msgs.get(0), msgs.get(0).startsWith("第8条"));
		assertTrue(msgs.get(50), msgs.get(50).startsWith("第57条"));
		// a pull whose load fails adds nothing, and the next pull brings the older messages
		Host.failNext("imtalkdetail");
		pull(lv);
		host.waitFor("the failure", 20000, () -> "无法获取数据，请检查网络是否正常?".equals(ShadowToast.getTextOfLatestToast()));
		host.run(300);
		// After the failed pull the list still holds the header and 51 rows, and the header's tip
		// is back to its pull text.
		assertEquals(1 + 51, lv.getCount());
		assertEquals(Host.app().getString(R.string.msg_todownrefresh), tip(lv));
		pull(lv);
		// The list now holds 57 messages, two date rows and the header.
		host.waitFor("older messages", 20000, () -> lv.getCount() == 1 + 57 + 2);
		// every message once, oldest first, a date row where the day changes
		List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -2);
		// The expected list has a date row dated two days back before message 7 and one dated a
		// day back before message 21; messages 1 to 6 come first with none.
		for (int i = 1; i <= 57; i++) {
			if (i == 7 || i == 21) {
				expected.add("--" + new SimpleDateFormat("MM月dd日").format(day.getTime()));
				day.add(Calendar.DATE, 1);
			}
			expected.add("第" + i + "条");
		}
		for (String m : messages(lv)) {
			// Each message is cut after its number, so only order and presence are compared.
			shown.add(m.startsWith("--") ? m : m.substring(0, m.indexOf('条') + 1));
		}
		assertEquals(expected, shown);
		assertEquals(Host.app().getString(R.string.msg_todownrefresh), tip(lv));

		// recommend a room: the picked room's link comes back into the input box
		chat.findViewById(R.id.btn_recommend).performClick();
		host.waitFor("rooms", 20000, () -> host.current() instanceof RoomRecomActivity
				&& ((ListView) host.current().findViewById(R.id.lv_roomrecom)).getCount() > 0);
		RoomRecomActivity rooms = (RoomRecomActivity) host.current();
		ListView roomList = (ListView) rooms.findViewById(R.id.lv_roomrecom);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < roomList.getCount() - roomList.getFooterViewsCount(); i++) {
			names.add(text(roomList.getAdapter().getView(i, null, roomList), R.id.tv_ludescription));
		}
		// The talk's own room is not among the rooms offered.
		assertTrue(names.toString(), !names.contains("市中心精品单间"));
		tap(roomList, 0);
		// Picking a room finishes the picker and returns to the chat.
		host.waitFor("back in the chat", 5000, () -> host.current() == chat && rooms.isDestroyed());
		String link = ((TextView) chat.findViewById(R.id.et_msg_content)).getText().toString();
		assertTrue(link, link.matches("http://mobile\\.rental\\.example/room/30\\d\\d"));

		// talk 5003 ends with a room link: tapping it opens the web screen on that page
		chat.findViewById(R.id.btn_msgmanager).performClick();
		host.waitFor("talk list again", 5000, () -> host.current() instanceof MainTabActivity);
		// Row 6 is the talk that ends with a room link, and it has 2 rows.
		MsgDetailActivity linkChat = openTalk(talks, 6, 2);
		ListView lv2 = (ListView) linkChat.findViewById(R.id.lv_msg);
		host.waitFor("rows laid out", 5000, () -> lv2.getChildCount() >= 3);
		// Child 0 is the pull header, so child 2 is the second message, the link.
		lv2.getChildAt(2).findViewById(R.id.formclient_row_msg).performClick();
		host.waitFor("web page", 5000, () -> host.current() instanceof RecomWebActivity);
		// The web screen gets the link both as the luurl extra and as the page its WebView loads.
		assertEquals("http://mobile.rental.example/room/3005", host.current().getIntent().getStringExtra("luurl"));
		WebView web = (WebView) host.current().findViewById(R.id.webview);
		assertEquals("http://mobile.rental.example/room/3005", shadowOf(web).getLastLoadedUrl());
	}

	/** a chat reloads the list, which stays whole meanwhile; after a failed next page a talk still opens */
	@Test
	public void aChatReloadAndAFailedPageLeaveTheListWorking() throws Exception {
		ListView talks = openTalks();
		ChatInfo chat = new ChatInfo();
		chat.setP_from("2001");
		chat.setContents("在吗？");
		// A chat broadcast from user 2001 makes the tab reload its list.
		Host.app().sendBroadcast(new Intent("action_im_chat").setPackage(Host.app().getPackageName()).putExtra("chat", chat));
		// a finger moves the list before the reload comes back
		for (int i = 0; i < 100 && talks.getAdapter().getCount() >= 13; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		talks.scrollListBy(talks.getHeight());
		// The list must come back with all its rows.
		host.waitFor("the list again", 20000, () -> talks.getAdapter().getCount() >= 13);

		Host.failNext("imtalklist");
		// Selecting the last row asks for the failing next page; the wait needs both the failure
		// toast and the footer gone.
		talks.setSelection(12);
		host.waitFor("the failed page", 20000, () -> "无法获取数据，请检查网络是否正常?".equals(ShadowToast.getTextOfLatestToast())
				&& talks.getFooterViewsCount() == 0);
		// A talk still opens afterwards: row 1 with its 3 rows.
		openTalk(talks, 1, 3);
	}

	/** a landlord with 12 listings recommends 11: the list pages on, also after a failed page, and its loading row picks nothing */
	@Test
	public void recommendedRoomsPageOn() throws Exception {
		// User 1002 has one talk and twelve listings.
		ShareData.setInt(Host.app(), "userid", 1002);
		ListView talks = openTalks(4);
		// its one talk shows whole, so the list asks at once for a next page, which is empty
		host.run(1000);
		MsgDetailActivity chat = openTalk(talks, 2, 1);
		chat.findViewById(R.id.btn_recommend).performClick();
		host.waitFor("rooms", 20000, () -> host.current() instanceof RoomRecomActivity
				&& ((ListView) host.current().findViewById(R.id.lv_roomrecom)).getCount() == 10);
		RoomRecomActivity rooms = (RoomRecomActivity) host.current();
		ListView list = (ListView) rooms.findViewById(R.id.lv_roomrecom);
		Host.failNext("lurecommendlist");
		list.setSelection(9);
		// layOut() adds the footer now, so it can be counted and tapped.
		layOut(list);
		assertEquals(1, list.getFooterViewsCount());
		// Position 10 is the loading footer; tapping it picks no room, so the picker stays open.
		tap(list, 10);
		assertFalse(rooms.isFinishing());
		// After the failure toast, page 2 still comes: 11 rooms and no footer.
		host.waitFor("page 2", 20000, () -> list.getCount() == 11 && list.getFooterViewsCount() == 0);
		assertEquals("无法获取数据，请检查网络是否正常?", ShadowToast.getTextOfLatestToast());
		List<String> names = new ArrayList<>(), expected = new ArrayList<>();
		// The rooms are numbered 2 to 12, in order.
		for (int i = 0; i < 11; i++) {
			names.add(text(list.getAdapter().getView(i, null, list), R.id.tv_ludescription));
			expected.add("滨江公寓" + (i + 2) + "号");
		}
		assertEquals(expected, names);
	}

	/** a talk read in the chat loses its unread badge when the tab shows again */
	@Test
	public void readTalkLosesItsBadgeWhenTheTabShowsAgain() {
		ListView talks = openTalks();
		MainTabActivity main = (MainTabActivity) host.current();
		MsgDetailActivity chat = openTalk(talks, 1, 3);
		chat.findViewById(R.id.btn_msgmanager).performClick();
		host.waitFor("talk list again", 5000, () -> host.current() == main);
		// Switching to another tab and back makes the messages tab reload.
		main.findViewById(R.id.rb_notice).performClick();
		main.findViewById(R.id.rb_msg).performClick();
		host.waitFor("list reloaded", 20000, () -> talks.getAdapter().getCount() >= 13 && !rows(talks).get(1).endsWith("[1]"));
		List<String> rows = rows(talks);
		assertTrue(rows.get(1), rows.get(1).startsWith("张三:"));
		// Row 3, which was not opened, keeps its [2] badge.
		assertTrue(rows.get(3), rows.get(3).endsWith("[2]"));
	}
}
