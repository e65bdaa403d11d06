/*
 * Checks how MainTabActivity handles keys while a LocalActivityManager page fills its body. back()
 * sends a back key-up to main, and body() reports the class of the body page after each step. The
 * test covers back from a body screen to its tab, other keys passing on to the page, and the two
 * presses needed on a tab to exit.
 */
package com.cyneno.shortrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.cyneno.shortrent.activities.HelpActivity;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.activities.OrderDetailActivity;
import com.cyneno.shortrent.activities.TabMore;
import com.cyneno.shortrent.activities.TabOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 4 without IM: back in the main tabs goes back a screen in the body, and pressed twice on a tab exits. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	final Host host = new Host();
	MainTabActivity main;

	@Before
	public void setUp() throws Exception {
		Host.resetServer();
		Host.saveLogin();
	}

	@After
	public void tearDown() {
		host.close();
	}

	void back() {
		// Only the up event is sent, and the tabs act on it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	Class<?> body() {
		return main.getLocalActivityManager().getCurrentActivity().getClass();
	}

	@Test
	public void backLeavesABodyScreenForItsTabAndTwiceOnATabExits() {
		main = host.start(new Intent(Host.app(), MainTabActivity.class));
		host.waitFor("the order states", 10000, () -> ScreensTest.shows(main, "待确认"));
		ListView states = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.order_listview);
		// other keys than back go on to the page in the body: down moves its list's selection
		states.requestFocus();
		int selected = states.getSelectedItemPosition();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(selected + 1, states.getSelectedItemPosition());
		// Tapping a row puts OrderDetailActivity in the body in place of the order tab's page.
		states.performItemClick(states.getChildAt(0), 0, 0);
		assertSame(OrderDetailActivity.class, body());
		back();
		assertSame(TabOrder.class, body());

		main.findViewById(R.id.rb_more).performClick();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.rl_more_help).performClick();
		assertSame(HelpActivity.class, body());
		back();
		assertSame(TabMore.class, body());
		// Back from a body screen gives no toast; the warning comes only from back on a tab's own
		// page.
		assertNull(ShadowToast.getTextOfLatestToast());

		back();
		assertEquals("再按一次退出程序...", ShadowToast.getTextOfLatestToast());
		// One back leaves main open after pending work runs; only the second back finishes it.
		host.pump();
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}
}
