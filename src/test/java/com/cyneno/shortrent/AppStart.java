/*
 * Robolectric smoke run that launches the app through Host and pumps it for a set number of
 * seconds. It then writes a PNG of every screen still alive, in the order the screens were
 * started.
 */
package com.cyneno.shortrent;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): opens the launcher under Robolectric, runs the host for a while,
 * prints which screens show, bottom first, and saves each one's picture to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch();
		// The system property start.seconds sets the run time; when it is absent, 8 seconds gives
		// 8000 ms.
		host.run(Long.getLong("start.seconds", 8) * 1000);
		for (ActivityController<? extends Activity> c : host.activities) {
			Activity screen = c.get();
			if (!screen.isFinishing()) {
				String file = "target/screen-" + screen.getClass().getSimpleName() + ".png";
				// Native graphics mode, set on the class, is what lets the window draw into real
				// pixels.
				Host.screenshot(screen, file);
				System.out.println("Showing: " + screen.getClass().getName() + " (" + file + ")");
			}
		}
	}
}
