package com.galtero;

import android.app.Activity;

import com.galtero.stubserver.StubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): `mvn -q test -Dtest=AppStart`. Starts the content server with the sample publication,
 * launches the manifest's LAUNCHER activity on a fresh app data folder, lets it settle on the catalogue,
 * prints each activity reached, the visible texts of the last one and the names on its covers, and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer.start();
		try {
			List<Activity> reached = AppDriver.launch();
			Activity last = reached.get(reached.size() - 1);
			// The result is not checked: the printout still runs with whatever is on screen after
			// 30 s.
			AppDriver.idleUntil(() -> !AppDriver.coverNames(last.getWindow().getDecorView()).isEmpty(), 30000);
			// Three more seconds for late drawing before the texts and the screenshot are taken.
			AppDriver.idleFor(3000);
			for (Activity a : reached)
				System.out.println("activity: " + a.getClass().getName());
			System.out.println("texts on " + last.getClass().getSimpleName() + ": "
					+ AppDriver.visibleTexts(last.getWindow().getDecorView()));
			System.out.println("covers on " + last.getClass().getSimpleName() + ": "
					+ AppDriver.coverNames(last.getWindow().getDecorView()));
			System.out.println("screenshot: " + AppDriver.screenshot(last, "start.png").getAbsolutePath());
		} finally {
			// In finally, so a failed start still frees the singletons and the server for the next
			// run.
			AppDriver.endApp();
			StubServer.stop();
		}
	}
}
