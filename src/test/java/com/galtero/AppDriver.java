package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.structure.News;
import com.galtero.ui.IssueView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Drives the app under Robolectric as a user would: follows started activities, waits for downloads. */
public class AppDriver {

	/** The system's side of each activity started through this driver. */
	private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Idles the main looper until the condition holds, for at most the given time. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		// Wall-clock time: background threads such as downloads run in real time, not on the
		// looper's clock.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs main-thread work that is due, including results posted from background threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			// Checked after the condition, so work that lands in the last idle still counts.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// Gives background threads time to post their results.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void idleFor(long ms) {
		// The condition never holds, so this always idles for the whole time.
		idleUntil(() -> false, ms);
	}

	/** Starts the next activity of the app's own that it asked for, as the system would (other apps' intents, such as the browser's, are passed over); null if none. */
	@SuppressWarnings("unchecked")
	public static Activity followStarted() {
		Intent next;
		// Intents for other apps are taken off the queue and dropped.
		do
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (next != null && next.getComponent() == null);
		if (next == null)
			return null;
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
			// Registered so back and endApp can destroy it.
			sControllers.put(c.get(), c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Launches the manifest's LAUNCHER activity and follows what it starts; returns every activity reached. */
	public static List<Activity> launch() {
		// the device's storage: 2 GB free (Robolectric's StatFs reports none by default)
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
		// a new start: what earlier runs asked the system for is past
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<Activity> reached = new ArrayList<Activity>();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launcher).setup();
			sControllers.put(c.get(), c);
			reached.add(c.get());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// Follows the chain until nothing more is asked for, e.g. storage choice, then catalogue.
		for (Activity a; (a = followStarted()) != null; )
			reached.add(a);
		return reached;
	}

	/**
	 * Presses Back on an activity that this driver started; when it finishes, the system pauses, stops and
	 * destroys it. Back on the catalogue is the app's own exit, which shuts its downloaders and databases down.
	 */
	public static void back(Activity activity) {
		activity.onBackPressed();
		ActivityController<? extends Activity> c = sControllers.remove(activity);
		// c is null for activities not started through this driver; those are left to whoever
		// built them.
		if (activity.isFinishing() && c != null)
			c.close();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ends the app's run as the end of its process would: the system destroys every activity still alive, and
	 * what the app's own exit (Back on the catalogue) shuts down is shut down if that exit hasn't run, so the
	 * next test starts on fresh singletons. For the end of a test or of the start command.
	 */
	public static void endApp() {
		shadowOf(Looper.getMainLooper()).idle();
		for (ActivityController<? extends Activity> c : sControllers.values())
			c.close();
		sControllers.clear();
		GalteRoApplication app = GalteRoApplication.getInstance();
		// A null downloader means the app's own exit has already shut everything down.
		if (app.getIssueListPartialDownloader() != null) {
			News.resetNews();
			app.shutdownDownloaders();
			app.shutdownDatabase();
		}
	}

	public static List<String> visibleTexts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	/** Names of the issues whose covers (IssueView, the names are drawn) are on screen, in view order. */
	public static List<String> coverNames(View v) {
		List<String> out = new ArrayList<String>();
		collectCovers(v, out);
		return out;
	}

	private static void collectCovers(View v, List<String> out) {
		// A hidden subtree is skipped, so covers removed by the title filter drop out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof IssueView && v.getTag() instanceof IssueListPartialDownloader.Magazine.Issue)
			out.add(((IssueListPartialDownloader.Magazine.Issue) v.getTag()).getIssueName());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectCovers(((ViewGroup) v).getChildAt(i), out);
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Saves the activity's window as a PNG (needs @GraphicsMode(NATIVE)). */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Before layout the window has no size, so 480x800 is used.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; under Maven this is the project's target folder.
		File f = new File("target", name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless; the quality argument is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
