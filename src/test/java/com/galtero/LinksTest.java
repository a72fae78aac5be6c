/*
 * Drives the app under Robolectric from the launcher to the reader of issue 12, served by the stub
 * server, then taps link areas and checks the intent started, the dialog shown or what the media
 * deck holds. openIssue12 walks catalogue, login and download dialog into a PageActivity;
 * waitForPage then polls the current page's link layer until its link types match PAGE_LINKS. tap,
 * linkView and layer all read that same layer, so each tap needs the page settled first. setUp and
 * tearDown share process-wide state (a system property, the stub server, the page loader
 * singleton), which tearDown undoes in reverse.
 */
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.VerticalPageLoader;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.stubserver.StubServer;
import com.galtero.ui.BigImageCarousel;
import com.galtero.ui.IssueView;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.action.RolloverDialog;
import com.galtero.ui.action.SkuDialog;
import com.galtero.ui.action.SlideShowDialog;
import com.galtero.ui.action.WishlistDialog;
import com.galtero.ui.layer.HtmlOverlayView;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.LinkviewData;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.VideoSurfaceView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Taps on the link areas of the sample issue 12, articles, products and the wishlist.
 * Issue 12: page 1 web + page jump (to page 3), page 2 article + audio + e-mail, page 3 video + slideshow +
 * rollover, page 4 HTML overlay + page jump.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest {

	/**
	 * Tests under this qualifier expect links to start other apps through intents.
	 */
	private static final String PHONE = "w320dp-h480dp";
	/**
	 * Tests under this qualifier expect web, video, audio and article links to open in the media
	 * deck, with no intent started.
	 */
	private static final String WIDE = "w800dp-h1280dp";
	/**
	 * Every expected URL is built from the stub server's base, so relative link URLs resolve
	 * against it.
	 */
	private static final String BASE = StubServer.BASE_URL;
	/** The link types on each page of issue 12. */
	private static final int[][] PAGE_LINKS = { { 1, 4 }, { 6, 5, 3 }, { 2, 17, 12 }, { 19, 4 } };

	@Before
	public void setUp() throws Exception {
		// a selection fires onItemSelected once, as on a device (Robolectric's own spinner shadow fires it twice)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// the host's media player: every source plays for a second, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Started last, once the spinner and media player are configured; openIssue12 fetches the
		// catalogue and the issue's pages from it.
		StubServer.start();
	}

	@After
	public void tearDown() {
		// the process ends: the reader's vertical page loader, which the app's exit leaves running, with it
		VerticalPageLoader.getInstance().shutdown();
		AppDriver.endApp();
		StubServer.stop();
		// Cleared so later test classes get Robolectric's default spinner behaviour again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	// each link type on the phone
	@Test
	@Config(qualifiers = PHONE)
	public void everyLinkTypeReachesItsAction() {
		// Returns with page 1's links in place and the started-activity queue emptied, so the next
		// intent seen is the tap's own.
		PageActivity page = openIssue12();

		// Type 1 is the web link: a plain view intent with no MIME type.
		tap(page, 1);
		assertView(nextIntent(), BASE + "files/web/about.html", null);

		tap(page, 4); // "Go to page 3"
		// Indexes are zero-based: 2 is page 3, whose links are types 2, 17 and 12.
		waitForPage(page, 2);
		tap(page, 2);
		assertView(nextIntent(), BASE + "files/12/media/clip.mp4", "video/*");
		tap(page, 17);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SlideShowDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the first slide comes after 2 s and stays for the slideshow's delay (3 s)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// With the first slide shown from 2 s to 5 s, at 4 s slide 0 is on screen; 2 s later, at 6
		// s, it has moved to slide 1.
		assertEquals(0, slideShown(ShadowDialog.getLatestDialog()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, slideShown(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		tap(page, 12);
		assertTrue(ShadowDialog.getLatestDialog() instanceof RolloverDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// Index 1 is page 2, with the article, audio and e-mail links.
		showPage(page, 1);
		assertNotNull("the audio icon, from the server through the file cache", linkData(page, 5).getIcon());
		tap(page, 5);
		assertView(nextIntent(), BASE + "files/12/media/podcast.mp3", "audio/*");
		tap(page, 3);
		Intent mail = nextIntent();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("editor@theactuary.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tap(page, 6);
		Intent article = nextIntent();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("Editorial", article.getStringExtra("articleTitle"));

		// Index 3 is page 4; its overlay is a WebView whose relative URL has been resolved against
		// the base.
		showPage(page, 3);
		HtmlOverlayView overlay = (HtmlOverlayView) linkView(page, 19);
		assertEquals(BASE + "files/12/overlay/index.html", shadowOf((WebView) overlay).getLastLoadedUrl());
	}

	// an article link on the phone opens ArticleActivity with the article's text; its menu sizes the text
	@Test
	@Config(qualifiers = PHONE)
	public void articleOpensWithItsText() {
		PageActivity page = openIssue12();
		showPage(page, 1);
		tap(page, 6);
		// next follows the started intent into a live activity, where nextIntent would only pop
		// it.
		Activity article = next();

		assertTrue(article instanceof ArticleActivity);
		List<String> texts = AppDriver.visibleTexts(article.getWindow().getDecorView());
		assertEquals("Editorial", texts.get(0));
		assertTrue(texts.get(1), texts.get(1).contains("J. Doe"));
		assertTrue(texts.get(2).startsWith("Welcome to the March issue."));
		TextView body = (TextView) article.findViewById(R.id.article_body);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_large);
		// The menu's large size is 14 sp and its small 8 sp; both are turned into pixels with the
		// activity's display metrics before comparing to the text size.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, article.getResources().getDisplayMetrics()),
				body.getTextSize(), 0.01f);
		shadowOf(article).clickMenuItem(R.id.mi_font_size_small);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, article.getResources().getDisplayMetrics()),
				body.getTextSize(), 0.01f);
	}

	// the product pop-up, its additional items, Buy now, and the wishlist in and out
	@Test
	@Config(qualifiers = PHONE)
	public void productGoesIntoWishlistAndOut() {
		PageActivity page = openIssue12();
		tap(page, 4);
		waitForPage(page, 2);
		tap(page, 12);
		RolloverDialog product = (RolloverDialog) ShadowDialog.getLatestDialog();
		List<String> texts = AppDriver.visibleTexts(product.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Actuary mug", "Price: 9.99", "A mug for long valuations.")));
		ImageView image = ((BigImageCarousel) product.findViewById(R.id.rollover_image)).getImage();
		// Samples one pixel, so this tells only the mug's own image from the red variant's.
		assertFalse("the mug's own image", isReddish(image));

		product.findViewById(R.id.rolloveradditionalitems).performClick();
		// Lets the SKU dialog come up before it is read from ShadowDialog.
		AppDriver.idleFor(100);
		SkuDialog skus = (SkuDialog) ShadowDialog.getLatestDialog();
		ListView skuList = (ListView) skus.findViewById(R.id.skuadditionallist);
		// Each row gives three texts (name, description, price), so six texts mean two rows.
		assertEquals(Arrays.asList("Blue mug", "Blue glaze", "9.99", "Red mug", "Red glaze", "10.99"),
				AppDriver.visibleTexts(skuList));
		// Position 1 is the second row, the red mug.
		skuList.performItemClick(skuList.getChildAt(1), 1, 0); // Red mug
		assertFalse(skus.isShowing());
		// Picking a variant closes the SKU dialog and swaps the carousel's image in the same
		// product pop-up.
		assertTrue("the red mug's image", isReddish(image));

		Button wish = (Button) product.findViewById(R.id.rollover_add_to_wishlist);
		// The menu is rebuilt on each call, so it tracks the current wishlist.
		assertFalse(wishlistMenuItemVisible(page));
		wish.performClick();
		assertEquals("Remove from wishlist", wish.getText().toString());
		assertTrue(wishlistMenuItemVisible(page));

		product.findViewById(R.id.invoke_wishlist).performClick();
		WishlistDialog wishlist = (WishlistDialog) ShadowDialog.getLatestDialog();
		ListView items = (ListView) wishlist.findViewById(R.id.rollover_wishlist_list);
		AppDriver.idleFor(100);
		assertEquals(Arrays.asList("Actuary mug", "A mug for long valuations.", "9.99", "Remove"), AppDriver.visibleTexts(items));
		items.getChildAt(0).findViewById(R.id.wishlist_swipe_button).performClick();
		// Removing the only item empties the list and resets the product's own button.
		assertEquals(0, items.getAdapter().getCount());
		assertEquals("Add to wishlist", wish.getText().toString());
		assertFalse(wishlistMenuItemVisible(page));
		wishlist.findViewById(R.id.wishlist_delete_button).performClick();
		wish.performClick();
		// The first click adds the mug back, the second removes it again, leaving the wishlist
		// empty.
		wish.performClick(); // in and out again with the pop-up's own button
		assertEquals("Add to wishlist", wish.getText().toString());
		// With the wishlist empty, the pop-up hides its wishlist button.
		assertEquals(View.GONE, product.findViewById(R.id.invoke_wishlist).getVisibility());
		assertFalse(wishlistMenuItemVisible(page));

		product.findViewById(R.id.rollover_buy_now).performClick();
		// Buy now opens the stub server's product page in another app through a plain view intent.
		assertView(nextIntent(), BASE + "html_helpers/product.php?rid=5&i=12&ver=flex&p=1", null);
	}

	// rules: on a wide screen web, video, audio and article links open in the media deck instead of another app
	@Test
	@Config(qualifiers = WIDE)
	public void wideScreenShowsLinksInTheMediaDeck() {
		PageActivity page = openIssue12();
		MediaDeck deck = (MediaDeck) page.findViewById(R.id.deck);

		tap(page, 1);
		// Nothing started: the web page loaded in the deck's WebView instead.
		assertNull(nextIntent());
		assertTrue(deck.isShown());
		WebView web = (WebView) find(deck, WebView.class);
		assertEquals(BASE + "files/web/about.html", shadowOf(web).getLastLoadedUrl());
		closeDeck(deck);

		showPage(page, 1);
		tap(page, 6);
		assertNull(nextIntent());
		List<String> texts = AppDriver.visibleTexts(deck);
		assertTrue(texts.toString(), texts.contains("Editorial"));
		assertTrue(texts.toString(), texts.contains("Welcome to the March issue. This month we look at pricing when interest"
				+ " rates stay low, and at how reserves are set. Listen to our podcast on this page."));
		closeDeck(deck);
		tap(page, 5);
		assertNull(nextIntent());
		Button play = (Button) deck.findViewById(R.id.audio_play);
		assertNotNull("the deck's audio player", play);
		// The media player shadow makes every source ready at once, so the button switches to
		// Pause once playback starts; polled for up to 5 s.
		assertTrue("playing: the button's word", AppDriver.idleUntil(() -> "Pause".equals(play.getText().toString()), 5000));
		play.performClick();
		assertEquals("Play", play.getText().toString());
		closeDeck(deck);
		tap(page, 3);
		// E-mail still leaves the app on a wide screen.
		assertEquals(Intent.ACTION_SEND, nextIntent().getAction());

		showPage(page, 2);
		tap(page, 2);
		assertNull(nextIntent());
		assertNotNull("the deck's video player", find(deck, VideoSurfaceView.class));
	}

	// rules: a video that is not a pop-up plays inline on the page, a tap pauses it; a web link that is not
	// http(s), or that targets _safari, asks before leaving for the browser
	@Test
	@Config(qualifiers = PHONE)
	public void inlineVideoAndBrowserQuestion() {
		PageActivity page = openIssue12();
		LinksLayerViewgroup layer = layer(page);
		// A hand-built video link on page 1, not a pop-up, so its action plays it inline on the
		// page.
		VideoMP4Link video = new VideoMP4Link(12, 1201);
		video.setUrl("files/12/media/clip.mp4");
		video.setX1(64);
		video.setY1(120);
		video.setX2(704);
		video.setY2(420);
		layer.addLink(new LinkActivator(video.getDefaultAction(page), video, new RectF(64, 120, 704, 420)));
		// The link's video view is added as the layer's last child.
		VideoSurfaceView inline = (VideoSurfaceView) layer.getChildAt(layer.getChildCount() - 1);
		// Lets the new view be laid out before its bounds are read.
		AppDriver.idleFor(300);
		int x = (inline.getLeft() + inline.getRight()) / 2, y = (inline.getTop() + inline.getBottom()) / 2;
		// hit at the view's centre reports a link was hit; playing starts only once the main
		// looper runs the queued work.
		assertTrue(layer.hit(x, y, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(inline.isPlaying());
		// A second hit on the same spot pauses the video.
		layer.hit(x, y, true);
		assertFalse(inline.isPlaying());
		assertNull(nextIntent());

		// Two cases: a URL with no scheme, and an http URL whose target is _safari.
		for (String[] urlAndTarget : new String[][] { { "www.theactuary.example", null }, { BASE + "files/web/about.html", "_safari" } }) {
			RegularLink web = new RegularLink(12, 1201);
			web.setUrl(urlAndTarget[0]);
			web.setTarget(urlAndTarget[1]);
			// The action runs directly, with no tap, so nothing depends on the link's area.
			web.getDefaultAction(page).action();
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(ask.isShowing());
			assertNull(nextIntent());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// After confirming, the started intent carries the URL exactly as the link held it.
			assertEquals(urlAndTarget[0], nextIntent().getData().toString());
		}
	}

	// ---- helpers ----

	/** From the launcher: the free issue's cover, login (free), the download dialog's View online, the help screen closed. */
	private PageActivity openIssue12() {
		List<Activity> reached = AppDriver.launch();
		// The last activity launch reached is the catalogue.
		Activity catalogue = reached.get(reached.size() - 1);
		assertTrue(AppDriver.idleUntil(() -> cover(catalogue.getWindow().getDecorView()) != null, 15000));
		cover(catalogue.getWindow().getDecorView()).performClick();
		// The free issue passes through LoginActivity on its way to the download dialog.
		next(); // LoginActivity
		Activity dialog = next();
		assertTrue(AppDriver.idleUntil(() -> dialog.findViewById(R.id.dl_dlg_view_online_btn).isEnabled(), 15000));
		dialog.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		PageActivity page = (PageActivity) next();
		// On first run the reader starts the help screen; the test backs out of it and hands its
		// result to the reader, which then loads page 1.
		Activity help = next();
		AppDriver.back(help);
		shadowOf(page).receiveResult(help.getIntent(), Activity.RESULT_OK, null);
		waitForPage(page, 0);
		return page;
	}

	/** The next activity the app started, as the system starts it; intents for other apps are passed over. */
	private static Activity next() {
		// Intents with no component are for other apps: each poll drops one and keeps waiting
		// until an intent for an activity of this app heads the queue.
		assertTrue(AppDriver.idleUntil(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			if (i != null && i.getComponent() == null)
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && i.getComponent() != null;
		}, 15000));
		return AppDriver.followStarted();
	}

	/**
	 * Depth-first search for the catalogue view tagged with issue 12; the first match in child
	 * order wins.
	 */
	private static IssueView cover(View v) {
		if (v instanceof IssueView && v.getTag() instanceof IssueListPartialDownloader.Magazine.Issue
				&& ((IssueListPartialDownloader.Magazine.Issue) v.getTag()).getIssueId() == 12)
			return (IssueView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				IssueView r = cover(((ViewGroup) v).getChildAt(i));
				if (r != null)
					return r;
			}
		return null;
	}

	/** Jumps to a page as the app's page links do. */
	private static void showPage(PageActivity page, int index) {
		// Same call the page links make, with "page" as the source.
		PageActivity.jumpToPage(page, index, "page");
		waitForPage(page, index);
	}

	/** Waits until the page on screen shows the links of page index, then forgets what was started meanwhile. */
	private static void waitForPage(PageActivity page, int index) {
		assertTrue("links of page " + (index + 1), AppDriver.idleUntil(() -> {
			LinksLayerViewgroup l = layer(page);
			if (l == null)
				return false;
			List<Integer> types = new ArrayList<Integer>();
			// Child 0 is skipped; only the children from 1 on are read as link views.
			for (int i = 1; i < l.getChildCount(); i++)
				types.add(((LinkviewData) l.getChildAt(i).getTag()).getLinkActivator().getLink().getType());
			for (int t : PAGE_LINKS[index])
				if (!types.contains(t))
					return false;
			// Every expected type must be present and the counts must match, so for page 3 exactly
			// types 2, 17 and 12 pass; an extra or missing link keeps the wait going.
			return types.size() == PAGE_LINKS[index].length;
		}, 20000));
		// the links come with what they show: a product's images are in the file cache once its link is there
		LinksLayerViewgroup l = layer(page);
		for (int i = 1; i < l.getChildCount(); i++) {
			Link link = ((LinkviewData) l.getChildAt(i).getTag()).getLinkActivator().getLink();
			if (link instanceof RolloverLink)
				assertEquals(new ArrayList<String>(), ((RolloverLink) link).verifyResourceURLs());
		}
		AppDriver.idleFor(500);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the interstitial of page 2
	}

	private static LinksLayerViewgroup layer(PageActivity page) {
		OnePageGallery gallery = (OnePageGallery) page.findViewById(R.id.page_gallery);
		// Null while the gallery has no current page, which waitForPage treats as not ready yet.
		return gallery.getCurrentChildLayout() == null ? null : gallery.getCurrentChildLayout().getLinksLayer();
	}

	private static View linkView(PageActivity page, int type) {
		LinksLayerViewgroup l = layer(page);
		for (int i = 1; i < l.getChildCount(); i++)
			if (((LinkviewData) l.getChildAt(i).getTag()).getLinkActivator().getLink().getType() == type)
				return l.getChildAt(i);
		// Fails the test naming the missing type, rather than returning null.
		throw new AssertionError("no link of type " + type);
	}

	private static LinkviewData linkData(PageActivity page, int type) {
		return (LinkviewData) linkView(page, type).getTag();
	}

	/** A finger's tap in the middle of the link's area, then the double-tap timeout. */
	private static void tap(PageActivity page, int type) {
		View v = linkView(page, type);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up are 50 ms apart on the looper's clock, matching the up event's time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// 400 ms lets the double-tap timeout pass, so the gesture ends as a single tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** The slide that the slideshow pop-up shows, 0 for the first. */
	private static int slideShown(Dialog slideshow) {
		ViewGroup content = slideshow.findViewById(android.R.id.content);
		// Reads the slideshow view's positionControl field by reflection, as the view offers it no
		// other way.
		return ReflectionHelpers.getField(content.getChildAt(0), "positionControl");
	}

	private static Intent nextIntent() {
		// Pops the raw intent without starting anything, unlike next.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void assertView(Intent intent, String url, String type) {
		assertNotNull("an intent for " + url, intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getData().toString());
		// Web links expect a null type: no MIME type set on the intent.
		assertEquals(type, intent.getType());
	}

	private static void closeDeck(MediaDeck deck) {
		deck.externalDeckClose();
		// Runs the main looper for a second so the deck has finished closing before the next tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static View find(View v, Class<?> cls) {
		// Only shown views count, so hidden players left in the deck are passed over; depth-first,
		// first match wins.
		if (cls.isInstance(v) && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), cls);
				if (r != null)
					return r;
			}
		return null;
	}

	/** The Wishlist item of the reader's options menu, as the menu is prepared when opened. */
	private static boolean wishlistMenuItemVisible(PageActivity page) {
		// A fresh menu each call, created and prepared as the reader does when the menu opens.
		MenuBuilder menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		page.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.global_wishlist).isVisible();
	}

	private static boolean isReddish(ImageView image) {
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 4, b.getHeight() / 4);
		// Red must exceed blue by more than 30: red 200 and blue 150 pass, red 180 and blue 150 do
		// not.
		return Color.red(c) > Color.blue(c) + 30;
	}
}
