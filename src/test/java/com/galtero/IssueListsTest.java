package com.galtero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;

import com.galtero.downloader.VerticalPageLoader;
import com.galtero.origin.Issue;
import com.galtero.stubserver.StubServer;
import com.galtero.ui.MyImageView;
import com.galtero.ui.PageNavigator;
import com.jalrevo.theactuary.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The reader's Thumbs, Contents and Advertisers lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueListsTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		// the reader's vertical page loader is a singleton the app never shuts down (its process dies):
		// shut it down here, once its work is done, or the next test's reader gets it bound to this test's
		// closed database
		AppDriver.idleFor(1000);
		VerticalPageLoader.getInstance().shutdown();
		AppDriver.endApp();
		StubServer.stop();
	}

	/** The Thumbs button shows every page's thumbnail; a tap opens the reader at that page. */
	@Test
	public void thumbnailsOpenTheReaderAtTheTappedPage() {
		Activity thumbs = toolbar(openReader(12), "thumbs");
		Gallery gallery = (Gallery) thumbs.findViewById(R.id.page_thumbs);
		assertEquals(Arrays.asList(1201, 1202, 1203, 1204), thumbnailPageIds(gallery));

		List<MyImageView> shown = new ArrayList<MyImageView>();
		collectThumbs(gallery, shown);
		tap(thumbs, shown.get(1)); // page 2
		Intent reader = next();
		assertEquals(PageActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(12, reader.getIntExtra("issueId", -1));
		// pageNum counts from 0, so the second thumbnail gives 1.
		assertEquals(1, reader.getIntExtra("pageNum", -1));
		assertTrue(thumbs.isFinishing());
	}

	/** The Contents button lists the issue's articles; the note opens the article, the title its page. */
	@Test
	public void contentsRowsOpenTheArticleAndItsPage() {
		Activity contents = toolbar(openReader(12), "contents");
		ListView list = (ListView) contents.findViewById(R.id.content_list);
		assertEquals(Arrays.asList("Editorial", "Pricing in a low-rate world", "Reserving notes"),
				AppDriver.visibleTexts(list));

		// The note and the title in the same row lead to different places: the note to the
		// article, the title to its page.
		list.getChildAt(1).findViewById(R.id.content_note).performClick();
		Activity article = AppDriver.followStarted();
		assertTrue(article instanceof ArticleActivity);
		String shown = AppDriver.visibleTexts(article.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("Pricing in a low-rate world") && shown.contains("A. Smith")
				&& shown.contains("Low interest rates change"));

		list.getChildAt(1).findViewById(R.id.content_title).performClick();
		Intent reader = next();
		assertEquals(PageActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(12, reader.getIntExtra("issueId", -1));
		// Counting from 0, 2 is the third page.
		assertEquals(2, reader.getIntExtra("pageNum", -1));
		assertTrue(contents.isFinishing());
	}

	/** The Advertisers button lists the advertisers; web site, e-mail, call and page each go where they say. */
	@Test
	public void advertiserRowsBrowseMailCallAndJump() {
		Activity advertisers = toolbar(openReader(12), "advertisers");
		ListView list = (ListView) advertisers.findViewById(R.id.advertiser_list);
		assertEquals(Arrays.asList("ACME Re", "Prudent Life"), AppDriver.visibleTexts(list));
		View row = list.getChildAt(1);

		row.findViewById(R.id.ad_url).performClick();
		Intent web = next();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(StubServer.BASE_URL + "files/web/about.html", web.getDataString());

		row.findViewById(R.id.ad_email).performClick();
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@prudent-life.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		row.findViewById(R.id.ad_call).performClick();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+15550101", call.getDataString());

		row.findViewById(R.id.ad_page).performClick();
		Intent reader = next();
		assertEquals(PageActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(3, reader.getIntExtra("pageNum", -1)); // page 4
		assertTrue(advertisers.isFinishing());
	}

	/**
	 * Preview of a protected issue (pages 1-2 of issue 11): the thumbnails and the contents hold only the
	 * preview's pages and a preview page opens; a page outside the preview (here a left presentation page,
	 * as the server may send one) gives "Page is unreachable".
	 */
	@Test
	public void previewLimitsThumbnailsAndContents() {
		Activity page = openPreview(11);

		// a left presentation page before the cover, outside the preview range
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor c = db.query("pages", null, "iid=11 AND sequential_page=1", null, null, null, null);
		c.moveToFirst();
		ContentValues left = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, left);
		c.close();
		// A new id, so the insert adds a second row instead of repeating page 1101.
		left.put("id", 1100);
		// A sequential page below the cover's 1 puts this page first in the thumbnails.
		left.put("sequential_page", -2);
		db.insert("pages", null, left);

		Activity thumbs = toolbar(page, "thumbs");
		Gallery gallery = (Gallery) thumbs.findViewById(R.id.page_thumbs);
		assertEquals(Arrays.asList(1100, 1101, 1102), thumbnailPageIds(gallery));
		List<MyImageView> shown = new ArrayList<MyImageView>();
		collectThumbs(gallery, shown);

		// Cleared so the toast read below is the one this tap raises.
		ShadowToast.reset();
		tap(thumbs, shown.get(0)); // the left page
		// No activity starts for a page outside the preview.
		assertNull(next());
		assertEquals("Page is unreachable", ShadowToast.getTextOfLatestToast());

		tap(thumbs, shown.get(1)); // the cover, in the preview
		Intent reader = next();
		assertEquals(PageActivity.class.getName(), reader.getComponent().getClassName());
		// The cover is page 0.
		assertEquals(0, reader.getIntExtra("pageNum", -1));

		// the toolbar offers Contents once the issue's articles are stored; started as PageNavigator does
		page.startActivity(new Intent(page, ContentsActivity.class).putExtra("pageId", 1101).putExtra("issueId", 11));
		Activity contents = AppDriver.followStarted();
		ListView list = (ListView) contents.findViewById(R.id.content_list);
		// The contents load after the activity starts, so rows are waited for.
		assertTrue(AppDriver.idleUntil(() -> list.getChildCount() > 0, 10000));
		assertEquals(Arrays.asList("Longevity risk"), AppDriver.visibleTexts(list)); // page 2; page 3's article left out
	}

	// ---- helpers

	/** Opens the issue as the user does: its catalogue cover, LoginActivity, DownloadDlgActivity's "View online". */
	static Activity openReader(int issueId) {
		List<Activity> reached = AppDriver.launch();
		// launch returns the activities in the order they were reached; the last one is the
		// catalogue.
		Activity cat = reached.get(reached.size() - 1);
		assertTrue(AppDriver.idleUntil(() -> AccessTest.cover(cat, issueId) != null, 10000));
		AccessTest.cover(cat, issueId).performClick();
		AppDriver.followStarted(); // LoginActivity
		// A one-element array lets the lambda hand back the activity it found, since a lambda
		// cannot assign a local variable.
		Activity[] dlg = new Activity[1];
		assertTrue(AppDriver.idleUntil(() -> (dlg[0] = followActivity()) != null, 10000));
		View online = dlg[0].findViewById(R.id.dl_dlg_view_online_btn);
		// The button is enabled only once the dialog has loaded; a click before that is not taken.
		assertTrue(AppDriver.idleUntil(() -> online.isEnabled(), 10000));
		online.performClick();
		return settleReader(AppDriver.followStarted());
	}

	/** Opens a protected issue's preview: its catalogue cover, then LoginActivity's preview button. */
	static Activity openPreview(int issueId) {
		List<Activity> reached = AppDriver.launch();
		Activity cat = reached.get(reached.size() - 1);
		assertTrue(AppDriver.idleUntil(() -> AccessTest.cover(cat, issueId) != null, 10000));
		AccessTest.cover(cat, issueId).performClick();
		Activity login = AppDriver.followStarted();
		View preview = login.findViewById(R.id.previewButton);
		assertTrue(AppDriver.idleUntil(() -> preview.isShown(), 10000));
		// Dropped here, so the activity followed after the click is the reader and not something
		// the login screen started.
		clearStarted();
		preview.performClick();
		Activity[] page = new Activity[1];
		assertTrue(AppDriver.idleUntil(() -> (page[0] = followActivity()) != null, 10000));
		return settleReader(page[0]);
	}

	/** Lets the reader load the issue, answering its first-run help as the system would. */
	static Activity settleReader(Activity page) {
		PageNavigator nav = (PageNavigator) page.findViewById(R.id.pages_buttons);
		// Cleared so that the wait below ends only on a page id that this reader sets.
		nav.getState().set("pageId", null); // the toolbar state outlives activities
		// first run: the reader shows the help first and goes on when it returns
		Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The help screen comes only on the first run. Any other intent taken here is not
		// followed, and clearStarted drops the rest.
		if (help != null && help.getComponent().getClassName().equals(HelpActivity.class.getName()))
			shadowOf(page).receiveResult(help, Activity.RESULT_OK, null);
		assertTrue(AppDriver.idleUntil(() -> nav.getState().get("pageId") != null, 10000));
		// Emptied so that later calls to next() return only what the test's own taps start.
		clearStarted();
		return page;
	}

	/** Presses a button of the reader's toolbar (thumbs, contents, advertisers); returns the list it opens, filled. */
	static Activity toolbar(Activity reader, String button) {
		PageNavigator nav = (PageNavigator) reader.findViewById(R.id.pages_buttons);
		// Any word other than "thumbs" or "contents" picks the advertisers button.
		View b = button.equals("thumbs") ? nav.getThumbsButton() : button.equals("contents") ? nav.getContentsButton() : nav.getAdvertiserssButton();
		assertEquals(View.VISIBLE, b.getVisibility());
		b.performClick();
		Activity list = AppDriver.followStarted();
		AdapterView<?> v = (AdapterView<?>) list.findViewById(button.equals("thumbs") ? R.id.page_thumbs
				: button.equals("contents") ? R.id.content_list : R.id.advertiser_list);
		// The lists are filled after the activity starts; an adapter with no children is not yet
		// filled.
		assertTrue(AppDriver.idleUntil(() -> v.getAdapter() != null && v.getChildCount() > 0, 10000));
		return list;
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void clearStarted() {
		while (next() != null)
			;
	}

	/** Follows the next started activity, skipping intents for other apps (e.g. the browser). */
	static Activity followActivity() {
		Intent i;
		// An intent with no component is for another app; it is taken off the queue and not
		// followed.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null && i.getComponent() == null)
			next();
		return AppDriver.followStarted();
	}

	/** The pages of every thumbnail in the list, in order, once each shows its downloaded image. */
	static List<Integer> thumbnailPageIds(Gallery gallery) {
		List<Integer> ids = new ArrayList<Integer>();
		// the adapter shows a 113x135 "wait" picture until the 96x128 thumbnail is downloaded
		assertTrue(AppDriver.idleUntil(() -> {
			// Cleared on every try, so a failed pass leaves no partial list behind.
			ids.clear();
			for (int p = 0; p < gallery.getAdapter().getCount(); p++) {
				List<MyImageView> views = new ArrayList<MyImageView>();
				// With no view to reuse, the adapter builds a view for every position, including
				// those the Gallery has not laid out.
				collectThumbs(gallery.getAdapter().getView(p, null, gallery), views);
				for (MyImageView v : views) {
					// A width of 96 tells the downloaded thumbnail from the 113-wide wait picture;
					// the cast assumes the adapter always sets a bitmap drawable.
					if (((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() != 96)
						return false;
					ids.add(((Issue.Page) v.getTag()).getId());
				}
			}
			return true;
		}, 10000));
		return ids;
	}

	static void collectThumbs(View v, List<MyImageView> out) {
		if (v instanceof MyImageView && v.getVisibility() == View.VISIBLE)
			out.add((MyImageView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectThumbs(((ViewGroup) v).getChildAt(i), out);
	}

	/** A finger tap on the view's centre; lets the list's scroll animation run out. */
	static void tap(Activity a, View v) {
		int[] l = new int[2];
		v.getLocationInWindow(l);
		// Window coordinates match what the decor view expects from dispatched touch events.
		float x = l[0] + v.getWidth() / 2f, y = l[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger lifts 50 ms after going down, well short of a long press.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// the clock stands still while the looper idles: step it, or the scroll never ends
		for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			// At most 200 steps of 16 ms, which is 3.2 s of clock, before giving up on the scroll.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}
}
