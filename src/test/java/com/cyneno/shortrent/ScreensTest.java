/*
 * Covers screens no job test opens, and renders the login screen and the main tabs to image files.
 * The static helpers shows, text and showing are also used from other tests; OrdersTest imports
 * text. shows walks the view tree depth first, looking only into visible views. showing scans the
 * host's recorded activities from newest to oldest. setUp resets the server without saving a
 * login, so each test chooses whether one exists.
 */
package com.cyneno.shortrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyneno.shortrent.activities.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Screens that no job test opens, and the login and main tabs drawn to a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	final Host host = new Host();
	final Context app = Host.app();

	@Before
	public void setUp() throws Exception {
		// No login is saved here; the drawing test saves one only after the login screen is
		// captured.
		Host.resetServer();
	}

	@After
	public void tearDown() {
		host.close();
	}


	/** a visible text in the activity's window contains text */
	static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	static boolean shows(View v, String text) {
		// A view that is not VISIBLE hides its whole subtree, so the search stops there.
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		// Matches a substring, so a label needs only to contain the text.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		// The instanceof check in the loop condition skips plain views, which have no children.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** the text of the TextView with that id in an activity or a view */
	static String text(Object in, int id) {
		// Throws ClassCastException when the id belongs to a view that is not a TextView.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** the newest live screen of that class, or null */
	static <T extends Activity> T showing(Host host, Class<T> cls) {
		for (int i = host.activities.size() - 1; i >= 0; i--) {
			// Entries may yield null; cls.isInstance(null) is false, so those entries are skipped.
			Activity a = host.activities.get(i).get();
			if (cls.isInstance(a) && !a.isFinishing()) {
				return cls.cast(a);
			}
		}
		return null;
	}

	Intent to(Class<?> cls) {
		return new Intent(app, cls);
	}

	/** the prompt of a login elsewhere shows its text and closes itself with every screen */
	@Test
	public void loginPromptShowsItsTextAndCloses() {
		Activity a = host.start(to(LoginPromptActivity.class));
		// The prompt is already finishing right after start, yet its text must still become
		// visible.
		assertTrue(a.isFinishing());
		host.waitFor("the prompt's text", 10000, () -> shows(a, "当前账户已在其它地点登录"));
	}

	@Test
	public void loginAndMainTabsDrawTheAppsLayout() throws Exception {
		LoginActivity login = host.start(to(LoginActivity.class));
		Button button = login.findViewById(R.id.login_btn_login);
		assertEquals(app.getString(R.string.login_login), button.getText().toString());
		assertTrue(shows(login, "用户名"));
		// Written before the login is saved, so the picture shows the empty login screen.
		Host.screenshot(login, "target/ScreensTest-login.png");

		Host.saveLogin();
		MainTabActivity main = host.start(to(MainTabActivity.class));
		// The orders tab fills in from the server, so the wait precedes the screenshot.
		host.waitFor("the orders tab", 10000, () -> shows(main, "待确认"));
		assertTrue(shows(main, app.getString(R.string.tab_more)));
		Host.screenshot(main, "target/ScreensTest-main.png");
	}

	/** back on the tab host asks first, and yes closes it */
	@Test
	public void tabHostAsksBeforeBackClosesIt() {
		Activity tabs = host.start(to(TABHostActivity.class));
		// Both halves of the back key press are sent, as a real press would deliver them.
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出此程序吗？", shadowOf(ask).getMessage().toString());
		// The question alone must not close the tab host; only the positive button does.
		assertFalse(tabs.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the button's handler run before checking that the activity is finishing.
		host.pump();
		assertTrue(tabs.isFinishing());
	}
}
