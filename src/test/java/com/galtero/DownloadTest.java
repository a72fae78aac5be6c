/*
 * Robolectric tests drive the magazine app from its catalogue through the issue download dialog,
 * with a local stub server supplying the issue files. They then check the persistent file cache,
 * the offline keyword table, the screen that removes downloaded issues and the low-storage prompt.
 * startServer and stopServer give each test its own server. The helpers imported from AccessTest
 * open the catalogue, tap covers and capture the intents of started activities. downloadDialog is
 * the shared way in, and cached inspects single cache entries by URL.
 */
package com.galtero;

import static com.galtero.AccessTest.catalogue;
import static com.galtero.AccessTest.cover;
import static com.galtero.AccessTest.start;
import static com.galtero.AccessTest.started;
import static com.galtero.AccessTest.tap;
import static com.galtero.AccessTest.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IOnLoadingFullIssueListener;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.origin.FileCache;
import com.galtero.stubserver.StubServer;
import com.galtero.structure.Content;
import com.jalrevo.theactuary.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The download dialog and the full download, and removing downloaded issues. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

	/**
	 * Runs before each test, so the catalogue and every issue file are served under
	 * StubServer.BASE_URL.
	 */
	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	@After
	public void stopServer() {
		// Runs after each test; the offline test also stops the server itself part way through.
		StubServer.stop();
	}

	/** The free issue's download dialog, reached from its cover, with everything loaded. */
	static DownloadDlgActivity downloadDialog(Activity mag, int issueId) {
		// Tapping the cover yields the LoginActivity intent, and start runs it; waitStarted then
		// captures the DownloadDlgActivity intent that follows.
		start(tap(mag, issueId, LoginActivity.class), LoginActivity.class);
		DownloadDlgActivity dlg = start(waitStarted(DownloadDlgActivity.class), DownloadDlgActivity.class);
		// Polls for up to 20000 ms until the wait view is GONE, so callers can read the dialog's
		// filled-in views straight away.
		assertTrue(AppDriver.idleUntil(() -> dlg.findViewById(R.id.dl_dlg_wait).getVisibility() == View.GONE, 20000));
		return dlg;
	}

	private static boolean cached(String path) {
		FileCache.CachedFileInfo f = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(StubServer.BASE_URL + path);
		// A URL counts as stored only when the cache knows it, marks it persistent and the file on
		// disk holds at least one byte; a null entry means it was never fetched.
		return f != null && f.getPersistentCacheFlag() && new File(f.getFileName()).length() > 0;
	}

	@Test
	public void downloadKeepsTheIssueForReadingOffline() {
		Activity mag = catalogue();
		DownloadDlgActivity dlg = downloadDialog(mag, 12);
		assertEquals("March 2014", ((TextView) dlg.findViewById(R.id.dl_dlg_issue_name)).getText().toString());
		assertNotNull(((android.widget.ImageView) dlg.findViewById(R.id.dl_dlg_thumb)).getDrawable());
		assertEquals(3, ((ListView) dlg.findViewById(R.id.dl_dlg_contents)).getAdapter().getCount());
		CheckBox media = (CheckBox) dlg.findViewById(R.id.dl_dlg_media_check);
		assertEquals(View.VISIBLE, media.getVisibility());
		// Checking the media box is what makes the download fetch the three media files asserted
		// further down.
		media.setChecked(true);

		dlg.findViewById(R.id.dl_dlg_download_btn).performClick();
		// The download button finishes the dialog, and FullIssueDownloadProcessor carries on alone
		// while the cover switches to its progress indicator.
		assertTrue(dlg.isFinishing());
		FullIssueDownloadProcessor proc = FullIssueDownloadProcessor.getInstance();
		assertTrue("progress on the cover", AppDriver.idleUntil(() -> cover(mag, 12).isIndicatorMode(), 20000));
		// The long 120000 ms limit leaves time for every file of the issue to arrive.
		assertTrue(AppDriver.idleUntil(() -> proc.isAlreadyLoaded(12), 120000));

		// Each of the 4 pages must leave three stored files (image, thumbnail and PDF), which
		// makes 12 files in all.
		for (int p = 1; p <= 4; p++)
			assertTrue("page " + p, cached("files/12/pages/" + p + ".png") && cached("files/12/thumbs/" + p + ".png") && cached("files/12/pdf/" + p + ".pdf"));
		assertTrue("interstitial", cached("files/12/interstitial.png"));
		assertTrue("media", cached("files/12/media/clip.mp4") && cached("files/12/media/podcast.mp3") && cached("files/12/media/theme.mp3"));
		// asking again for the loaded issue tells the listeners that this issue is complete
		int[] completed = { 0 };
		// The one-element array lets the anonymous listener record the reported id; it starts at
		// 0, so a 0 afterwards means no completion was reported.
		IOnLoadingFullIssueListener listener = new IOnLoadingFullIssueListener() {
			public void onIssueLoadingStart(int id, int total) {}
			public void onIssueLoadingComplete(int id) { completed[0] = id; }
			public void onIssuePageLoad(int id, int current) {}
		};
		proc.addFullDownloadListener(listener);
		proc.fullDownload(0, 12, false);
		AppDriver.idleUntil(() -> completed[0] != 0, 5000);
		assertEquals(12, completed[0]);
		// The processor is a shared instance, so the listener is removed before the test goes on.
		proc.removeFullDownloadListener(listener);
		Cursor keywords = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB()
				.query("offline_keywords", new String[] { "pageidx" }, "id=12", null, null, null, null);
		// One offline_keywords row per page is expected for issue 12, giving 4 rows.
		assertEquals(4, keywords.getCount());
		keywords.close();

		// offline: the cover opens the reader straight away
		StubServer.stop();
		started(PageActivity.class);
		Intent reader = tap(mag, 12, PageActivity.class);
		assertEquals(12, reader.getIntExtra("issueId", -1));
	}

	@Test
	public void removingADownloadedIssueDeletesItAndTheCoverAsksForAccessAgain() {
		Activity mag = catalogue();
		DownloadDlgActivity dlg = downloadDialog(mag, 12);
		dlg.findViewById(R.id.dl_dlg_download_btn).performClick();
		FullIssueDownloadProcessor proc = FullIssueDownloadProcessor.getInstance();
		assertTrue(AppDriver.idleUntil(() -> proc.isAlreadyLoaded(12), 120000));
		// The entry is fetched before removal so its file path can still be checked once the issue
		// is deleted.
		FileCache.CachedFileInfo page = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(StubServer.BASE_URL + "files/12/pages/2.png");

		// The menu is built by hand; its first item is visible only while some issue is
		// downloaded.
		RoboMenu menu = new RoboMenu(mag);
		mag.onCreateOptionsMenu(menu);
		mag.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(0).isVisible());
		assertEquals("Manage downloaded issues", menu.getItem(0).getTitle().toString());
		mag.onOptionsItemSelected(menu.getItem(0));
		Intent removeIntent = waitStarted(RemoveIssuesActivity.class);
		RemoveIssuesActivity remove = start(removeIntent, RemoveIssuesActivity.class);
		ListView list = (ListView) remove.findViewById(R.id.removeIssuesListView);
		// Only issue 12 was downloaded, so the list should settle at exactly one row.
		assertTrue(AppDriver.idleUntil(() -> list.getChildCount() == 1, 20000));
		View row = list.getChildAt(0);
		assertEquals("March 2014", ((TextView) row.findViewById(R.id.issueName)).getText().toString());
		assertEquals("4", ((TextView) row.findViewById(R.id.numPages)).getText().toString());
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.coverThumb)).getDrawable());

		// Marking the row and pressing remove deletes the issue and its cached files, then
		// finishes the screen.
		row.findViewById(R.id.deleteMark).performClick();
		remove.findViewById(R.id.removeIssuesButton).performClick();
		assertTrue(AppDriver.idleUntil(remove::isFinishing, 20000));
		assertFalse(proc.isAlreadyLoaded(12));
		assertFalse(new File(page.getFileName()).exists());
		// Returning the result to the catalogue lets it refresh, after which the menu item hides
		// and the cover leads to login again.
		shadowOf(mag).receiveResult(removeIntent, Activity.RESULT_CANCELED, null);
		mag.onPrepareOptionsMenu(menu);
		assertFalse(menu.getItem(0).isVisible());
		assertNotNull(tap(mag, 12, LoginActivity.class));
	}

	@Test
	public void lowStorageAsksFirstViewOnlineOpensTheReaderAndContentsKeepToThePreview() {
		Activity mag = catalogue();
		DownloadDlgActivity dlg = downloadDialog(mag, 12);
		// Registers a tiny filesystem for the external files directory, so free space rounds to
		// 0.0 MB, well below the 6.0 MB the issue needs.
		ShadowStatFs.registerStats(GalteRoApplication.getExternalFiles(), 100, 10, 10);
		dlg.findViewById(R.id.dl_dlg_download_btn).performClick();
		AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(low.isShowing());
		assertTrue(shadowOf(low).getMessage().toString().startsWith("The issue needs about 6.0 MB, but only 0.0 MB are free."));
		// Declining closes the prompt but keeps the dialog open, and the issue is never queued.
		low.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppDriver.idleUntil(() -> !low.isShowing(), 5000));
		assertFalse(dlg.isFinishing());
		assertFalse(new QueuedIssueInfo(12).isInitialized());

		// Viewing online skips the download and opens the reader on this issue with a page number.
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		Intent reader = started(PageActivity.class);
		assertEquals(12, reader.getIntExtra("issueId", -1));
		assertTrue(reader.hasExtra("pageNum"));
		assertTrue(dlg.isFinishing());

		// a protected issue without a reader's cookie lists only the articles of its preview pages (1-2)
		AccessTest.loginForm(mag, 11);
		// The dialog is started directly by its issue-id extra rather than through the cover.
		Intent intent = new Intent(mag, DownloadDlgActivity.class).putExtra(DownloadDlgActivity.ISSUEID_KEY, 11);
		DownloadDlgActivity preview = start(intent, DownloadDlgActivity.class);
		assertTrue(AppDriver.idleUntil(() -> preview.findViewById(R.id.dl_dlg_wait).getVisibility() == View.GONE, 20000));
		ListView contents = (ListView) preview.findViewById(R.id.dl_dlg_contents);
		// Only one article falls inside the preview pages, so the contents list shows a single
		// entry.
		assertEquals(1, contents.getAdapter().getCount());
		assertEquals("Longevity risk", ((Content) contents.getAdapter().getItem(0)).getTitle());
	}
}
