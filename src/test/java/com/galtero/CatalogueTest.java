package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtero.db.LocalPreferences;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.stubserver.StubServer;
import com.jalrevo.theactuary.R;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The start: storage choice, issue catalogue, title filter, publisher news, storage-failure exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueTest {

	/** The sample publication's issues, newest first. */
	private static final List<String> ALL = Arrays.asList("March 2014", "February 2014", "January 2014");

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		AppDriver.endApp();
		StubServer.stop();
	}

	// the first start asks where to keep issues, with the free space of each; Continue stores the choice and
	// opens the catalogue; the next start skips the question
	@Test
	public void storageChoiceIsAskedOnceThenTheCatalogueOpens() {
		// A mounted external storage is what makes the start ask for a storage choice.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<Activity> reached = AppDriver.launch();
		// Only the choice screen: it waits for the user before starting anything.
		assertEquals(1, reached.size());
		Activity choice = reached.get(0);
		List<String> texts = texts(choice);
		// From launch's StatFs: 500000 available blocks × 4096 bytes = 2,048,000,000 bytes ÷ 1024²
		// = 1953.13 Mb.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("SD card", "Internal memory", "1953.13 Mb free")));

		choice.findViewById(R.id.intlStorageRadioButton).performClick();
		assertFalse(((RadioButton) choice.findViewById(R.id.sdCardRadioButton)).isChecked());
		choice.findViewById(R.id.storageSelectionContinue).performClick();
		assertTrue(choice.isFinishing());
		assertTrue(LocalPreferences.getInstance().isStorageSelected());
		assertFalse(LocalPreferences.getInstance().isSDCardUsed());
		Activity catalogue = AppDriver.followStarted();
		assertTrue(catalogue instanceof MagazineActivity);
		assertTrue(AppDriver.idleUntil(() -> covers(catalogue).equals(ALL), 20000));
		// Back on the catalogue is the app's exit, so the second launch starts from the stored
		// choice.
		AppDriver.back(catalogue);

		// The stored choice makes StorageSelectionActivity finish at once and start the catalogue.
		reached = AppDriver.launch();
		assertEquals(2, reached.size());
		assertTrue(reached.get(0).isFinishing());
		assertTrue(reached.get(1) instanceof MagazineActivity);
	}

	// storage choice without an SD card: the start goes straight on to the catalogue, keeping issues in internal memory
	@Test
	public void withoutSdCardTheStartGoesStraightOnWithInternalMemory() {
		List<Activity> reached = AppDriver.launch();
		assertEquals(2, reached.size());
		assertTrue(reached.get(0).isFinishing());
		assertTrue(reached.get(1) instanceof MagazineActivity);
		assertTrue(LocalPreferences.getInstance().isStorageSelected());
		assertFalse(LocalPreferences.getInstance().isSDCardUsed());
	}

	// the catalogue loads the archive behind a progress dialog and draws the covers with their names above the
	// navigator toolbar (off until an issue has been opened); a cover tap opens the sign-in screen for that issue
	@Test
	public void catalogueShowsTheArchiveCoversAndATapOpensTheSignInForThatIssue() {
		Activity catalogue = launchCatalogue();
		// The last ProgressDialog shown is kept.
		ProgressDialog wait = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				wait = (ProgressDialog) d;
		assertNotNull(wait);
		assertEquals(3, wait.getMax());
		ProgressDialog shown = wait;
		// The dialog closes once the archive is in.
		assertTrue(AppDriver.idleUntil(() -> !shown.isShowing(), 5000));
		View toolbar = catalogue.findViewById(R.id.main_buttons);
		assertTrue(toolbar.isShown());
		// Shown but disabled until an issue has been opened.
		assertFalse(toolbar.isEnabled());

		find(catalogue.getWindow().getDecorView(), v -> v.isShown() && v.getTag() instanceof IssueListPartialDownloader.Magazine.Issue
				&& ((IssueListPartialDownloader.Magazine.Issue) v.getTag()).getIssueName().equals("February 2014")).performClick();
		Intent login = null;
		// Stops at the first LoginActivity intent; intents before it, such as the news browser's,
		// are consumed.
		for (Intent i; login == null && (i = nextStarted()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(LoginActivity.class.getName()))
				login = i;
		assertNotNull(login);
		// February 2014 is issue 11 of magazine 1001.
		assertEquals(11, login.getIntExtra("issueIdKey", -1));
		assertEquals(1001, login.getIntExtra("magazineIdKey", -1));
	}

	// catalogue, new look: NewIssueGalleryActivity shows the same issues, with name and price, in its thumbs, full and list modes
	@Test
	public void newLookShowsTheSameIssuesInThumbsFullAndListModes() {
		// The gallery is built without launch, so the storage choice and the free space launch
		// would set up are set here.
		LocalPreferences.getInstance().putStorageUseData(false); // the storage choice of the first start
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
		ActivityController<NewIssueGalleryActivity> c = Robolectric.buildActivity(NewIssueGalleryActivity.class).setup();
		try {
			Activity gallery = c.get();
			TextView name = (TextView) gallery.findViewById(R.id.magazineName);
			assertTrue(AppDriver.idleUntil(() -> name.isShown() && name.getText().toString().equals("The Actuary"), 20000));
			int[][] modes = { { R.id.gridViewModeButton, R.id.issueGalleryThumbsViewLayout },
					{ R.id.galleryViewModeButton, R.id.issueGalleryFullViewLayout },
					{ R.id.listViewModeButton, R.id.issueGalleryListViewLayout } };
			for (int[] mode : modes) {
				gallery.findViewById(mode[0]).performClick();
				// Lets the mode switch settle before its list is read.
				AppDriver.idleFor(300);
				AdapterView<?> issues = (AdapterView<?>) gallery.findViewById(mode[1]);
				assertTrue(issues.isShown());
				assertEquals(3, issues.getAdapter().getCount());
				for (int i = 0; i < 3; i++)
					assertEquals(ALL.get(i), ((IssueListPartialDownloader.Magazine.Issue) issues.getAdapter().getItem(i)).getIssueName());
				List<String> texts = AppDriver.visibleTexts(issues);
				// March 2014 is priced $0.00 and February 2014 $4.99.
				assertTrue(texts.toString(), texts.containsAll(Arrays.asList("March 2014", "Price $ 0.00", "February 2014", "Price $ 4.99")));
			}
		} finally {
			// Built outside AppDriver, so endApp won't destroy it.
			c.close();
		}
	}

	// catalogue, error path: server out of reach and nothing cached: the network error dialog; cancelling it closes the catalogue
	@Test
	public void archiveThatCannotBeLoadedShowsTheNetworkErrorAndCancelClosesTheCatalogue() {
		// Stopped before the launch, so the archive load fails with nothing cached.
		StubServer.stop();
		Activity catalogue = last(AppDriver.launch());
		assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000));
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals(Arrays.asList("Network error", "The list of issues could not be loaded."),
				AppDriver.visibleTexts(error.getWindow().getDecorView()));
		error.cancel();
		AppDriver.idleFor(100);
		assertTrue(catalogue.isFinishing());
	}

	// the title field keeps the covers whose names hold the typed words in that order, in any case; an empty field
	// brings all back
	@Test
	public void titleFilterKeepsTheCoversWhoseNamesMatch() {
		Activity catalogue = launchCatalogue();
		EditText field = (EditText) catalogue.findViewById(R.id.search_titles);
		assertTrue(field.isShown());
		// The hint is the field's text until it gains focus, which empties it.
		assertEquals("Search titles", field.getText().toString());
		field.requestFocus();
		assertEquals("", field.getText().toString());
		// Words must appear in order, case is ignored, and a word may be a prefix: "ja 14" matches
		// January 2014, "2014 march" matches nothing.
		String[][] cases = { { "feb", "February 2014" }, { "MARCH 2014", "March 2014" }, { "2014 march", "" },
				{ "ja 14", "January 2014" }, { "", String.join(",", ALL) } };
		for (String[] c : cases) {
			field.setText(c[0]);
			// Filtering runs on Done, not on each keystroke.
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			AppDriver.idleFor(200);
			assertEquals(c[0], c[1], String.join(",", covers(catalogue)));
		}
		// words typed before the field lost its focus are searched on Done
		field.setText("feb");
		field.clearFocus();
		field.requestFocus();
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppDriver.idleFor(200);
		assertEquals("February 2014", String.join(",", covers(catalogue)));
	}

	// the archive's publisher news opens by itself with the catalogue, in the browser on a small screen
	@Test
	public void publisherNewsOpensInTheBrowserWithTheCatalogue() {
		launchCatalogue();
		// The first thing the catalogue asks for is the news, opened in the browser.
		Intent news = nextStarted();
		assertEquals(Intent.ACTION_VIEW, news.getAction());
		assertEquals(StubServer.BASE_URL + "files/web/news.html", news.getDataString());
	}

	// publisher news on a big screen: the news opens in the catalogue's media deck instead
	@Test
	@Config(qualifiers = "w600dp-h1024dp")
	public void onABigScreenThePublisherNewsOpensInTheMediaDeck() {
		Activity catalogue = launchCatalogue();
		// On a w600dp screen no browser is asked for.
		assertNull(nextStarted());
		View deck = catalogue.findViewById(R.id.maindeck);
		assertTrue(deck.isShown());
		WebView page = (WebView) find(deck, v -> v instanceof WebView);
		assertEquals(StubServer.BASE_URL + "files/web/news.html", shadowOf(page).getLastLoadedUrl());
	}

	// issues kept on an SD card that is gone: the first download closes every screen and opens the exit screen;
	// Exit closes it
	@Test
	public void missingSdCardClosesTheAppOnTheExitScreen() {
		LocalPreferences.getInstance().putStorageUseData(true); // the SD card chosen on an earlier start; no card now
		List<Activity> reached = AppDriver.launch();
		Activity catalogue = last(reached);
		assertTrue(catalogue instanceof MagazineActivity);
		// The catalogue closes when its first download finds the card gone.
		assertTrue(AppDriver.idleUntil(catalogue::isFinishing, 20000));
		Activity exit = AppDriver.followStarted();
		assertTrue(exit instanceof NoSDCardActivity);
		assertEquals(Arrays.asList("The storage of the application is not available. The application will close.", "Close"),
				texts(exit));
		exit.findViewById(R.id.noSDButton).performClick();
		assertTrue(exit.isFinishing());
	}

	// full storage: a download that doesn't fit closes every screen; the exit screen gives that reason
	@Test
	public void fullStorageClosesTheAppWithItsReasonOnTheExitScreen() {
		// No free blocks at all.
		ShadowStatFs.registerStats("/", 1000000, 0, 0);
		// Built directly rather than through launch, which would register 2 GB free over these
		// stats.
		Robolectric.buildActivity(StorageSelectionActivity.class).setup();
		// With no SD card the storage screen goes straight on to the catalogue.
		Activity catalogue = AppDriver.followStarted();
		assertTrue(AppDriver.idleUntil(catalogue::isFinishing, 20000));
		assertEquals(Arrays.asList("There is not enough free storage. The application will close.", "Close"),
				texts(AppDriver.followStarted()));
	}

	private static Activity launchCatalogue() {
		Activity catalogue = last(AppDriver.launch());
		assertTrue(catalogue instanceof MagazineActivity);
		assertTrue(AppDriver.idleUntil(() -> covers(catalogue).equals(ALL), 20000));
		return catalogue;
	}

	private static Activity last(List<Activity> reached) {
		return reached.get(reached.size() - 1);
	}

	private static List<String> covers(Activity a) {
		return AppDriver.coverNames(a.getWindow().getDecorView());
	}

	private static List<String> texts(Activity a) {
		return AppDriver.visibleTexts(a.getWindow().getDecorView());
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Depth-first and returns the first match, hidden views included; callers check isShown
	 * themselves.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), p);
				if (found != null)
					return found;
			}
		return null;
	}
}
