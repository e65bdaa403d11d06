/*
 * Tests the notices tab from a saved login. The first page of ten notices loads, and scrolling to
 * its end pages in the last two, retrying after a failed request. Tapping a row opens a popup with
 * its text and time and greys the row. The read mark outlives a new Host, which rebuilds every
 * activity. A second test stores an unknown user id and checks that the order, notice and talk
 * tabs each toast the server's refusal.
 */
package com.cyneno.shortrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.activities.TabNoti;
import com.cyneno.shortrent.service.ShareData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the notices tab (noticelist, paging, popup, read ids kept in SQLite). */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
	/**
	 * Not final: the first test closes it and builds a new Host to act as an app restart.
	 */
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

	/** saved login -> main tabs -> the notices tab, once its first page has come */
	private ListView openNotices(int count) {
		MainTabActivity main = host.start(new Intent(Host.app(), MainTabActivity.class));
		main.findViewById(R.id.rb_notice).performClick();
		TabNoti tab = (TabNoti) main.getLocalActivityManager().getCurrentActivity();
		ListView lv = (ListView) tab.findViewById(R.id.lv_notice);
		// count is a minimum, so a second page arriving early still passes; the wait gives up
		// after 20000 ms.
		host.waitFor(count + " notices", 20000, () -> lv.getAdapter() != null && lv.getCount() >= count);
		return lv;
	}

	private static TextView content(ListView lv, int i) {
		// getView with a null convertView builds a fresh row for position i, so it reads the
		// adapter's text and read colour even for rows scrolled off screen.
		return (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_notice_content);
	}

	@Test
	public void noticesPageOnScrollPopUpAndStayReadAfterRestart() throws Exception {
		ListView lv = openNotices(10);
		assertEquals("系统将于今晚23:00至次日01:00维护，期间可能无法接单。", content(lv, 0).getText().toString());
		// Black marks an unread notice; the grey checks below mark a read one.
		assertEquals(Color.BLACK, content(lv, 1).getCurrentTextColor());
		// scrolling to the end brings the last 2 of 12, asked again after a failed request
		Host.failNext("noticelist");
		// Position 9 is the last of the first ten rows; selecting it reaches the end of the list
		// and asks for the next page.
		lv.setSelection(9);
		// Twelve rows means ten plus the last two; the footer count falling to zero shows the
		// loading footer was removed once the final page arrived.
		host.waitFor("second page", 20000, () -> lv.getCount() == 12 && lv.getFooterViewsCount() == 0);
		assertEquals("无法获取数据，请检查网络是否正常?", ShadowToast.getTextOfLatestToast());
		assertEquals("订单SR1021已过期。", content(lv, 11).getText().toString());
		// After 500 ms more the count is still 12, so reaching the end of the last page asks for
		// nothing further.
		host.run(500);
		assertEquals(12, lv.getCount());

		// tapping the second notice pops up its text and time, and greys its row
		lv.setSelection(0);
		// Waits for the first position at the top and at least three children, so child index 1 is
		// adapter position 1.
		host.waitFor("top rows", 5000, () -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 2);
		View row = lv.getChildAt(1);
		lv.performItemClick(row, 1, lv.getItemIdAtPosition(1));
		PopupWindow pw = shadowOf(Host.app()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		assertEquals("您有新的订单待确认，请及时处理。",
				((TextView) pw.getContentView().findViewById(R.id.notice_tv_content)).getText().toString());
		// Only the time of day is fixed; any date in yyyy-MM-dd form passes.
		assertTrue(((TextView) pw.getContentView().findViewById(R.id.notice_tv_dt)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d 09:07:00"));
		// The tapped row itself turns grey at once, without a reload.
		assertEquals(Color.GRAY, ((TextView) row.findViewById(R.id.tv_notice_content)).getCurrentTextColor());
		// a row at the bottom of the screen pops up above itself
		int last = lv.getLastVisiblePosition();
		// last minus the first visible position turns an adapter position into a child index, e.g.
		// last 7 with first 0 gives child 7.
		lv.performItemClick(lv.getChildAt(last - lv.getFirstVisiblePosition()), last, lv.getItemIdAtPosition(last));
		PopupWindow above = shadowOf(Host.app()).getLatestPopupWindow();
		// A second, distinct popup must be open, showing the bottom row's own text.
		assertTrue(above != pw && above.isShowing());
		assertEquals(content(lv, last).getText().toString(),
				((TextView) above.getContentView().findViewById(R.id.notice_tv_content)).getText().toString());

		// the app goes and starts again: that notice is still read, the others are not
		host.close();
		host = new Host();
		ListView again = openNotices(10);
		assertEquals("您有新的订单待确认，请及时处理。", content(again, 1).getText().toString());
		// Only position 1 was read before the restart; position 0 and position 2 stay black, so
		// the read mark is kept per notice.
		assertEquals(Color.GRAY, content(again, 1).getCurrentTextColor());
		assertEquals(Color.BLACK, content(again, 0).getCurrentTextColor());
		assertEquals(Color.BLACK, content(again, 2).getCurrentTextColor());
	}

	/** a saved login the server refuses: both lists show the server's message */
	@Test
	public void refusedListsShowTheServersMessage() {
		// A user id the server refuses, stored before the tab host starts so every list request
		// carries it.
		ShareData.setInt(Host.app(), "userid", 1999);
		MainTabActivity main = host.start(new Intent(Host.app(), MainTabActivity.class));
		// The order tab loads first and toasts too; any toast is awaited, then cleared, so the
		// notice wait cannot match the order tab's message.
		host.waitFor("order tab's refusal", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
		ShadowToast.reset();
		main.findViewById(R.id.rb_notice).performClick();
		host.waitFor("notice refusal", 20000, () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		main.findViewById(R.id.rb_msg).performClick();
		host.waitFor("talk refusal", 20000, () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
