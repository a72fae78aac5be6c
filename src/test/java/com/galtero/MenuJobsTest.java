package com.galtero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.stubserver.StubServer;
import com.galtero.ui.IssueView;
import com.galtero.ui.toolbar.ToolBarState;
import com.jalrevo.theactuary.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Favorites, search, audio/video list, share/contact/website, the page menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuJobsTest {

	/**
	 * Each test reaches the issues through the stub server, so it is started anew before every
	 * test and stopped in tearDown.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		// the app's database outlives the test: sign-ins are forgotten, the downloaded issue goes
		AuthorizationDB2.clearMagazine();
		// Only the download tests leave issue 12 on the device; the check keeps removeIssue for an
		// issue that is actually there.
		if (FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(12))
			FullIssueDownloadProcessor.getInstance().removeIssue(12);
		StubServer.stop();
		// goOffline leaves the shadow network DISCONNECTED, so it is set back and broadcast after
		// the server stops.
		setNetwork(NetworkInfo.State.CONNECTED); // the app's ConnectivityMon outlives the test
	}

	/** Catalogue -> cover of the issue -> LoginActivity -> DownloadDlgActivity -> View online -> PageActivity. */
	static PageActivity openIssue(int issueId) {
		return openIssue(issueId, null, null);
	}

	/** The same for a protected issue, signing in on the login form. */
	static PageActivity openIssue(int issueId, String login, String password) {
		List<Activity> reached = AppDriver.launch();
		// launch returns the screens it passed through; the last one is the catalogue.
		clickCover(reached.get(reached.size() - 1), issueId);
		// The login form is always started, and a free issue passes it without input.
		LoginActivity form = start(LoginActivity.class);
		if (login != null) {
			Button signIn = form.findViewById(R.id.authButton);
			// Typing before the button is shown and enabled would be lost or the click ignored, so
			// the wait comes first (20 s cap).
			assertTrue(AppDriver.idleUntil(() -> signIn.isShown() && signIn.isEnabled(), 20000));
			((EditText) form.findViewById(R.id.loginText)).setText(login);
			((EditText) form.findViewById(R.id.pwdText)).setText(password);
			signIn.performClick();
		}
		DownloadDlgActivity dlg = start(DownloadDlgActivity.class);
		Button online = dlg.findViewById(R.id.dl_dlg_view_online_btn);
		assertTrue(AppDriver.idleUntil(online::isEnabled, 20000));
		online.performClick();
		return startReader();
	}

	/** Starts the reader the app asked for; the help screen shown on first reading is closed; waits for the pages. */
	static PageActivity startReader() {
		PageActivity page = start(PageActivity.class);
		// A one-element array lets the lambda hand the help intent out of the wait.
		Intent[] help = new Intent[1];
		// The wait ends on either event: the help is asked for only on the first reading in a run,
		// otherwise pages appear directly.
		assertTrue(AppDriver.idleUntil(() -> (help[0] = nextStarted(HelpActivity.class)) != null || pagesShown(page), 20000));
		if (help[0] != null)
			shadowOf(page).receiveResult(help[0], Activity.RESULT_CANCELED, null);
		assertTrue(AppDriver.idleUntil(() -> pagesShown(page), 20000));
		// Lets the reader load the pages after the first before the test goes on.
		AppDriver.idleFor(2000);
		return page;
	}

	static boolean pagesShown(PageActivity page) {
		// A null adapter means no page list yet; an empty one counts as not shown either.
		return gallery(page).getAdapter() != null && gallery(page).getAdapter().getCount() > 0;
	}

	/** Waits for the app to start an activity of that class and starts it, passing over other intents (the news page, ..). */
	static <T extends Activity> T start(Class<T> cls) {
		// Built from the app's own intent, so the activity gets the extras the app put in.
		return Robolectric.buildActivity(cls, waitStarted(cls)).setup().get();
	}

	static Intent waitStarted(Class<? extends Activity> cls) {
		Intent[] found = new Intent[1];
		assertTrue("not started: " + cls.getSimpleName(), AppDriver.idleUntil(() -> (found[0] = nextStarted(cls)) != null, 20000));
		return found[0];
	}

	/** The next intent started for that class, passing over the others; null if none yet. */
	static Intent nextStarted(Class<? extends Activity> cls) {
		// getNextStartedActivity removes each intent from the queue, so the ones passed over are
		// gone; implicit intents (no component) are skipped too.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
				return next;
		return null;
	}

	/** The favorite corner with a note stores the page; My favorites lists it, opens it, and Edit / Delete removes it. */
	@Test
	public void favorites() throws Exception {
		PageActivity page = openIssue(12);
		tap(page, 290, 40); // top-right corner of the cover at fit-to-screen zoom
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.add_favorite_comment)).setText("pricing notes");
		dlg.findViewById(R.id.add_favorite_done).performClick();
		// the user moves on to page 3 (a swipe)
		gallery(page).setSelection(2);
		AppDriver.idleFor(1000);
		// The toolbar state keeps the same zero-based index.
		assertEquals(2, ToolBarState.getInstance().get(PageActivity.PAGENUM_KEY));

		shadowOf(page).clickMenuItem(R.id.mi_my_favorites);
		MyFavoritesActivity fav = start(MyFavoritesActivity.class);
		ListView list = fav.findViewById(R.id.my_favorite_list);
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter() != null, 20000));
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Row texts in order: issue name, page name, note.
		assertEquals(Arrays.asList("March 2014", "Cover", "pricing notes"), AppDriver.visibleTexts(row));
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.my_favorite_thumb)).getDrawable()).getBitmap());

		// a tap opens the reader at that page
		list.performItemClick(row, 0, 0);
		// The reader started MyFavoritesActivity for a result; the tap only shows once that result
		// is handed back.
		returnResult(page, fav);
		// The favorite was stored on the cover, position 0, while the reader stood at 2.
		assertTrue(AppDriver.idleUntil(() -> gallery(page).getSelectedItemPosition() == 0, 20000));

		// Edit, check it and a favorite of another issue, Delete
		GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().execSQL("insert into favorites select mid, 11, pagenum, note, pagename, url from favorites");
		shadowOf(page).clickMenuItem(R.id.mi_my_favorites);
		fav = start(MyFavoritesActivity.class);
		ListView list2 = fav.findViewById(R.id.my_favorite_list);
		assertTrue(AppDriver.idleUntil(() -> list2.getAdapter() != null, 20000));
		// Menu item 0 is the Edit item that shows the check boxes.
		shadowOf(fav).clickMenuItem(0);
		for (int i = 0; i < 2; i++)
			list2.getAdapter().getView(i, null, list2).findViewById(R.id.my_favorite_check).performClick();
		fav.findViewById(R.id.my_favorite_delete_btn).performClick();
		assertEquals(0, list2.getAdapter().getCount());
		// Both the list and the table must be empty; the adapter alone could hide leftover rows.
		assertEquals(0, favoriteRows());
	}

	/** Online search through the server's search; a hit opens that issue and page. */
	@Test
	public void searchOnline() throws Exception {
		PageActivity page = openIssue(12);
		shadowOf(page).clickMenuItem(R.id.mi_search);
		SearchActivity search = start(SearchActivity.class);
		ListView results = search(search, "podcast");
		assertEquals(1, results.getAdapter().getCount());
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("March 2014", ((TextView) row.findViewById(R.id.search_issue)).getText().toString());
		results.performItemClick(row, 0, 0);
		returnResult(page, search);
		// Page indexes of hits count from 1, gallery positions from 0: the hit on page 2 lands on
		// position 1.
		assertTrue(AppDriver.idleUntil(() -> gallery(page).getSelectedItemPosition() == 1, 20000));
	}

	/** With no connection, the search runs over the downloaded issue's offline keywords. */
	@Test
	public void searchOffline() throws Exception {
		// The issue is downloaded while online; offline, only its stored keywords can answer.
		Activity catalogue = download(12);
		goOffline();
		// Offline, the cover opens the downloaded issue in the reader without the login and
		// download screens.
		clickCover(catalogue, 12);
		PageActivity page = startReader();
		shadowOf(page).clickMenuItem(R.id.mi_search);
		SearchActivity search = start(SearchActivity.class);
		ListView results = search(search, "podcast");
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		returnResult(page, search);
		assertTrue(AppDriver.idleUntil(() -> gallery(page).getSelectedItemPosition() == 1, 20000));
	}

	/** The issue's audio list; play gives the player intent, the page icon jumps to the page in the reader. */
	@Test
	public void audioList() throws Exception {
		PageActivity page = openIssue(12);
		assertTrue(menu(page).findItem(R.id.mi_audio).isVisible());
		assertTrue(menu(page).findItem(R.id.mi_video).isVisible());
		shadowOf(page).clickMenuItem(R.id.mi_audio);
		MediaListActivity media = start(MediaListActivity.class);
		ListView list = media.findViewById(R.id.media_list);
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter() != null, 20000));
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Editor's podcast", ((TextView) row.findViewById(R.id.media_title)).getText().toString());
		row.findViewById(R.id.media_play).performClick();
		// The player is an implicit ACTION_VIEW intent on the media list's own queue.
		Intent play = shadowOf(media).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/*", play.getType());
		// Not downloaded, so the media is streamed from the server's URL.
		assertEquals(StubServer.BASE_URL + "files/12/media/podcast.mp3", play.getDataString());
		// The page icon moves the reader directly; no result is handed back here.
		row.findViewById(R.id.media_page).performClick();
		assertTrue(AppDriver.idleUntil(() -> gallery(page).getSelectedItemPosition() == 1, 20000));
	}

	/** Share, contact us and publisher website give their intents with the publication's data. */
	@Test
	public void shareContactWebsite() throws Exception {
		PageActivity page = openIssue(12);
		shadowOf(page).clickMenuItem(R.id.mi_share);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("The Actuary Android App", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(page.getString(R.string.APP_MARKET_URL), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(page).clickMenuItem(R.id.mi_contacts_us);
		// The started intent is a chooser; the mail intent is carried inside it in EXTRA_INTENT.
		Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "editor@theactuary.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		assertTrue(menu(page).findItem(R.id.mi_publisher_website).isVisible());
		shadowOf(page).clickMenuItem(R.id.mi_publisher_website);
		Intent site = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://www.theactuary.example/", site.getDataString());
	}

	/**
	 * Audio, Video, website and wishlist show only when the issue has them: issue 10 has an interview but no
	 * video, its archive entry no website, and the wishlist off (issue 12 has them all: audioList,
	 * shareContactWebsite, menuShowsWishlistOnlyWithItems).
	 */
	@Test
	public void menuShowsItemsOnlyWhenTheIssueHasThem() throws Exception {
		// Issue 10 is protected, so it is opened by signing in.
		PageActivity page = openIssue(10, "carol", "annuity");
		// A wishlist row is added so that only the issue's own setting can hide the wishlist item.
		addToWishlist();
		Menu menu;
		try {
			menu = menu(page);
		} finally {
			// Cleared in finally: the database outlives the test and the row would show the item
			// in other tests.
			clearWishlist();
		}
		assertTrue(menu.findItem(R.id.mi_audio).isVisible());
		assertFalse(menu.findItem(R.id.mi_video).isVisible());
		assertFalse(menu.findItem(R.id.mi_publisher_website).isVisible());
		assertFalse(menu.findItem(R.id.global_wishlist).isVisible());
	}

	/** A search hit of a protected issue opens only inside its preview pages; the others are unreachable. */
	@Test
	public void searchHitsPassTheAccessCheck() throws Exception {
		PageActivity page = openIssue(12);
		AuthorizationDB2.clearMagazine(); // nobody signed in on this device (the database outlives other tests)
		shadowOf(page).clickMenuItem(R.id.mi_search);
		SearchActivity search = start(SearchActivity.class);
		((Spinner) search.findViewById(R.id.select_search_in)).setSelection(1); // all issues
		ListView results = search(search, "solvency");
		// Hits read issue/page, pages counting from 1; all three are in issue 11.
		assertEquals(Arrays.asList("11/1", "11/3", "11/4"), hits(results));
		// Position 1 of the list is the hit "11/3".
		results.performItemClick(null, 1, 1); // page 3, outside February's 2-page preview
		AppDriver.idleFor(3000);
		assertEquals("Page is unreachable", ShadowToast.getTextOfLatestToast());
		// A refused hit leaves the search screen open.
		assertFalse(search.isFinishing());
		results.performItemClick(null, 0, 0); // the cover, in the preview
		returnResult(page, search);
		// The reader switches to issue 11, so the wait checks the issue id as well as the page.
		assertTrue(AppDriver.idleUntil(() -> Integer.valueOf(11).equals(ToolBarState.getInstance().get(PageActivity.ISSUEID_KEY))
				&& pagesShown(page) && gallery(page).getSelectedItemPosition() == 0, 20000));
	}

	/** Offline matching over the keywords: all words, any word, exact phrase, any case; an empty field searches nothing. */
	@Test
	public void offlineSearchMatching() throws Exception {
		Activity catalogue = download(12);
		goOffline();
		clickCover(catalogue, 12);
		PageActivity page = startReader();
		shadowOf(page).clickMenuItem(R.id.mi_search);
		SearchActivity search = start(SearchActivity.class);
		Spinner mode = search.findViewById(R.id.select_mode);
		// Mode 0, all words: order and case of the words do not matter.
		assertEquals(Arrays.asList("12/1"), hits(search(search, "Pricing RESERVING")));
		// Repeated spaces give no empty word that would match nothing.
		assertEquals(Arrays.asList("12/1"), hits(search(search, "pricing  reserving"))); // two spaces between the words
		// Mode 1 is any word: a page with one of them is a hit.
		mode.setSelection(1);
		assertEquals(Arrays.asList("12/2", "12/3"), hits(search(search, "podcast mug")));
		// Mode 2 is the exact phrase: the words must stand together in that order, so reversed
		// words find nothing.
		mode.setSelection(2);
		assertEquals(Arrays.asList("12/1", "12/3"), hits(search(search, "low rate world")));
		assertEquals(Arrays.asList("12/3"), hits(search(search, "year on year"))); // begun again at the second "year"
		assertEquals(Arrays.asList(), hits(search(search, "world rate low")));
		assertEquals(View.VISIBLE, search.findViewById(R.id.searchNoResultsFound).getVisibility());

		// Leaves one result in the list, to see that a blank search does not clear it.
		search(search, "podcast");
		((EditText) search.findViewById(R.id.search_text)).setText("  ");
		search.findViewById(R.id.search_btn).performClick();
		AppDriver.idleFor(500);
		// A field of spaces searches nothing: the previous result stays and no progress is shown.
		assertEquals(1, ((ListView) search.findViewById(R.id.search_result)).getAdapter().getCount());
		assertEquals(View.GONE, search.findViewById(R.id.searchInProgress).getVisibility());
	}

	/** Play gives the downloaded file when the issue was downloaded with its media (here the video list). */
	@Test
	public void mediaPlaysTheDownloadedFile() throws Exception {
		Activity catalogue = download(12, true);
		clickCover(catalogue, 12);
		PageActivity page = startReader();
		shadowOf(page).clickMenuItem(R.id.mi_video);
		MediaListActivity media = start(MediaListActivity.class);
		ListView list = media.findViewById(R.id.media_list);
		assertTrue(AppDriver.idleUntil(() -> list.getAdapter() != null, 20000));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pricing explained", ((TextView) row.findViewById(R.id.media_title)).getText().toString());
		row.findViewById(R.id.media_play).performClick();
		Intent play = shadowOf(media).getNextStartedActivity();
		assertEquals("video/*", play.getType());
		// A downloaded file is handed over as a file: URI, not the server URL.
		assertEquals("file", play.getData().getScheme());
		assertTrue(new File(play.getData().getPath()).isFile());
	}

	/** Issue/page of each hit in the list. */
	static List<String> hits(ListView results) {
		List<String> out = new ArrayList<String>();
		// A null adapter (the no-results case) gives an empty list.
		for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
			OnlineSearchResultsPresentation.Search hit = (OnlineSearchResultsPresentation.Search) results.getAdapter().getItem(i);
			out.add(hit.getIssueId() + "/" + hit.getPageIndex());
		}
		return out;
	}

	/**
	 * The wishlist item shows once the wishlist holds a product (as the product pop-up's "Add to wishlist"
	 * stores it) and the issue has the wishlist on.
	 */
	@Test
	public void menuShowsWishlistOnlyWithItems() throws Exception {
		PageActivity page = openIssue(12);
		// Issue 12 has the wishlist on, yet the item stays hidden while the wishlist is empty.
		assertFalse(menu(page).findItem(R.id.global_wishlist).isVisible());
		addToWishlist();
		try {
			assertTrue(menu(page).findItem(R.id.global_wishlist).isVisible());
		} finally {
			clearWishlist();
		}
		// The menu is built anew on every call, so it sees the cleared table.
		assertFalse(menu(page).findItem(R.id.global_wishlist).isVisible());
	}

	/** The mug of issue 12 in the wishlist, the rows RolloverDialog's "Add to wishlist" writes. */
	static void addToWishlist() {
		ContentValues cv = new ContentValues();
		cv.put("wiid", 12);
		cv.put("wpid", 1203);
		cv.put("wrolloverid", 5);
		GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().insert("wishlist", null, cv);
	}

	static void clearWishlist() {
		GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().delete("wishlist", null, null);
	}

	/** The reader's options menu as the system shows it: created, then prepared. */
	static Menu menu(Activity activity) {
		// PopupMenu serves only to get an empty Menu; create then prepare is the order the system
		// calls them.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Catalogue -> cover -> LoginActivity -> DownloadDlgActivity -> Download; returns the catalogue once the issue is on the device. */
	static Activity download(int issueId) {
		return download(issueId, false);
	}

	static Activity download(int issueId, boolean withMedia) {
		List<Activity> reached = AppDriver.launch();
		Activity catalogue = reached.get(reached.size() - 1);
		clickCover(catalogue, issueId);
		start(LoginActivity.class);
		DownloadDlgActivity dlg = start(DownloadDlgActivity.class);
		Button download = dlg.findViewById(R.id.dl_dlg_download_btn);
		assertTrue(AppDriver.idleUntil(download::isEnabled, 20000));
		((CheckBox) dlg.findViewById(R.id.dl_dlg_media_check)).setChecked(withMedia);
		download.performClick();
		// A full download gets 60 s, longer than the other waits.
		assertTrue(AppDriver.idleUntil(() -> FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(issueId), 60000));
		return catalogue;
	}

	static void clickCover(Activity catalogue, int issueId) {
		IssueView[] cover = new IssueView[1];
		// Null until the catalogue has laid out that issue's cover.
		assertTrue(AppDriver.idleUntil(() -> (cover[0] = AccessTest.cover(catalogue, issueId)) != null, 20000));
		cover[0].performClick();
	}

	/** The device loses its network: the server is gone and the system says so. */
	static void goOffline() {
		// The server goes first, so nothing can still be fetched once the app learns it is
		// offline.
		StubServer.stop();
		setNetwork(NetworkInfo.State.DISCONNECTED);
	}

	static void setNetwork(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// DetailedState.valueOf takes the State name, so only names both enums share work, as
		// CONNECTED and DISCONNECTED; others throw IllegalArgumentException.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state);
		shadowOf(cm).setActiveNetworkInfo(ni);
		// Setting the shadow alone notifies nobody; the broadcast tells the app's receivers.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
		AppDriver.idleFor(500);
	}

	/** Types the words, presses the search button and waits for the results list. */
	static ListView search(SearchActivity search, String words) {
		((EditText) search.findViewById(R.id.search_text)).setText(words);
		search.findViewById(R.id.search_btn).performClick();
		ListView results = search.findViewById(R.id.search_result);
		View none = search.findViewById(R.id.searchNoResultsFound);
		// Either outcome ends the wait: a result list or the no-results label.
		assertTrue(AppDriver.idleUntil(() -> results.getAdapter() != null || none.getVisibility() == View.VISIBLE, 20000));
		return results;
	}

	/** The child finishes; its result goes back to the reader that started it for a result. */
	static void returnResult(PageActivity page, Activity child) {
		assertTrue(AppDriver.idleUntil(child::isFinishing, 20000));
		// The reader's for-result request is popped so its intent and request code match what the
		// reader waits for.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	static AdapterView<?> gallery(PageActivity page) {
		return page.findViewById(R.id.page_gallery);
	}

	static int favoriteRows() {
		// The cursor is closed by try-with-resources.
		try (Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().query("favorites", null, null, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** A finger tap at (x, y) on the screen, and the time a single tap takes to be confirmed. */
	static void tap(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point 50 ms apart, short enough to count as a tap, not a long
		// press.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// 500 ms passes the 300 ms double-tap timeout after which a single tap is confirmed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
