/*
 * Runs the login screen: openLogin launches the app and waits for LoginActivity, and logIn fills
 * both fields and taps the button. Each test reads the outcome from toasts, from the activity on
 * show and from the values kept in ShareData. The tests cover the refusals, a good login that goes
 * through the guide to the main tabs, and logging out from the More tab.
 */
package com.cyneno.shortrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyneno.im.NotificationService;
import com.cyneno.shortrent.activities.LaunchGuideAcitivty;
import com.cyneno.shortrent.activities.LoginActivity;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.activities.TabMore;
import com.cyneno.shortrent.service.ShareData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: login from the launcher, its refusals, the guide, and log out in More. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	final Host host = new Host();
	final Context app = Host.app();

	@Before
	public void setUp() throws Exception {
		Host.resetServer();
	}

	@After
	public void tearDown() {
		host.close();
	}

	LoginActivity openLogin() {
		host.launch();
		// This is the launcher path: host.launch() runs, then the test waits until
		// ScreensTest.showing finds a LoginActivity.
		host.waitFor("login", 10000, () -> ScreensTest.showing(host, LoginActivity.class) != null);
		return ScreensTest.showing(host, LoginActivity.class);
	}

	/**
	 * Both fields are set before the click, because the click reads them.
	 */
	void logIn(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_et_username)).setText(name);
		((EditText) login.findViewById(R.id.login_et_password)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
	}

	@Test
	public void emptyNameEmptyPasswordWrongPasswordAndNoNetworkAreRefused() {
		LoginActivity login = openLogin();
		logIn(login, "", "123456");
		// The empty-field checks answer at once, with no wait; the wrong password's message has to
		// be waited for.
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		logIn(login, "landlord", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		logIn(login, "landlord", "654321");
		host.waitFor("the server's message", 10000, () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// A refused login leaves userid at 0 and isloginok false.
		assertEquals(0, ShareData.getInt(app, "userid"));
		assertFalse(ShareData.getBool(app, "isloginok"));

		// Wi-Fi off and no other network: the login is not tried
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the login is refused before any request is sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		logIn(login, "landlord", "123456");
		host.waitFor("no network", 10000, () -> "未检测到网络连接，请稍后尝试".equals(ShadowToast.getTextOfLatestToast()));
		// Lets pending work run, to show that the screen still does not leave.
		host.run(300);
		assertFalse(login.isFinishing());
		assertEquals(0, ShareData.getInt(app, "userid"));
	}

	@Test
	public void rightPasswordSavesTheUserAndLeadsThroughTheGuideToTheMainTabs() {
		LoginActivity login = openLogin();
		logIn(login, "landlord", "123456");
		// A good login goes to the guide, not straight to the tabs.
		host.waitFor("the guide", 10000, () -> ScreensTest.showing(host, LaunchGuideAcitivty.class) != null);
		assertTrue(login.isFinishing());
		// The user's id, name, password, head image and nickname are all saved.
		assertEquals(1001, ShareData.getInt(app, "userid"));
		assertEquals("landlord", ShareData.getString(app, "username"));
		assertEquals("123456", ShareData.getString(app, "password"));
		assertEquals("http://mobile.rental.example/files/head_1001.png", ShareData.getString(app, "headimag"));
		assertEquals("王房东", ShareData.getString(app, "usernick"));

		// four pages, a tap each; the last tap goes on to the main tabs
		LaunchGuideAcitivty guide = ScreensTest.showing(host, LaunchGuideAcitivty.class);
		// The guide's pages are the first child of the content frame, and each tap on it turns a
		// page.
		ViewGroup pages = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		// Three taps cover pages 1 to 3 and leave the guide open.
		for (int i = 0; i < 3; i++) {
			pages.performClick();
		}
		host.pump();
		assertFalse(guide.isFinishing());
		// The fourth tap, on the last page, opens the main tabs, which the test waits for with the
		// orders list showing.
		pages.performClick();
		host.waitFor("main tabs with orders", 10000, () -> ScreensTest.showing(host, MainTabActivity.class) != null
				&& ScreensTest.shows(ScreensTest.showing(host, MainTabActivity.class), "待确认"));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void logOutInMoreReturnsToLoginAndClearsTheUser() {
		Host.saveLogin();
		MainTabActivity main = host.start(new Intent(app, MainTabActivity.class));
		// pump() lets the start finish, so NotificationService is running before the logout.
		host.pump();
		assertNotNull(host.service(NotificationService.class));
		main.findViewById(R.id.rb_more).performClick();
		TabMore more = (TabMore) main.getLocalActivityManager().getCurrentActivity();
		// The button asks for confirmation first; the account is cleared only after the positive
		// button.
		more.findViewById(R.id.btn_more_canceld_account).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要注销当前账户吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("login", 10000, () -> ScreensTest.showing(host, LoginActivity.class) != null);
		LoginActivity login = ScreensTest.showing(host, LoginActivity.class);
		// The login screen is the activity on top.
		assertSame(login, host.current());
		assertTrue(main.isFinishing());
		// Logging out stops NotificationService, clears the saved id, name and password, and
		// leaves the login's name field empty.
		assertNull(host.service(NotificationService.class));
		assertEquals(0, ShareData.getInt(app, "userid"));
		assertEquals("", ShareData.getString(app, "username"));
		assertEquals("", ShareData.getString(app, "password"));
		assertEquals("", ((EditText) login.findViewById(R.id.login_et_username)).getText().toString());
	}
}
