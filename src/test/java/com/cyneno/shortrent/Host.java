/*
 * Plays the Android system's part around the app under Robolectric. start builds an activity,
 * pausing the one beneath and, unless the new window floats, stopping it. pump advances the main
 * looper 100 ms, then acts on what the app asked for meanwhile: activity starts, service stops and
 * starts, finishing activities and their results, and the screen that returns to the front.
 * waitFor and run repeat pump against real time, and close tears everything down; the collections
 * below are shared by all of these.
 */
package com.cyneno.shortrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import com.cyneno.im.XmppManager;
import com.cyneno.shortrent.service.ShareData;

/**
 * Robolectric as the app's host: it does the system's part and no more. It starts each activity
 * and service that the app starts, stops and destroys what the app finishes or stops, and lets the
 * main looper and the clock run.
 */
public class Host {
	/**
	 * Every activity the host built, oldest first, including finished and destroyed ones; current
	 * and controller search it.
	 */
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Keyed by service class name; insertion order is kept, so close destroys services in the
	 * order they started.
	 */
	public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** every intent the app asked to start, in order, including those for other apps */
	public final List<Intent> started = new ArrayList<>();
	/**
	 * For each activity, the one that was in front when it started, or null for the first; results
	 * travel back along this link.
	 */
	private final Map<ActivityController<?>, ActivityController<? extends Activity>> callers = new HashMap<>();
	/**
	 * Controllers the host has paused or stopped, so pump resumes or restarts each one just once
	 * when it returns to the front.
	 */
	private final Set<ActivityController<?>> paused = new HashSet<>(), stopped = new HashSet<>();
	/**
	 * Intents the front activity started with a request code of zero or more, waiting for their
	 * activity to finish.
	 */
	private final List<Intent> forResult = new ArrayList<>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the rental service's stand-in goes back to its data file */
	public static void resetServer() throws IOException {
		stub("reset");
	}

	/** the stand-in answers the next call of an API method, or fetch of a file, with HTTP 500 */
	public static void failNext(String name) throws IOException {
		stub("fail?name=" + name);
	}

	private static void stub(String path) throws IOException {
		try (InputStream in = new URL("http://mobile.rental.example/stub/" + path).openStream()) {
			// The body is read and dropped, because only the request's effect on the server
			// matters; an error status surfaces as an IOException from openStream.
			in.readAllBytes();
		}
	}

	/** the login the app keeps after the landlord's successful login (LoginActivity.searchSuccessful) */
	public static void saveLogin() {
		ShareData.setInt(app(), "userid", 1001);
		ShareData.setString(app(), "username", "landlord");
		ShareData.setString(app(), "password", "123456");
		ShareData.setString(app(), "usernick", "王房东");
		ShareData.setString(app(), "headimag", "http://mobile.rental.example/files/head_1001.png");
	}

	/** starts the launcher as a user's tap on the icon does */
	public Activity launch() {
		return start(new Intent(app(), PigShortRentActivity.class));
	}

	public <T extends Activity> T start(Intent intent) {
		started.add(intent);
		ActivityController<? extends Activity> below = controller(current());
		// The screen below is paused before the new one is created, as on a device; a screen
		// already paused stays as it is.
		if (below != null && !paused.contains(below)) {
			below.pause();
			paused.add(below);
		}
		@SuppressWarnings("unchecked")
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) load(intent), intent);
		activities.add(c);
		callers.put(c, below);
		// setup takes the new activity through create, start and resume, so it is visible when
		// start returns.
		c.setup();
		// a dialog leaves the screen beneath it visible: paused, not stopped
		if (below != null && !c.get().getWindow().isFloating() && !stopped.contains(below)) {
			below.stop();
			stopped.add(below);
		}
		return c.get();
	}

	/** one round of the host's work; true when it started or ended anything */
	public boolean pump() {
		// Moves the clock ahead 100 ms and runs whatever the main looper has due in that time,
		// which is when the app makes its starts and stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		boolean changed = false;
		ShadowApplication sa = shadowOf(app());
		Intent next;
		while ((next = sa.getNextStartedActivity()) != null) {
			changed = true;
			// Other apps' activities are only recorded, never built.
			if (ours(next)) {
				start(next);
			} else {
				started.add(next);
			}
		}
		// a stop and a start in one round come from a restart (stopService, then startService)
		while ((next = sa.getNextStoppedService()) != null) {
			// Stops are taken before starts, so on a restart the old instance is destroyed and the
			// start loop below creates a fresh one.
			ServiceController<? extends Service> s = services.remove(next.getComponent().getClassName());
			if (s != null) {
				changed = true;
				s.destroy();
			}
		}
		while ((next = sa.getNextStartedService()) != null) {
			changed = true;
			started.add(next);
			String name = next.getComponent().getClassName();
			ServiceController<? extends Service> s = services.get(name);
			if (s == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) load(next);
				s = Robolectric.buildService(cls, next).create();
				services.put(name, s);
			}
			// The start id is the size of started, so it grows with every start: a start recorded
			// as the third intent gets id 3.
			s.withIntent(next).startCommand(0, started.size());
		}
		ShadowActivity front = current() == null ? null : shadowOf(current());
		for (ShadowActivity.IntentForResult r; front != null && (r = front.getNextStartedActivityForResult()) != null;) {
			// A negative request code is a plain start that returns no result, so it is not
			// tracked.
			if (r.requestCode >= 0) {
				forResult.add(r.intent);
			}
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				changed = true;
				c.pause().stop().destroy();
				ActivityController<? extends Activity> caller = callers.get(c);
				Intent intent = c.get().getIntent();
				// removeIf drops the matching request, so a result is delivered once, and only to
				// a caller that is still alive.
				if (caller != null && forResult.removeIf(intent::filterEquals) && !caller.get().isDestroyed()) {
					shadowOf(caller.get()).receiveResult(intent, shadowOf(c.get()).getResultCode(),
							shadowOf(c.get()).getResultIntent());
				}
			}
		}
		// the screen that comes to the front again
		ActivityController<? extends Activity> top = controller(current());
		// A stopped screen is restarted and then resumed; a screen that was only paused, such as
		// one under a closed dialog, is just resumed.
		if (top != null && stopped.remove(top)) {
			top.restart();
		}
		if (top != null && paused.remove(top)) {
			changed = true;
			top.resume();
		}
		return changed;
	}

	/**
	 * runs the host until cond holds, or fails after ms of real time. cond is read only after a
	 * round that started and ended nothing: app code that runs late in a round (a controller runs
	 * the looper) may ask for what only the next round does.
	 */
	public void waitFor(String what, long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		// changed starts false, so cond is checked before the first round; after that it is
		// checked only after a round that changed nothing.
		for (boolean changed = false; changed || !cond.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; showing " + current());
			}
			changed = pump();
			if (!changed) {
				// Idle rounds sleep 20 ms so the app's own threads and the network get time.
				nap();
			}
		}
	}

	/** runs the host for ms of real time */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (!pump()) {
				nap();
			}
		}
	}

	/** ends the app as the system does when its process goes: every service and screen is destroyed */
	public void close() {
		// Services are destroyed first, then every activity not yet destroyed, and the looper is
		// drained so their posted work runs.
		for (ServiceController<? extends Service> s : services.values()) {
			s.destroy();
		}
		services.clear();
		for (ActivityController<? extends Activity> c : activities) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// the IM service disconnects on its own thread; the next test's login must not meet this one
		for (long end = System.currentTimeMillis() + 10000; XmppManager.getConnection() != null
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			nap();
		}
	}

	/** the screen in front: the newest activity still alive */
	public Activity current() {
		// Searches from newest to oldest; returns null once every screen has finished.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) {
				return a;
			}
		}
		return null;
	}

	public ActivityController<? extends Activity> controller(Activity a) {
		for (ActivityController<? extends Activity> c : activities) {
			// Matched by identity, so an activity the host did not build, such as a tab's embedded
			// screen, gives null.
			if (c.get() == a) {
				return c;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> s = services.get(cls.getName());
		// Null when the service is not running under the host.
		return s == null ? null : (T) s.get();
	}

	/** the window of a showing activity drawn into a PNG (needs native graphics) */
	public static void screenshot(Activity a, String file) throws IOException {
		View root = a.getWindow().getDecorView().getRootView();
		// The root view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void nap() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean ours(Intent intent) {
		// An intent with no component is treated as another app's.
		return intent.getComponent() != null
				&& app().getPackageName().equals(intent.getComponent().getPackageName());
	}

	private static Class<?> load(Intent intent) {
		try {
			// A missing class fails the test instead of the app.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
