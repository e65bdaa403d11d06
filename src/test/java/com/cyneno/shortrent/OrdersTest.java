/*
 * Exercises the order tab and one state's order list from a saved login. setUp starts
 * MainTabActivity, so each test begins with the order tab loading state counts. openState taps a
 * state row and waits until its list has orders or the no-data panel shows. The helpers body,
 * states and row read whatever activity is current in the tab host's body. The tests switch flows,
 * page the list after a failed request, accept and reject with confirm dialogs, and check the
 * server's counts through the app's own screens. They also check that later states turn the
 * buttons into call and SMS and that contacting a tenant opens a chat.
 */
package com.cyneno.shortrent;

import static com.cyneno.shortrent.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyneno.models.OrderDetail;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.activities.MsgDetailActivity;
import com.cyneno.shortrent.activities.OrderDetailActivity;
import com.cyneno.shortrent.activities.TabOrder;
import com.cyneno.shortrent.service.SeverManage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 5: the order tab (orderstat, both flows) and a state's order list (orderlist, userstate,
 * orderconfirm, orderreject, call, SMS, chat), from a saved login through MainTabActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	private final Host host = new Host();
	private MainTabActivity main;

	@Before
	public void setUp() throws Exception {
		Host.resetServer();
		Host.saveLogin();
		// Started in setUp, so every test can assume the order tab is already loading when it
		// begins.
		main = host.start(new Intent(Host.app(), MainTabActivity.class));
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void ordersOfBothFlowsPageAcceptAndReject() throws Exception {
		// Both conditions are needed: the body must be TabOrder and its list must have drawn at
		// least one row.
		host.waitFor("order states", 10000, () -> body() instanceof TabOrder && !states().isEmpty());
		assertEquals("待确认12 待付款2 待入住2 入住中1 已完成2", states());
		// While flow 0 is shown, its own tip is hidden and the other flow's tip shows that flow's
		// pending count, here 2.
		assertEquals("tip", View.INVISIBLE, body().findViewById(R.id.order_tv_tip_pd).getVisibility());
		assertEquals("2", text(body(), R.id.order_tv_tip_sd));
		body().findViewById(R.id.order_btn_sd).performClick();
		host.waitFor("flow 1", 10000, () -> states().startsWith("待确认2 "));
		// The state with no count shows its name alone, because states() leaves hidden counts out.
		assertEquals("待确认2 待付款1 待入住1 入住中 已完成1", states());
		assertEquals("12", text(body(), R.id.order_tv_tip_pd));
		assertEquals(View.INVISIBLE, body().findViewById(R.id.order_tv_tip_sd).getVisibility());
		body().findViewById(R.id.order_btn_pd).performClick();
		host.waitFor("flow 0", 10000, () -> states().startsWith("待确认12 "));

		ListView list = openState(0);
		assertEquals("待确认", text(body(), R.id.orderanme));
		// ids(1, 10) is SR1001 to SR1010, the first page of ten.
		assertEquals(ids(1, 10), ids(list));
		// scrolled to its end, the list asks for the next page: 10 then 2; a failed request lets
		// the list ask again
		Host.failNext("orderlist");
		// Position 9 is the last row of the first page; reaching it asks for the next one.
		list.setSelection(9);
		// Twelve rows can only come from the retried request, since the first one was made to
		// fail.
		host.waitFor("page 2", 10000, () -> list.getCount() == 12);
		assertEquals(ids(1, 12), ids(list));
		assertEquals("无法获取数据，请检查网络是否正常?", ShadowToast.getTextOfLatestToast());

		// scrolled back, each row shows its tenant's state (userstate; 2002 is offline)
		View row = row(list, 1);
		assertEquals("SR1002 李四", text(row, R.id.ordernumber) + " " + text(row, R.id.tenant));
		assertEquals("李四 offline", R.drawable.shuadian, background(row.findViewById(R.id.contactTa)));
		row = row(list, 0);
		assertEquals("SR1001 张三 接受 拒绝", text(row, R.id.ordernumber) + " " + text(row, R.id.tenant) + " "
				+ text(row, R.id.accepted) + " " + text(row, R.id.refuse));
		assertEquals("张三 online", R.drawable.order_contacttabtn, background(row.findViewById(R.id.contactTa)));

		// Accepting removes SR1001 from the pending list, leaving SR1002 to SR1012.
		answer(row(list, 0), R.id.accepted, "确定接受此订单吗？", "已接受订单，等待房客付定金");
		assertEquals(ids(2, 12), ids(list));
		// Refusing removes the new first row, SR1002, leaving SR1003 to SR1012.
		answer(row(list, 0), R.id.refuse, "确定拒绝此订单吗？", "已拒绝订单");
		assertEquals(ids(3, 12), ids(list));

		// the server's state, through the app's own requests: the counts and the accepted order
		body().findViewById(R.id.ordermanager).performClick();
		host.waitFor("order tab", 10000, () -> body() instanceof TabOrder && states().startsWith("待确认10 "));
		// Pending fell from 12 to 10 after two answers, and the payment-waiting count rose from 2
		// to 3 with the accepted order.
		assertEquals("待确认10 待付款3 待入住2 入住中1 已完成2", states());
		((ListView) body().findViewById(R.id.order_listview)).setSelection(6);
		host.pump();
		assertTrue(states(), states().endsWith("已完成2 已取消2 已过期1"));
		ListView confirm = openState(1);
		// The payment-waiting list holds the accepted SR1001 ahead of SR1013 and SR1014.
		assertEquals("[SR1001, SR1013, SR1014]", ids(confirm).toString());
	}

	@Test
	public void refreshShowsTheFirstPageAgainAndAnAnswerTheServerRefusesKeepsTheOrder() throws Exception {
		ListView list = openState(0);
		body().findViewById(R.id.refresh).performClick();
		// The refresh shows a progress dialog; the wait ends when it closes, and the extra second
		// of run time lets any later page request settle before the list is compared.
		host.waitFor("the refresh", 10000, () -> !ShadowProgressDialog.getLatestDialog().isShowing());
		host.run(1000);
		assertEquals(ids(1, 10), ids(list));

		// the landlord accepted SR1001 elsewhere: this accept is refused with the server's message
		SeverManage.acceptRequest(1001, "SR1001");
		answer(row(list, 0), R.id.accepted, "确定接受此订单吗？", "该订单不是待确认订单，不能接受");
		// A refused answer leaves the list untouched, with SR1001 still first.
		assertEquals("SR1001", ids(list).get(0));
	}

	@Test
	public void laterOrdersCallTextAndChat() {
		ListView list = openState(2);
		assertEquals("待入住", text(body(), R.id.orderanme));
		View row = row(list, 0);
		// In this state the accept and refuse buttons are relabelled to call and SMS, which is why
		// the same ids are tapped below.
		assertEquals("SR1015 张三 打电话 发短信", text(row, R.id.ordernumber) + " " + text(row, R.id.tenant) + " "
				+ text(row, R.id.accepted) + " " + text(row, R.id.refuse));

		int before = host.started.size();
		row.findViewById(R.id.accepted).performClick();
		host.pump();
		Intent call = startedSince(before);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800002001", call.getDataString());
		before = host.started.size();
		row.findViewById(R.id.refuse).performClick();
		host.pump();
		Intent sms = startedSince(before);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800002001", sms.getDataString());

		row.findViewById(R.id.contactTa).performClick();
		host.waitFor("chat", 10000, () -> host.current() instanceof MsgDetailActivity);
		Intent chat = host.current().getIntent();
		// The default 1 proves the extra was actually set to 0.
		assertEquals(0, chat.getIntExtra("resfrom", 1));
		assertEquals("1001 2001 张三 3004 家庭三居套房 ", chat.getStringExtra("userid") + " " + chat.getStringExtra("tenantid") + " "
				+ chat.getStringExtra("tenantname") + " " + chat.getStringExtra("luid") + " " + chat.getStringExtra("luname")
				+ " " + chat.getStringExtra("imtalkid"));
		assertEquals("张三", text(host.current(), R.id.msg_talk_tenantname));
		assertEquals("家庭三居套房", text(host.current(), R.id.tv_ludescription));
	}

	@Test
	public void aStateWithoutOrdersSaysSo() {
		host.waitFor("order states", 10000, () -> body() instanceof TabOrder && !states().isEmpty());
		body().findViewById(R.id.order_btn_sd).performClick();
		host.waitFor("flow 1", 10000, () -> states().startsWith("待确认2 "));
		// State 3 of flow 1 has no orders, so openState returns when the no-data panel appears
		// rather than on a count.
		openState(3);
		assertEquals("入住中", text(body(), R.id.orderanme));
		assertEquals(View.VISIBLE, body().findViewById(R.id.rl_nodata).getVisibility());
		assertEquals("暂无入住中订单...", text(body(), R.id.tv_nodata));
		// Flow 1's mark must carry its own drawable.
		assertEquals("flow 1's mark", R.drawable.su, background(body().findViewById(R.id.iv_order_sd)));
	}

	/** the activity in MainTabActivity's body */
	private Activity body() {
		// Changes as the tab host switches bodies, so it is looked up again on every call.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** the order tab's visible rows: state name and count (none when the count is hidden) */
	private String states() {
		// lv is null while the body is not TabOrder; the loop guard then yields an empty string,
		// which the waits treat as not yet loaded.
		ListView lv = (ListView) body().findViewById(R.id.order_listview);
		List<String> rows = new ArrayList<>();
		for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
			View count = lv.getChildAt(i).findViewById(R.id.tv_OrderItemCount);
			rows.add(text(lv.getChildAt(i), R.id.tv_OrderItemName)
					+ (count.getVisibility() == View.VISIBLE ? text(lv.getChildAt(i), R.id.tv_OrderItemCount) : ""));
		}
		return String.join(" ", rows);
	}

	/** taps a state on the order tab and waits for its first page (with the tenants' states) or "none" */
	private ListView openState(int position) {
		host.waitFor("order states", 10000, () -> body() instanceof TabOrder && !states().isEmpty());
		ListView states = (ListView) body().findViewById(R.id.order_listview);
		// Selecting first scrolls the state row into view, and the pump lays it out so getChildAt
		// can find it.
		states.setSelection(position);
		host.pump();
		// position minus the first visible position turns the adapter position into a child index;
		// the position is also passed as the item id.
		states.performItemClick(states.getChildAt(position - states.getFirstVisiblePosition()), position, position);
		host.waitFor("order list", 10000, () -> body() instanceof OrderDetailActivity
				&& (((ListView) body().findViewById(R.id.lv_order_list)).getCount() > 0
						|| body().findViewById(R.id.rl_nodata).getVisibility() == View.VISIBLE));
		return (ListView) body().findViewById(R.id.lv_order_list);
	}

	/** scrolls the list to a row, as a user's finger does, and gives its view */
	private View row(ListView list, int position) {
		list.setSelection(position);
		host.pump();
		// After the scroll, the row may not be at the top, so its child index is its position
		// minus the first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** taps a row's button, says yes in the confirm dialog and waits for the outcome's toast */
	private void answer(View row, int button, String question, String toast) {
		row.findViewById(button).performClick();
		// The confirm dialog is shown at once by the tap, so the latest dialog is it; the cast
		// fails if a non-alert dialog came last.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(toast, 10000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads the adapter's items, not the attached rows, so every loaded order counts,
			// including rows off screen.
			ids.add(((OrderDetail) list.getAdapter().getItem(i)).getOrderid());
		}
		return ids;
	}

	private static List<String> ids(int from, int to) {
		List<String> ids = new ArrayList<>();
		for (int i = from; i <= to; i++) {
			// Inclusive on both ends: ids(2, 4) gives SR1002, SR1003, SR1004.
			ids.add(String.format("SR%d", 1000 + i));
		}
		return ids;
	}

	/** the first intent started since a tap, the tap's own: the IM login can start a service after it */
	private Intent startedSince(int before) {
		return host.started.get(before);
	}

	private static int background(View v) {
		// The shadow records the drawable resource the background was created from, so it can be
		// compared with an R.drawable id.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}
}
