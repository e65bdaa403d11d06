/*
 * Drives the More tab of MainTabActivity from a stored login. Each test resets the server and
 * saves a login before any activity starts. openMore then launches the tab host and switches its
 * body to TabMore through the rb_more radio button. The tests check four things: switch states
 * outlive a fresh Host through ShareData, help items show their asset texts, feedback goes to the
 * server, and a newer package is downloaded but refused by its signature check. The main field is
 * set by openMore and reused by tests that need the tab host's local activity manager.
 */
package com.cyneno.shortrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyneno.shortrent.activities.DemonstrateActivity;
import com.cyneno.shortrent.activities.FeedbackActivity;
import com.cyneno.shortrent.activities.HelpActivity;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.activities.TabMore;
import com.cyneno.shortrent.service.ShareData;
import com.cyneno.utils.Globle;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the More tab with a saved login: switches, help, feedback, check update. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * Not final, because the switch test replaces it with a new Host to act as an app restart.
	 */
	Host host = new Host();
	final Context app = Host.app();
	MainTabActivity main;

	@Before
	public void setUp() throws Exception {
		// Both steps run before any activity is created, so MainTabActivity starts with a clean
		// server and finds the saved login at once.
		Host.resetServer();
		Host.saveLogin();
	}

	@After
	public void tearDown() {
		// Closes whichever Host is current, including one a test created after closing the first.
		host.close();
	}

	/**
	 * Starts the tab host and returns the More tab's activity; main stays set for later lookups in
	 * the same test.
	 */
	TabMore openMore() {
		main = host.start(new Intent(app, MainTabActivity.class));
		main.findViewById(R.id.rb_more).performClick();
		// The local activity manager's current activity is the tab body; the cast throws
		// ClassCastException if the click has not switched it to TabMore.
		return (TabMore) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void showsTheUserAndKeepsTheSwitchesAcrossAReopen() {
		TabMore more = openMore();
		assertEquals("landlord", ((TextView) more.findViewById(R.id.tv_more_username)).getText().toString());
		// switches and keys are parallel arrays: the CheckBox at index i is expected to be stored
		// under keys[i].
		int[] switches = { R.id.cb_more_statenotice, R.id.cb_more_clearing_off, R.id.cb_more_reviews_off, R.id.cb_more_room_off };
		String[] keys = { "statenotice", "clearing_off", "reviews_off", "room_off" };
		// The asserts below require every switch to start unchecked: one click turns all four on,
		// and the extra click on reviews_off turns that one back off.
		for (int id : switches) {
			more.findViewById(id).performClick();
		}
		more.findViewById(R.id.cb_more_reviews_off).performClick();

		host.close();
		// The new Host and tab are built from scratch, so the expected states can only come from
		// what ShareData saved, not from the old views.
		host = new Host();
		more = openMore();
		for (int i = 0; i < keys.length; i++) {
			// Index 2 is reviews_off, the switch clicked twice; for example, i = 0 expects
			// statenotice to be true, and i = 2 expects false.
			boolean on = i != 2;
			assertEquals(keys[i], on, ShareData.getBool(app, keys[i]));
			assertEquals(keys[i], on, ((CheckBox) more.findViewById(switches[i])).isChecked());
		}
	}

	@Test
	public void helpShowsItsPopupsTheDemoAndCalls() throws Exception {
		openMore().findViewById(R.id.rl_more_help).performClick();
		HelpActivity help = (HelpActivity) main.getLocalActivityManager().getCurrentActivity();
		// items and texts are parallel: tapping items[i] must show the asset file texts[i] word
		// for word.
		int[] items = { R.id.help_tv_okorder, R.id.help_tv_modifystate, R.id.help_tv_modifyresoruce, R.id.help_tv_recomroom,
				R.id.help_tv_cancelaccount, R.id.help_tv_updateversion };
		String[] texts = { "comfirmorder.txt", "modifystate.txt", "modifyresource.txt", "recomroom.txt", "cancelaccount.txt",
				"updateversion.txt" };
		for (int i = 0; i < items.length; i++) {
			help.findViewById(items[i]).performClick();
			// Each tap is expected to open a new popup, so the application's latest popup window
			// is the one this tap made.
			PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
			assertTrue(texts[i], popup.isShowing());
			String shown = ((TextView) popup.getContentView().findViewById(R.id.notice_tv_content)).getText().toString();
			assertEquals(Globle.inputStream2String(app.getAssets().open(texts[i])), shown);
			// Dismissing each popup before the next tap keeps at most one open.
			popup.dismiss();
		}

		help.findViewById(R.id.help_btn_demonstrate).performClick();
		// Pumping lets the started activity come up, so host.current() is the demo screen.
		host.pump();
		assertSame(DemonstrateActivity.class, host.current().getClass());
		int before = host.started.size();
		help.findViewById(R.id.help_ll_call).performClick();
		host.pump();
		// the tap's intent comes first; the IM login can start a service after it
		Intent call = host.started.get(before);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		// The back button must return the tab body to TabMore, not leave HelpActivity or the demo
		// current.
		help.findViewById(R.id.help_btn_back).performClick();
		assertSame(TabMore.class, main.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() {
		openMore().findViewById(R.id.rl_more_back_opinion).performClick();
		host.pump();
		// Feedback opens as its own activity, so it is taken from host.current() rather than from
		// the tab host's body.
		FeedbackActivity feedback = (FeedbackActivity) host.current();
		EditText opinion = feedback.findViewById(R.id.et_feedback_opinion);
		feedback.findViewById(R.id.btn_feedback_send).performClick();
		// With the field empty, the tap must produce no toast within 300 ms of run time, so
		// nothing reaches the server.
		host.run(300);
		assertEquals(0, ShadowToast.shownToastCount());
		// blank text passes the app's check; the server refuses it with its message
		opinion.setText("   ");
		feedback.findViewById(R.id.btn_feedback_send).performClick();
		host.waitFor("the server's refusal", 10000, () -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// After a refusal the screen stays open so the user can edit the text.
		assertFalse(feedback.isFinishing());

		opinion.setText("希望能批量修改房态");
		feedback.findViewById(R.id.btn_feedback_send).performClick();
		host.waitFor("the thanks", 10000, () -> app.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void checkUpdateDownloadsTheNewerVersionAndItsSignatureCheckRefusesIt() throws Exception {
		// The expected download path is cyneno/files under external storage when it is mounted,
		// otherwise the app's files directory, with the offered version's file name.
		File apk = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? new File(Environment.getExternalStorageDirectory(), "cyneno/files") : app.getFilesDir(), "shortrent-1.1.apk");
		TabMore more = openMore();
		// the first download fails: its progress dialog closes
		Host.failNext("shortrent-1.1.apk");
		// Passing null means any offer dialog counts as the new one.
		updateOffer(more, null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the failure", 15000, () -> "无法获取数据，请检查网络是否正常?".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

		// The first offer is passed so the wait demands a dialog different from it, one made by
		// this second tap.
		AlertDialog offer = updateOffer(more, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("当前版本为V1.0，不是最新版本"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the check's verdict", 15000, () -> "安装包校验失败，请重新下载".equals(ShadowToast.getTextOfLatestToast()));
		// The package was written to disk before being refused, so a non-empty file shows the
		// download itself succeeded.
		assertTrue(apk.length() > 0);
		// The refused package must never lead to an ACTION_VIEW intent in any start the host
		// recorded.
		assertFalse(host.started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
	}

	/** taps check update and gives the offer that comes, a new one after before */
	private AlertDialog updateOffer(TabMore more, AlertDialog before) {
		more.findViewById(R.id.rl_more_update_version).performClick();
		// The dialog is matched by identity against before and by its title; both must hold before
		// it is returned.
		host.waitFor("the update offer", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& "请升级".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
