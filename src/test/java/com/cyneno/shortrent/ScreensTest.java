package com.cyneno.shortrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyneno.im.NotificationDetailsActivity;
import com.cyneno.models.NoticeInfo;
import com.cyneno.shortrent.activities.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 2: every screen opens, with the extras its callers pass, and shows its own layout and data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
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


	/** a visible text in the activity's window contains text */
	static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	static boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** the text of the TextView with that id in an activity or a view */
	static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** the newest live screen of that class, or null */
	static <T extends Activity> T showing(Host host, Class<T> cls) {
		for (int i = host.activities.size() - 1; i >= 0; i--) {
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

	@Test
	public void everyScreenOpensWithItsCallersExtras() {
		Host.saveLogin();
		NoticeInfo notice = new NoticeInfo();
		notice.setP_from("web_app");
		notice.setContents("系统将于今晚维护");
		notice.setP_msgid("7012");
		notice.setP_type("announcement");
		// each screen as its caller starts it, and a text it shows once open and loaded
		Object[][] screens = {
				{ to(PigShortRentActivity.class), "短租房东" },
				{ to(LoginActivity.class), "登录" },
				{ to(LaunchGuideAcitivty.class), null },
				{ to(TABHostActivity.class), "更多" },
				// a range touched in BaseCalendar
				{ to(TimeDialogActivity.class).putExtra("starttime", "2030-01-02").putExtra("endtime", "2030-01-04")
						.putExtra("userid", "1001").putExtra("luid", "3001").putExtra("lunum", "2"), "2030-01-04" },
				// a talk in TabMessage
				{ to(MsgDetailActivity.class).putExtra("resfrom", 1).putExtra("userid", "1001").putExtra("imtalkid", "5001"),
						"好的，我已经下单了" },
				// "contact" in OrderDetailActivity
				{ to(MsgDetailActivity.class).putExtra("resfrom", 0).putExtra("userid", "1001").putExtra("tenantid", "2001")
						.putExtra("imtalkid", "5001").putExtra("luprice", 268f).putExtra("luaddr", "杭州市西湖区北山街12号")
						.putExtra("tenantname", "张三").putExtra("luurl", "http://mobile.rental.example/room/3001")
						.putExtra("luname", "西湖边两居室").putExtra("lupic", "http://mobile.rental.example/files/lu_3001.png")
						.putExtra("luid", "3001"), "日价：￥268.0/晚" },
				// "recommend" in MsgDetailActivity
				{ to(RoomRecomActivity.class).putExtra("userid", "1001").putExtra("luid", 3001), "市中心精品单间" },
				// a room link in a chat
				{ to(RecomWebActivity.class).putExtra("luurl", "http://mobile.rental.example/room/3001"), "推荐房间" },
				{ to(DemonstrateActivity.class), "操作演示" },
				{ to(FeedbackActivity.class), "意见反馈" },
				// VersionDownloadService
				{ to(DialogVersionActivity.class).putExtra("apkurl", "mobile.rental.example/files/shortrent-1.1.apk"), "检查更新" },
				{ to(NotificationDetailsActivity.class).putExtra("announcement", notice), "系统将于今晚维护" },
				// last: it closes every screen
				{ to(LoginPromptActivity.class), "当前账户已在其它地点登录" },
		};
		for (Object[] s : screens) {
			Activity a = host.start((Intent) s[0]);
			// only the splash (it routes on) and the prompt (it closes every screen) end by themselves
			assertTrue(a.getClass().getSimpleName(), !a.isFinishing() || a instanceof PigShortRentActivity
					|| a instanceof LoginPromptActivity);
			host.waitFor(a.getClass().getSimpleName() + " to show " + s[1], 10000, () -> s[1] == null || shows(a, (String) s[1]));
		}
	}

	@Test
	public void mainTabsShowEachTabAndTheScreensTheyOpen() {
		Host.saveLogin();
		MainTabActivity main = host.start(to(MainTabActivity.class));
		ViewGroup body = main.findViewById(R.id.ll_body);
		Object[][] tabs = { { R.id.rb_state, TabStates.class, "西湖边两居室" },
				{ R.id.rb_msg, TabMessage.class, "好的，我已经下单了" }, { R.id.rb_notice, TabNoti.class, "您有新的订单待确认" },
				{ R.id.rb_more, TabMore.class, "landlord" }, { R.id.rb_order, TabOrder.class, "待确认" } };
		for (Object[] t : tabs) {
			RadioButton rb = main.findViewById((Integer) t[0]);
			rb.performClick();
			Activity tab = main.getLocalActivityManager().getCurrentActivity();
			assertSame(t[1], tab.getClass());
			assertSame(tab.getWindow().getDecorView(), body.getChildAt(0));
			assertTrue(rb.isChecked());
			host.waitFor(tab + " to show " + t[2], 10000, () -> shows(body, (String) t[2]));
		}
		// the screens the tabs open in the body, with their extras (TabOrder, TabStates, TabMore)
		Object[][] screens = {
				{ OrderDetailActivity.class, to(OrderDetailActivity.class).putExtra("userid", 1001).putExtra("flow", 0).putExtra("bizstatekey", "wait")
						.putExtra("bizstatename", "待确认"), "SR1001" },
				{ BaseCalendar.class, to(BaseCalendar.class).putExtra("userid", "1001").putExtra("luid", "3001"), "2间" },
				{ HelpActivity.class, to(HelpActivity.class), "如何确认订单" } };
		for (Object[] s : screens) {
			main.updateBodyView((Class<?>) s[0], (Intent) s[1]);
			Activity screen = main.getLocalActivityManager().getCurrentActivity();
			assertSame(s[0], screen.getClass());
			assertSame(screen.getWindow().getDecorView(), body.getChildAt(0));
			host.waitFor(screen + " to show " + s[2], 10000, () -> shows(body, (String) s[2]));
		}
	}

	@Test
	public void loginAndMainTabsDrawTheAppsLayout() throws Exception {
		LoginActivity login = host.start(to(LoginActivity.class));
		Button button = login.findViewById(R.id.login_btn_login);
		assertEquals(app.getString(R.string.login_login), button.getText().toString());
		assertTrue(shows(login, "用户名"));
		Host.screenshot(login, "target/ScreensTest-login.png");
		assertDrawn("target/ScreensTest-login.png");

		Host.saveLogin();
		MainTabActivity main = host.start(to(MainTabActivity.class));
		host.waitFor("the orders tab", 10000, () -> shows(main, "待确认"));
		assertTrue(shows(main, app.getString(R.string.tab_more)));
		Host.screenshot(main, "target/ScreensTest-main.png");
		assertDrawn("target/ScreensTest-main.png");
	}

	/** the PNG has the window's size and many colours: drawn layout and text, not a blank page */
	static void assertDrawn(String file) throws IOException {
		BufferedImage png = ImageIO.read(new File(file));
		Set<Integer> colours = new HashSet<>();
		for (int y = 0; y < png.getHeight(); y += 2) {
			for (int x = 0; x < png.getWidth(); x += 2) {
				colours.add(png.getRGB(x, y));
			}
		}
		assertTrue(file + " has " + colours.size() + " colours", colours.size() > 50);
	}
}
