/*
 * Drives the listings tab of MainTabActivity: setUp resets the server state, saves a login and
 * starts the main tabs, and each test taps the listings tab through listings() before it works the
 * list or a listing's calendar. The helpers read the screen as a user sees it, walking the view
 * tree depth-first through all(), so title(), buttons() and cell() depend on the order in which
 * views appear in the layouts. swipe() and lift() are separate calls so that a test can check rows
 * while the finger is still down. drag() works only on cells of the month on show, so the calendar
 * must be on that month first.
 */
package com.cyneno.shortrent;

import static com.cyneno.shortrent.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyneno.models.HourseResource;
import com.cyneno.models.HourseState;
import com.cyneno.shortrent.activities.BaseCalendar;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.activities.TabStates;
import com.cyneno.shortrent.activities.TimeDialogActivity;
import com.cyneno.shortrent.service.JsonResultResolve;
import com.cyneno.shortrent.service.SeverManage;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 6: the listings tab (lulist: sort, paging, images), a listing's calendar (lugetcalendar,
 * month paging) and the range dialog (lusetcalendar), from a saved login through MainTabActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingsTest {
	private final Host host = new Host();
	private MainTabActivity main;

	@Before
	public void setUp() throws Exception {
		// Server state goes back to its start before anything else, so no change made by an
		// earlier test, such as a no-rent range, is seen here.
		Host.resetServer();
		// a new process: no image loaded yet (Robolectric keeps the app's statics between tests)
		ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
		// The login is saved before MainTabActivity starts, since the activity is started directly
		// and not through the login screen.
		Host.saveLogin();
		// a finger works this screen: the window is in touch mode, as on a phone touched
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// main is kept because body() and listings() reach the tab pages through its
		// LocalActivityManager.
		main = host.start(new Intent(Host.app(), MainTabActivity.class));
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void listingsImagesPagingAndPriceOrder() {
		// This user has five listings, shown high price first, so row 0 is the dearest.
		ListView list = listings();
		assertEquals("您共发布了5套房源", text(body(), R.id.totalhourse));
		assertEquals("家庭三居套房 ￥588.0/晚", row(list, 0));
		// image() returns a bitmap's width or a negative resource id, so 160 can only match once
		// bitmaps have replaced the placeholder in the first two rows.
		host.waitFor("images of the rows shown", 10000, () -> image(list.getChildAt(0)) == 160 && image(list.getChildAt(1)) == 160);

		// a finger moves the list up, a screen a time: a row it brings in shows the placeholder
		// while the finger is down, and its image once the list rests
		lift(list, swipe(list));
		// Lets the list settle between the two screen-sized moves.
		host.run(300);
		long t = swipe(list);
		host.run(300);
		// The last shown child is the row the second move brought in; it is checked while the
		// finger is still down.
		View row = list.getChildAt(list.getChildCount() - 1);
		assertEquals("市中心精品单间 ￥168.0/晚", text(row, R.id.hourseintroduce) + " " + text(row, R.id.price));
		// A negative value means the placeholder resource is shown, so the row's image has not
		// loaded yet.
		assertEquals(-R.drawable.default_hourse_img, image(row));
		lift(list, t);
		// Once the finger lifts with no fling the list rests, and only then does the row's bitmap
		// arrive.
		host.waitFor("image after the list rests", 10000, () -> image(row) == 160);

		// at the list's end it asks for the next page (the loading footer shows); there is none
		lift(list, swipe(list));
		assertEquals("地铁口温馨小屋 ￥128.0/晚", row(list, list.getChildCount() - 1));
		// One footer means the next-page request is out; the count goes to zero once the empty
		// answer is back, leaving the five names.
		assertEquals(1, list.getFooterViewsCount());
		host.waitFor("next page", 10000, () -> list.getFooterViewsCount() == 0);
		assertEquals("[家庭三居套房, 湖景大床房, 西湖边两居室, 市中心精品单间, 地铁口温馨小屋]", names(list));

		// Going back to the top lays row 0 out again, so row() can read it after each sort.
		list.setSelection(0);
		host.pump();
		body().findViewById(R.id.lowprice).performClick();
		// names() reads the adapter and row() reads the laid-out child, so the pump in between
		// lets the list draw the new order.
		host.waitFor("low price", 10000, () -> names(list).startsWith("[地铁口温馨小屋"));
		host.pump();
		assertEquals("地铁口温馨小屋 ￥128.0/晚", row(list, 0));
		body().findViewById(R.id.highprice).performClick();
		host.waitFor("high price", 10000, () -> names(list).startsWith("[家庭三居套房"));
		host.pump();
		assertEquals("家庭三居套房 ￥588.0/晚", row(list, 0));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void calendarOfTwoMonthsAndANoRentRange() throws Exception {
		ListView list = listings();
		// Sorting low price first puts the 128.0 listing in row 0, whose calendar is then opened.
		body().findViewById(R.id.lowprice).performClick();
		host.waitFor("low price first", 10000, () -> row(list, 0).startsWith("地铁口温馨小屋"));
		list.getChildAt(0).performClick();
		// next is the 1st of the next month; for example, on the 20th of a 30-day month it is 11
		// days ahead.
		LocalDate today = LocalDate.now(), next = today.withDayOfMonth(1).plusMonths(1);
		// The calendar opens on this month, and today's cell reads rooms, then price.
		host.waitFor("calendar of this month", 10000, () -> "4间 ￥128.0".equals(cell(today)));
		assertEquals(today.getYear() + " " + today.getMonthValue() + "月", title());
		// On the 1st there is no earlier day in this month to check.
		if (today.getDayOfMonth() > 1) {
			// cell() trims the joined texts, so a day with no data reads "" and not null.
			assertEquals("no data before today", "", cell(today.minusDays(1)));
		}

		// all() walks depth-first, so index 1 is the second ImageButton, the next-month one.
		buttons().get(1).performClick();
		host.waitFor("next month", 10000, () -> title().equals(next.getYear() + " " + next.getMonthValue() + "月")
				&& "4间 ￥128.0".equals(cell(next)));
		// The last day of next month is the day before the 1st of the month after it.
		assertEquals("its last day too", "4间 ￥128.0", cell(next.plusMonths(1).minusDays(1)));

		// a drag over the 1st to the 3rd opens the range dialog
		drag(next, next.plusDays(2));
		host.waitFor("range dialog", 10000, () -> host.current() instanceof TimeDialogActivity);
		Activity dialog = host.current();
		// Both ends count: the 1st to the 3rd gives a day count of 3, and the room count starts at
		// 1.
		assertEquals(next + " " + next.plusDays(2) + " 3 1间", text(dialog, R.id.timestart) + " " + text(dialog, R.id.timeend)
				+ " " + text(dialog, R.id.daynum) + " " + text(dialog, R.id.et_setcal_roomcount));
		dialog.findViewById(R.id.ib_setcal_roomcount).performClick();
		host.pump();
		// The room picker is a popup window, outside the dialog's view tree, so it is found
		// through the app's latest popup.
		ListView rooms = (ListView) shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_room_count);
		assertEquals(4, rooms.getCount());
		// Index 1 of the four choices picks two rooms.
		rooms.performItemClick(rooms.getChildAt(1), 1, 1);
		assertEquals("2间", text(dialog, R.id.et_setcal_roomcount));
		dialog.findViewById(R.id.norent).performClick();
		host.waitFor("dialog closed", 10000, () -> dialog.isDestroyed());
		assertEquals("修改日历成功", ShadowToast.getTextOfLatestToast());
		// The test waits on the 3rd, the last day of the range, then checks the 1st; the 4th lies
		// outside the range and keeps four rooms.
		host.waitFor("calendar reloaded", 10000, () -> "2间 ￥128.0 norent".equals(cell(next.plusDays(2))));
		assertEquals("2间 ￥128.0 norent", cell(next));
		assertEquals("4间 ￥128.0", cell(next.plusDays(3)));

		// The server is asked directly with the ids 1001 and 3005 for next to next+4. Four days
		// come back, so the end date is not included: the three no-rent days read 2/2 and the 4th
		// reads 0/4.
		String got = SeverManage.searchHourse("1001", "3005", next.toString(), next.plusDays(4).toString());
		StringBuilder server = new StringBuilder();
		for (HourseState day : JsonResultResolve.getPeriodHourses(got)) {
			server.append(day.getLuorder()).append('/').append(day.getLustock()).append(' ');
		}
		assertEquals("2/2 2/2 2/2 0/4 ", server.toString());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aRangeFromThePastIsRefusedWithTheServersMessage() {
		LocalDate today = LocalDate.now(), next = today.withDayOfMonth(1).plusMonths(1);
		openCalendar();
		buttons().get(1).performClick();
		// cell() gives null until the month is on show, so null is checked before contains().
		host.waitFor("next month", 10000, () -> cell(next) != null && cell(next).contains("￥588.0"));
		// A drag from a day onto itself opens the dialog on a one-day range.
		drag(next, next);
		host.waitFor("range dialog", 10000, () -> host.current() instanceof TimeDialogActivity);
		Activity dialog = host.current();
		// a date field that holds no date: the arrows leave the day count alone
		EditText end = dialog.findViewById(R.id.timeend);
		String endDay = end.getText().toString();
		// With a text that is not a date in the end field, a tap on the start's left arrow must
		// leave the day count at 1.
		end.setText("下周");
		dialog.findViewById(R.id.ib_setcal_sleft).performClick();
		assertEquals("1", text(dialog, R.id.daynum));
		// The real end date is put back before the start is moved.
		end.setText(endDay);
		// Each press moves the start one day earlier until it reads yesterday; next is at most 31
		// days ahead, so yesterday is at most 32 presses back, within the bound of 40.
		for (int i = 0; i < 40 && !text(dialog, R.id.timestart).equals(today.minusDays(1).toString()); i++) {
			dialog.findViewById(R.id.ib_setcal_sleft).performClick();
		}
		// The count runs from yesterday to next, both included: with next 11 days ahead it is 11 +
		// 1 + 1 = 13, that is, next minus today plus 2.
		assertEquals(String.valueOf(next.toEpochDay() - today.toEpochDay() + 2), text(dialog, R.id.daynum));
		dialog.findViewById(R.id.norent).performClick();
		// The refusal text comes in the server's answer, so the test waits for it.
		host.waitFor("refusal", 10000, () -> "不能修改今天以前的房态".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isFinishing());
		// The dialog stays open and the issetcal flag stays false.
		assertFalse(ShareData.getBool(Host.app(), "issetcal"));
	}

	/** a landlord with 12 listings: the next page at the list's end; a sort whose request fails can be tapped again */
	@Test
	public void twelveListingsPageOnAndAFailedSortCanBeTappedAgain() throws Exception {
		// Switching the saved user before the tab opens loads the twelve-listing landlord.
		ShareData.setInt(Host.app(), "userid", 1002);
		ListView list = listings();
		assertEquals("您共发布了12套房源", text(body(), R.id.totalhourse));
		// Selecting row 9 brings the list near its end, which asks for page 2.
		list.setSelection(9);
		// names() gives "[a, b, ...]", so splitting on commas counts the names.
		host.waitFor("page 2", 10000, () -> names(list).split(",").length == 12 && list.getFooterViewsCount() == 0);
		List<String> high = new ArrayList<>();
		// High price first gives the numbers 12 down to 1.
		for (int i = 12; i >= 1; i--) {
			high.add("滨江公寓" + i + "号");
		}
		assertEquals(high.toString(), names(list));

		// The next lulist request fails, so the low-price sort gets no data.
		Host.failNext("lulist");
		body().findViewById(R.id.lowprice).performClick();
		host.waitFor("the failure", 10000, () -> "无法获取数据，请检查网络是否正常?".equals(ShadowToast.getTextOfLatestToast()));
		// Scrolling the emptied list must not bring rows back; names() stays "[]".
		list.scrollListBy(list.getHeight());
		host.run(300);
		assertEquals("[]", names(list));
		// The same sort button works again after the failure.
		body().findViewById(R.id.lowprice).performClick();
		host.waitFor("low price", 10000, () -> names(list).startsWith("[滨江公寓1号, 滨江公寓2号"));
	}

	/** opens the listings tab and the calendar of its first row (high price first: 家庭三居套房) */
	private void openCalendar() {
		ListView list = listings();
		list.getChildAt(0).performClick();
		// The default order is high price first, so the 588.0 listing opens; the test waits for a
		// BaseCalendar body with today showing two rooms.
		host.waitFor("calendar", 10000, () -> body() instanceof BaseCalendar && "2间 ￥588.0".equals(cell(LocalDate.now())));
	}

	/** the activity in MainTabActivity's body */
	private Activity body() {
		// The body activity changes as tabs and rows are tapped, so each call reads it again.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** taps the listings tab and waits for its rows (and for a next page asked at once to come) */
	private ListView listings() {
		main.findViewById(R.id.rb_state).performClick();
		// A footer still attached means a next-page request is still out; waiting for it to go
		// keeps the later counts stable.
		host.waitFor("listings", 10000, () -> body() instanceof TabStates
				&& ((ListView) body().findViewById(R.id.statelistview)).getChildCount() > 0
				&& ((ListView) body().findViewById(R.id.statelistview)).getFooterViewsCount() == 0);
		return (ListView) body().findViewById(R.id.statelistview);
	}

	/** the names of the listings the list holds */
	private static String names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items that are not a HourseResource, such as a footer's, are skipped.
			if (list.getAdapter().getItem(i) instanceof HourseResource) {
				names.add(((HourseResource) list.getAdapter().getItem(i)).getLuname());
			}
		}
		return names.toString();
	}

	/** a shown row's name and price */
	private static String row(ListView list, int child) {
		View row = list.getChildAt(child);
		// A child that is not laid out gives "", so the waits can compare strings without a null
		// check.
		return row == null ? "" : text(row, R.id.hourseintroduce) + " " + text(row, R.id.price);
	}

	/** a row's image: the loaded bitmap's width, or minus the resource it shows */
	private static int image(View row) {
		ImageView image = (ImageView) row.findViewById(R.id.hourseImage);
		// getCreatedFromResId is above zero only for a drawable made from a resource.
		int res = shadowOf(image.getDrawable()).getCreatedFromResId();
		// Example: the placeholder gives -R.drawable.default_hourse_img, and a loaded bitmap 160
		// wide gives 160.
		return res > 0 ? -res : image.getDrawable().getIntrinsicWidth();
	}

	/**
	 * Adds v and every descendant of the given type to into, depth-first with parents before
	 * children, and returns into.
	 */
	private List<View> all(View v, Class<?> type, List<View> into) {
		if (type.isInstance(v)) {
			into.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all(((ViewGroup) v).getChildAt(i), type, into);
		}
		return into;
	}

	/** the calendar's last month and next month buttons */
	private List<View> buttons() {
		// Index 0 is last month and index 1 is next month, as long as no other ImageButton comes
		// earlier in the tree.
		return all(body().getWindow().getDecorView(), ImageButton.class, new ArrayList<>());
	}

	/** the calendar's title: year and month */
	private String title() {
		List<View> texts = all(body().getWindow().getDecorView(), TextView.class, new ArrayList<>());
		for (int i = 0; i < texts.size(); i++) {
			// The first text ending in the month character is the month; the view just before it
			// in tree order must be the year.
			if (((TextView) texts.get(i)).getText().toString().endsWith("月")) {
				return ((TextView) texts.get(i - 1)).getText() + " " + ((TextView) texts.get(i)).getText();
			}
		}
		return "";
	}

	/** the month on show */
	private GridView grid() {
		// The first ViewFlipper in the window flips between month GridViews; its current child is
		// the month on show.
		return (GridView) ((ViewFlipper) all(body().getWindow().getDecorView(), ViewFlipper.class, new ArrayList<>()).get(0))
				.getCurrentView();
	}

	/** the cell of a day in the month on show (the cell's day view carries its Date) */
	private View cellView(LocalDate day) {
		GridView grid = grid();
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			// The day view of the cell at adapter position p has the id p + 5000, and its tag
			// holds that day's Date.
			View v = grid.findViewById(grid.getFirstVisiblePosition() + i + 5000);
			// Formatted as yyyy-MM-dd, the Date matches LocalDate.toString(), which uses the same
			// ISO form.
			if (v != null && day.toString().equals(new SimpleDateFormat("yyyy-MM-dd").format((Date) v.getTag()))) {
				// The whole cell, the grid's child, is returned rather than the day view, so
				// drag() can use its bounds in grid coordinates.
				return grid.getChildAt(i);
			}
		}
		// null when the day is not in the month on show.
		return null;
	}

	/** what a day's cell shows: rooms and price, and "norent" on a no-rent day */
	private String cell(LocalDate day) {
		View cell = cellView(day);
		if (cell == null) {
			return null;
		}
		List<View> texts = all(cell, TextView.class, new ArrayList<>());
		// Texts 1 and 2 are rooms and price, and the first text is passed over; trim() turns an
		// empty day into "".
		String shown = (((TextView) texts.get(1)).getText() + " " + ((TextView) texts.get(2)).getText()).trim();
		View bg = ((ViewGroup) cell).getChildAt(0);
		// A no-rent day is recognised by the background of the cell's first child, made from
		// norent_bg.
		boolean norent = bg.getBackground() != null
				&& shadowOf(bg.getBackground()).getCreatedFromResId() == R.drawable.norent_bg;
		return norent ? shown + " norent" : shown;
	}

	/** a finger pressed at the list's bottom moves to its top and stays down; gives the time */
	private long swipe(ListView list) {
		// The finger goes down 5 px above the bottom edge and ends 5 px below the top edge.
		int x = list.getWidth() / 2, bottom = list.getHeight() - 5;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
		// For a list 600 px high: down at 595, then 29 moves 20 px apart from 575 to 15, each 50
		// ms after the one before.
		for (int y = bottom - 20; y >= 5; y -= 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// A last move to the top comes 300 ms later with the finger still, so the list sees no
		// speed when the finger lifts and does not fling.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t += 300, MotionEvent.ACTION_MOVE, x, 5, 0));
		// This is the time of that last move; lift() lifts 50 ms after it.
		return t;
	}

	/** the finger is lifted without a fling */
	private static void lift(ListView list, long t) {
		// The finger lifts at the point of the last move, so there is no movement at lift time.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, list.getWidth() / 2, 5, 0));
	}

	/** a finger pressed on one day and lifted on another */
	private void drag(LocalDate from, LocalDate to) {
		GridView grid = grid();
		View a = cellView(from), b = cellView(to);
		long t = SystemClock.uptimeMillis();
		// A cell's getLeft and getTop are relative to the grid, its parent, which is the view the
		// events go to; each event hits the center of a cell.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.getLeft() + a.getWidth() / 2, a.getTop() + a.getHeight() / 2, 0));
		// One move onto the other cell after 100 ms, then the up there after 200 ms.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, b.getLeft() + b.getWidth() / 2, b.getTop() + b.getHeight() / 2, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, b.getLeft() + b.getWidth() / 2, b.getTop() + b.getHeight() / 2, 0));
	}
}
