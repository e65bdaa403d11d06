/*
 * Starts the splash screen under Robolectric through a Host helper and checks where it routes and
 * what the version check does. Each test first calls Host.resetServer and ends by closing its
 * Host. Assertions read the intents the host records in started, the activities it tracks, and the
 * latest dialog or toast Robolectric keeps. waitFor polls a condition with a limit, so each test
 * waits for a visible result instead of a fixed delay.
 */
package com.cyneno.shortrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.cyneno.shortrent.activities.DialogVersionActivity;
import com.cyneno.shortrent.activities.LoginActivity;
import com.cyneno.shortrent.activities.MainTabActivity;
import com.cyneno.shortrent.service.VersionDownloadService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the splash routes by the saved login and the network; the version service offers 1.1 and checks its signature before installing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit builds a new StartTest for each test method, so each test gets its own Host and
	 * nothing in it carries over.
	 */
	final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		Host.resetServer();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * True if any intent in host.started names cls as its component. Intents with no component,
	 * such as the settings action, are skipped instead of failing on null.
	 */
	boolean startedService(Class<?> cls) {
		for (Intent i : host.started) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void splashWithoutASavedUserGoesToLogin() {
		// With no saved login, routing is done once the login screen shows. The splash must then
		// be finishing, and the version service must have been started as well.
		Activity splash = host.launch();
		host.waitFor("login", 10000, () -> ScreensTest.showing(host, LoginActivity.class) != null);
		assertTrue(splash.isFinishing());
		assertNull(ScreensTest.showing(host, MainTabActivity.class));
		assertTrue(startedService(VersionDownloadService.class));
	}

	@Test
	public void splashWithASavedUserGoesToTheMainTabs() {
		Host.saveLogin();
		Activity splash = host.launch();
		host.waitFor("main tabs", 10000, () -> ScreensTest.showing(host, MainTabActivity.class) != null);
		assertTrue(splash.isFinishing());
		assertNull(ScreensTest.showing(host, LoginActivity.class));
	}

	@Test
	public void noNetworkAsksForTheSettingsOrCloses() {
		// A null active network makes the splash take the device as offline.
		shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Activity splash = host.launch();
		host.waitFor("the no-network dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络未连接上,确认去设置网络吗？", shadowOf(ask).getMessage().toString());
		assertEquals("取消", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// OK opens the wireless settings, so the last recorded intent carries that action. The
		// splash stays open so it can ask again on return.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, host.started.get(host.started.size() - 1).getAction());
		assertFalse(splash.isFinishing());

		// back from the settings, still offline: asked again; Cancel closes without routing
		host.activities.get(0).pause().resume();
		// The second dialog must be a new object, not the first one still showing.
		host.waitFor("the dialog again", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After Cancel, the splash finishes and is still the only tracked activity, and the
		// version service was never started.
		host.run(500);
		assertTrue(splash.isFinishing());
		assertEquals(1, host.activities.size());
		assertFalse(startedService(VersionDownloadService.class));
	}

	@Test
	public void versionServiceOffersTheNewerVersionAndOkDownloadsItAndItsSignatureCheckRefusesIt() throws Exception {
		host.launch();
		host.waitFor("the version dialog", 10000, () -> ScreensTest.showing(host, DialogVersionActivity.class) != null);
		DialogVersionActivity version = ScreensTest.showing(host, DialogVersionActivity.class);
		assertEquals("mobile.rental.example/files/shortrent-1.1.apk", version.getIntent().getStringExtra("apkurl"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("当前版本为V1.0，不是最新版本"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the stand-in's APK is not signed as this app: it is saved, checked and not installed
		host.waitFor("the check's verdict", 15000, () -> "安装包校验失败，请重新下载".equals(ShadowToast.getTextOfLatestToast()));
		// The APK is expected under cyneno/files on external storage when that is mounted,
		// otherwise in the app's files directory, and must match the served file byte for byte.
		File apk = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? new File(Environment.getExternalStorageDirectory(), "cyneno/files") : Host.app().getFilesDir(), "shortrent-1.1.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/shortrent-1.1.apk")), Files.readAllBytes(apk.toPath()));
		// No ACTION_VIEW intent means no install was started. The progress dialog must be closed,
		// the version dialog finishing, and the login screen showing.
		assertFalse(host.started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		assertTrue(version.isFinishing());
		assertNotNull(ScreensTest.showing(host, LoginActivity.class));
	}
}
