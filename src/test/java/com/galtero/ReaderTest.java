package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.VerticalPageLoader;
import com.galtero.stubserver.StubServer;
import com.galtero.ui.IssueView;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.PageNavigator;
import com.jalrevo.theactuary.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The reader (PageActivity, HelpActivity, InterstitialActivity), reached as a user reaches it:
 * catalogue cover, login screen, download dialog "View online" (or "Preview"), against the content server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

	/**
	 * Every activity a test starts, so endRun and close can destroy it.
	 */
	private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void startServer() throws Exception {
		// the gallery reports a new selection once, after its layout, as Android does (not at once as well)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		StubServer.start();
	}

	@After
	public void stopServer() {
		endRun();
		StubServer.stop();
		// Cleared so that test classes run after this one get Robolectric's default.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The end of the app's run (AppDriver.endApp), once what the screens still load has come in. */
	private void endRun() {
		// Pending loads come in first; destroying the screens under them would end them midway.
		AppDriver.idleFor(1000);
		for (ActivityController<? extends Activity> c : mControllers)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		mControllers.clear();
		// a singleton that keeps the run's application object (a process has one for its life)
		if (GalteRoApplication.getInstance().getIssueListPartialDownloader() != null)
			VerticalPageLoader.getInstance().shutdown();
		// After endApp the next catalogue() starts a new run of the app.
		AppDriver.endApp();
	}

	// ---- reading ----

	@Test
	public void freeIssueOnlinePagesJumpsAndTurnsToSpreads() throws Exception {
		PageActivity page = openOnline(catalogue(), 12);
		// The first reading in a run asks for the help screen before any page.
		closeHelp(page);
		waitForPage(page, "Cover / 4");
		AppDriver.screenshot(page, "reader_first_page.png");
		int header = pixel(page, 160, 40); // the page image's dark blue title band
		// Blue must exceed red by more than 80 of 255 at that point.
		assertTrue(Integer.toHexString(header), Color.blue(header) > Color.red(header) + 80);
		// the PDF layer takes the image's place and draws the same page
		View pdf = gallery(page).getSelectedView().findViewWithTag("pdfLayer");
		assertTrue(AppDriver.idleUntil(() -> pdf.getVisibility() == View.VISIBLE, 10000));
		AppDriver.screenshot(page, "reader_first_page_pdf.png");
		header = pixel(page, 160, 40);
		assertTrue(Integer.toHexString(header), Color.blue(header) > Color.red(header) + 80);
		readFirstPage(page, "Cover / 4");

		// Locator entries count from 0: entry 3 is page 4.
		jump(page, 3);
		waitForPage(page, "4 / 4");
		// the back arrow returns to the page before the jump
		gallery(page).getSelectedView().findViewById(R.id.page_back).performClick();
		waitForPage(page, "Cover / 4");
		// Right-to-left swipe: the next page.
		swipe(page, true);
		waitForPage(page, "2 / 4");
		closeInterstitial(page); // page 2 has one

		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<? extends Activity> c = controller(page);
		// Recreating in landscape replaces the activity, so the new one is taken from the
		// controller.
		c.recreate();
		PageActivity land = (PageActivity) c.get();
		waitForPage(land, "2 - 3 / 4");
		AppDriver.screenshot(land, "reader_spread.png");

		// the toolbar
		PageNavigator bar = (PageNavigator) land.findViewById(R.id.pages_buttons);
		bar.getMenuButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GalteRoApplication.getInstance().isOptionsMenuOpens());
		// Older intents are dropped, so next() sees only what the toolbar buttons ask for.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		bar.getIssuesButton().performClick();
		assertTrue("back to the catalogue", land.isFinishing());
		// The issues button finishes the reader and starts nothing.
		assertNull(next());
		// Parallel arrays: button i opens screen i.
		View[] buttons = { bar.getThumbsButton(), bar.getContentsButton(), bar.getAdvertiserssButton() };
		Class<?>[] screens = { ThumbPageActivity.class, ContentsActivity.class, AdvertisersActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(View.VISIBLE, buttons[i].getVisibility());
			buttons[i].performClick();
			Intent asked = next();
			assertEquals(screens[i].getName(), asked.getComponent().getClassName());
			assertEquals(12, asked.getIntExtra("issueId", -1));
			assertEquals(1202, asked.getIntExtra("pageId", -1)); // the spread's left page
			// next() only peeked; this pops the intent so the next button's request is at the
			// head.
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
	}

	// ---- help ----

	@Test
	public void helpComesBeforeTheFirstPageWithTheServersImage() throws Exception {
		PageActivity page = openOnline(catalogue(), 12);
		// next() leaves the help intent queued for start().
		assertEquals(12, next().getIntExtra(HelpActivity.EXTRA_ISSUE_ID, -1));
		assertNull("no page is loaded while the help is up", gallery(page).getAdapter());
		HelpActivity help = start(HelpActivity.class);
		ImageView image = (ImageView) help.findViewById(R.id.help_image);
		assertTrue(AppDriver.idleUntil(() -> image.getVisibility() == View.VISIBLE, 10000));
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(480, shown.getWidth()); // help/portrait.png
		assertEquals(640, shown.getHeight());
		AppDriver.screenshot(help, "reader_help.png");
		help.findViewById(R.id.help_close).performClick();
		assertTrue(help.isFinishing());
		// The result is matched by an intent naming HelpActivity, as the reader asked for.
		shadowOf(page).receiveResult(new Intent(page, HelpActivity.class), shadowOf(help).getResultCode(), null);
		waitForPage(page, "Cover / 4");
	}

	// ---- interstitials ----

	@Test
	public void pageInterstitialIsShownOnceWithClose() throws Exception {
		PageActivity page = openOnline(catalogue(), 12);
		closeHelp(page);
		readFirstPage(page, "Cover / 4");
		assertNull("the cover has no interstitial", next());
		swipe(page, true);
		Intent asked = next();
		InterstitialActivity ad = start(InterstitialActivity.class);
		// Interstitial page indexes count from 0: 1 is page 2.
		assertEquals(1, asked.getIntExtra(InterstitialActivity.EXTRAS_KEY_PAGEINDEX, -1));
		// the sponsor's image (cream) full screen, and its Close button
		assertTrue(AppDriver.idleUntil(() -> Color.red(pixel(ad, 160, 120)) > 0xf0 && Color.blue(pixel(ad, 160, 120)) < 0xf0, 10000));
		AppDriver.screenshot(ad, "reader_interstitial.png");
		ad.findViewById(R.id.interstitialCloseButton).performClick();
		assertTrue(ad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
		shadowOf(page).receiveResult(asked, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
		close(ad);
		waitForPage(page, "2 / 4");

		swipe(page, false);
		waitForPage(page, "Cover / 4");
		swipe(page, true);
		waitForPage(page, "2 / 4");
		AppDriver.idleFor(1000);
		// Coming back to page 2 in the same reading asks for no interstitial.
		assertNull("seen once in this reading", next());
	}

	// ---- rules ----

	@Test
	public void previewShowsOnlyThePreviewPages() {
		Activity mag = catalogue();
		cover(mag, 11).performClick();
		LoginActivity login = start(LoginActivity.class);
		assertTrue(AppDriver.idleUntil(() -> login.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE, 15000));
		login.findViewById(R.id.previewButton).performClick();
		PageActivity page = start(PageActivity.class);
		closeHelp(page);
		readFirstPage(page, "Cover / 2");
		swipe(page, true);
		waitForPage(page, "2 / 2");
		swipe(page, true);
		// A swipe past the last preview page stays on it.
		waitForPage(page, "2 / 2");
		gallery(page).getSelectedView().findViewById(R.id.page_name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The page locator lists only the 2 preview pages.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
	}

	@Test
	public void readingPositionIsKeptPerIssue() {
		Activity mag = catalogue();
		PageActivity page = openOnline(mag, 12);
		closeHelp(page);
		readFirstPage(page, "Cover / 4");
		jump(page, 3);
		waitForPage(page, "4 / 4");
		leave(page);

		PageActivity again = openOnline(mag, 12);
		// Reopened in the same run, issue 12 resumes at page 4 and asks for no help.
		waitForPage(again, "4 / 4");
		leave(again);

		cover(mag, 11).performClick();
		LoginActivity login = start(LoginActivity.class);
		assertTrue(AppDriver.idleUntil(() -> login.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE, 15000));
		login.findViewById(R.id.previewButton).performClick();
		PageActivity other = start(PageActivity.class);
		closeHelp(other);
		// Issue 11 still starts at its cover: the position is kept per issue.
		waitForPage(other, "Cover / 2");
	}

	@Test
	public void helpIsShownOncePerRunAndNeverAfterDontShow() {
		Activity mag = catalogue();
		PageActivity page = openOnline(mag, 12);
		closeHelp(page);
		readFirstPage(page, "Cover / 4");
		leave(page);
		page = openOnline(mag, 12);
		readFirstPage(page, "Cover / 4");
		assertNull("shown once in this run", next());
		leave(page);

		// the next run shows it again, and "don't show" is kept for the runs after it
		endRun();
		page = openOnline(catalogue(), 12);
		Intent asked = next();
		HelpActivity help = start(HelpActivity.class);
		((CheckBox) help.findViewById(R.id.help_show_check)).performClick();
		help.findViewById(R.id.help_close).performClick();
		shadowOf(page).receiveResult(asked, shadowOf(help).getResultCode(), null);
		readFirstPage(page, "Cover / 4");
		leave(page);
		endRun();
		page = openOnline(catalogue(), 12);
		waitForPage(page, "Cover / 4");
		assertNull(next());
	}

	@Test
	public void uncachedPageWithoutConnectionAlertsAndCloses() {
		Activity mag = catalogue();
		cover(mag, 12).performClick();
		start(LoginActivity.class);
		DownloadDlgActivity dlg = start(DownloadDlgActivity.class);
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		close(dlg);
		// the connection drops before the reader has loaded a page
		StubServer.stop();
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
				NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) mag.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(off);
		mag.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
		PageActivity page = start(PageActivity.class);
		assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 15000));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.noconnection_alert), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}

	// ---- the way to the reader ----

	/** The catalogue after the start, with its covers. */
	private static Activity catalogue() {
		List<Activity> reached = AppDriver.launch();
		Activity mag = reached.get(reached.size() - 1);
		assertTrue(AppDriver.idleUntil(() -> cover(mag, 12) != null, 20000));
		return mag;
	}

	private static IssueView cover(View v, int issueId) {
		if (v instanceof IssueView && v.getTag() instanceof IssueListPartialDownloader.Magazine.Issue
				&& ((IssueListPartialDownloader.Magazine.Issue) v.getTag()).getIssueId() == issueId)
			return (IssueView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				IssueView found = cover(((ViewGroup) v).getChildAt(i), issueId);
				if (found != null)
					return found;
			}
		return null;
	}

	private static IssueView cover(Activity mag, int issueId) {
		return cover(mag.getWindow().getDecorView(), issueId);
	}

	/** The next activity the app asked for, leaving it queued; other apps' screens (browser) are dropped. */
	private static Intent next() {
		Intent i;
		// peek leaves the intent queued; only intents with no component are consumed.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null && i.getComponent() == null)
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return i;
	}

	/** Waits for the app to ask for an activity of that class, and starts it as the system would. */
	private <T extends Activity> T start(Class<T> cls) {
		// Unlike MenuJobsTest.start, an intent for another class is not skipped: the assertion
		// fails on it.
		assertTrue("waiting for " + cls.getSimpleName(), AppDriver.idleUntil(() -> next() != null, 15000));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume to visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		mControllers.add(c);
		return c.get();
	}

	private void close(Activity a) {
		for (ActivityController<? extends Activity> c : mControllers)
			if (c.get() == a && !a.isDestroyed())
				c.pause().stop().destroy();
	}

	private ActivityController<? extends Activity> controller(Activity a) {
		for (ActivityController<? extends Activity> c : mControllers)
			if (c.get() == a)
				return c;
		return null;
	}

	/** Cover tap, login screen (a free issue passes it by itself), download dialog "View online". */
	private PageActivity openOnline(Activity mag, int issueId) {
		cover(mag, issueId).performClick();
		start(LoginActivity.class);
		DownloadDlgActivity dlg = start(DownloadDlgActivity.class);
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		// The dialog is closed before the reader starts, as the system would on leaving it.
		close(dlg);
		return start(PageActivity.class);
	}

	/** The help screen the reader asked for: waits for its image, presses Close and hands the result back. */
	private HelpActivity closeHelp(PageActivity page) {
		Intent asked = next();
		HelpActivity help = start(HelpActivity.class);
		assertTrue(AppDriver.idleUntil(() -> help.findViewById(R.id.help_image).getVisibility() == View.VISIBLE, 10000));
		help.findViewById(R.id.help_close).performClick();
		assertTrue(help.isFinishing());
		shadowOf(page).receiveResult(asked, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
		close(help);
		return help;
	}

	/** The interstitial the reader asked for: waits for its image, presses Close and hands the result back. */
	private void closeInterstitial(PageActivity page) {
		Intent asked = next();
		InterstitialActivity ad = start(InterstitialActivity.class);
		assertTrue(AppDriver.idleUntil(() -> Color.red(pixel(ad, 160, 120)) > 0xf0 && Color.blue(pixel(ad, 160, 120)) < 0xf0, 10000));
		ad.findViewById(R.id.interstitialCloseButton).performClick();
		shadowOf(page).receiveResult(asked, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
		close(ad);
	}

	// ---- in the reader ----

	/** The colour on screen at that point. */
	private static int pixel(Activity a, int x, int y) {
		View root = a.getWindow().getDecorView();
		// The whole window is drawn again on every call; x and y must lie inside its size.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(b));
		return b.getPixel(x, y);
	}

	private static OnePageGallery gallery(Activity page) {
		return (OnePageGallery) page.findViewById(R.id.page_gallery);
	}

	/** The page name label of the page (or spread) in view, "" while its image is not there. */
	private static String shownPage(Activity page) {
		View v = gallery(page).getSelectedView();
		// No page view before the first selection.
		if (v == null)
			return "";
		TextView name = (TextView) v.findViewById(R.id.page_name);
		if (name == null)
			name = (TextView) v.findViewById(R.id.page_name_two);
		return name.getText().toString();
	}

	private static void waitForPage(Activity page, String name) {
		// The real-time cap of 15 s bounds the loop; each round moves the fake clock 16 ms and
		// sleeps 20 ms so background loads can post.
		for (long end = System.currentTimeMillis() + 15000; !name.equals(shownPage(page)) && System.currentTimeMillis() < end; ) {
			animate(16);
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		assertEquals(name, shownPage(page));
	}

	/** The first page, looked at for a moment while the reader loads the pages after it. */
	private static void readFirstPage(Activity page, String name) {
		waitForPage(page, name);
		AppDriver.idleFor(2000);
	}

	/** Lets the main looper run while the clock moves on, so that the gallery's scroll animation ends. */
	private static void animate(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 4) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(4));
			// At most 50 tasks per 4 ms step, so a looper that keeps posting cannot hold the loop.
			for (int n = 0; n < 50 && !looper.isIdle(); n++)
				looper.runOneTask();
		}
	}

	/** A finger swipe over the pages, right to left (next page) or left to right. */
	private static void swipe(Activity page, boolean toNext) {
		View g = gallery(page);
		// 40 px in from each edge; a 320 px gallery goes from 280 to 40, moving through 220, 160
		// and 100.
		int from = toNext ? g.getWidth() - 40 : 40, to = toNext ? 40 : g.getWidth() - 40, y = g.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 3; i++)
			g.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, to, y, 0));
		// One second of fake time lets the gallery's scroll animation end.
		animate(1000);
	}

	/** Back, after a while on the page (what the reader still loads comes in meanwhile). */
	private void leave(PageActivity page) {
		AppDriver.idleFor(1500);
		// Back must finish the reader; close then destroys it as the system would.
		page.onBackPressed();
		assertTrue(page.isFinishing());
		close(page);
	}

	/** Tap on the page name label, then the page locator's entry. */
	private static void jump(Activity page, int entry) {
		gallery(page).getSelectedView().findViewById(R.id.page_name).performClick();
		// The page locator dialog is posted; idling shows it before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(items).performItemClick(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
