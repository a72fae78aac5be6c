/*
 * Runs the app's access gate end to end under Robolectric: a tap on a catalogue cover opens
 * LoginActivity, and each test checks whether the app then starts DownloadDlgActivity,
 * PageActivity or a browser, and what authorization and cookie it keeps. The static helpers reset
 * the shared authorization, download and cookie state, find covers by issue id, and drain the
 * queue of started activities until an expected intent turns up. The tests cover reader sign-in,
 * empty fields, coupons, the preview page limit, web subscription, and in-app subscription
 * purchases that end unpaid or complete. Each test must call catalogue() first, because the app's
 * databases are static and outlive a single test.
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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueListPartialDownloader.Magazine.Issue;
import com.galtero.stubserver.StubServer;
import com.galtero.ui.IssueView;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The access gate and the Amazon Appstore subscription, from a cover tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessTest {

	@Before
	public void startServer() throws Exception {
		// The stub server is started before every test, so no test depends on server state left by
		// another.
		StubServer.start();
	}

	@After
	public void stopServer() {
		// Clears any purchase status a test queued but did not use, so the SUCCESSFUL status in
		// completedPurchaseIsImportedAndAuthorizesTheIssue cannot reach a later test that expects
		// the purchase to end unpaid.
		PurchasingManager.queueNextPurchaseStatus(null);
		StubServer.stop();
	}

	// ---- helpers (DownloadTest uses them too) ----

	/**
	 * The catalogue after the start, with its covers listed. The app's databases are static singletons that
	 * outlive a test, so no issue is left authorized or downloaded by an earlier test.
	 */
	static Activity catalogue() {
		List<Activity> reached = AppDriver.launch();
		// The catalogue is the last activity that AppDriver.launch reached.
		Activity mag = reached.get(reached.size() - 1);
		AuthorizationDB2.clearMagazine();
		// Ids 10 to 12 are the issues these tests tap. Each one loses its stored authorization and
		// any downloaded copy, and is marked as not downloaded in the main activity's issue cache.
		for (int id = 10; id <= 12; id++) {
			AuthorizationDB2.clearIssue(id);
			if (FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(id))
				FullIssueDownloadProcessor.getInstance().removeIssue(id);
			GalteRoApplication.getInstance().getMainActivityIssueCache().setDownloaded(id, false);
		}
		// With the cookie reset, it stays null until a sign-in in this test sets it, which is what
		// the getCookieString assertions depend on.
		GalteRoApplication.getInstance().resetCookieString();
		// Waits up to 30 s for cover 10 to be laid out. On failure, the message lists the texts on
		// screen to show what was shown instead.
		assertTrue("covers on " + AppDriver.visibleTexts(mag.getWindow().getDecorView()),
				AppDriver.idleUntil(() -> cover(mag, 10) != null, 30000));
		return mag;
	}

	static IssueView cover(Activity mag, int issueId) {
		// Walks the whole view tree and matches an IssueView whose tag is an Issue with that id.
		// It returns null until the covers exist, and idleUntil polls on that.
		List<View> all = new ArrayList<View>();
		collect(mag.getWindow().getDecorView(), all);
		for (View v : all)
			if (v instanceof IssueView && v.getTag() instanceof Issue && ((Issue) v.getTag()).getIssueId() == issueId)
				return (IssueView) v;
		return null;
	}

	private static void collect(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The last activity of that class the app asked to start (others asked for are dropped), or null. */
	static Intent started(Class<? extends Activity> cls) {
		Intent found = null;
		// getNextStartedActivity removes each intent it returns, so this loop empties the queue. A
		// later call sees only activities started after this one. When several starts match, the
		// last one wins.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				found = i;
		return found;
	}

	/** Taps the cover and waits until the app has started the next activity of that class; returns its intent. */
	static Intent tap(Activity mag, int issueId, Class<? extends Activity> cls) {
		cover(mag, issueId).performClick();
		return waitStarted(cls);
	}

	static Intent waitStarted(Class<? extends Activity> cls) {
		// The lambda can only capture effectively final locals, so the one-element array carries
		// the intent out of the predicate. The method returns null if nothing matches within 20 s.
		Intent[] found = new Intent[1];
		AppDriver.idleUntil(() -> (found[0] = started(cls)) != null, 20000);
		return found[0];
	}

	static <T extends Activity> T start(Intent intent, Class<T> cls) {
		// setup() takes the activity through create, start and resume, so its views exist once
		// this returns.
		return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the issue's LoginActivity from its cover and waits until the form is shown. */
	static LoginActivity loginForm(Activity mag, int issueId) {
		LoginActivity login = start(tap(mag, issueId, LoginActivity.class), LoginActivity.class);
		assertTrue("login form", AppDriver.idleUntil(() -> formShown(login), 20000));
		return login;
	}

	private static boolean formShown(LoginActivity login) {
		// The form counts as shown only when its layout is visible and the progress text is not,
		// which means no authorization request is still pending.
		return login.findViewById(R.id.loginFormLayout).getVisibility() == View.VISIBLE
				&& login.findViewById(R.id.authProcessText).getVisibility() != View.VISIBLE;
	}

	/** Types login and password and signs in; returns the DownloadDlgActivity intent, or null when the form came back. */
	private static Intent signIn(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.loginText)).setText(name);
		((EditText) login.findViewById(R.id.pwdText)).setText(password);
		login.findViewById(R.id.authButton).performClick();
		Intent[] dlg = new Intent[1];
		// Stops at whichever comes first: a DownloadDlgActivity start or the form coming back.
		// After a refusal, dlg[0] stays null.
		AppDriver.idleUntil(() -> (dlg[0] = started(DownloadDlgActivity.class)) != null || formShown(login), 20000);
		return dlg[0];
	}

	private static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// ---- the access gate ----

	@Test
	public void readerLoginIsCheckedByTheServerAndRemembered() {
		Activity mag = catalogue();
		LoginActivity login = loginForm(mag, 11);
		assertTrue(visible(login, R.id.previewButton));
		assertFalse("allowed_payments none: no web subscription", visible(login, R.id.subscribeOnlineButton));

		assertNull("wrong password refused", signIn(login, "bob", "guess"));
		assertNull(GalteRoApplication.getInstance().getCookieString());

		Intent dlg = signIn(login, "bob", "secret");
		assertNotNull(dlg);
		// The download dialog is opened for the issue that was tapped.
		assertEquals(11, dlg.getIntExtra(DownloadDlgActivity.ISSUEID_KEY, -1));
		assertTrue(login.isFinishing());
		assertEquals("reader_id=5001", GalteRoApplication.getInstance().getCookieString());

		// next time the stored authorization opens it without the form
		GalteRoApplication.getInstance().resetCookieString();
		LoginActivity again = start(tap(mag, 11, LoginActivity.class), LoginActivity.class);
		assertNotNull(waitStarted(DownloadDlgActivity.class));
		assertFalse(formShown(again));
		assertEquals("reader_id=5001", GalteRoApplication.getInstance().getCookieString());
	}

	@Test
	public void emptyFieldsAndCouponsAreRefusedUnlessTheServerGrants() {
		Activity mag = catalogue();
		LoginActivity login = loginForm(mag, 10);
		EditText name = (EditText) login.findViewById(R.id.loginText), pwd = (EditText) login.findViewById(R.id.pwdText);
		assertEquals("Enter your login", name.getHint().toString());
		name.setText("carol");
		// Only the login is filled in, so the click must not send a request: the form stays up and
		// issue 10 remains unauthorized.
		login.findViewById(R.id.authButton).performClick();
		assertTrue("no request without a password", formShown(login));
		assertEquals("Enter your password", pwd.getHint().toString());
		assertNull(AuthorizationDB2.getIssueAuthorizationString(10));

		// the coupon opens issue 11 only
		((EditText) login.findViewById(R.id.cpIdText)).setText("SPRING14");
		// The same coupon is refused for issue 10. The form returns and no download dialog is
		// started.
		login.findViewById(R.id.authButton2).performClick();
		assertTrue(AppDriver.idleUntil(() -> formShown(login), 20000));
		assertNull(started(DownloadDlgActivity.class));
		assertNull(AuthorizationDB2.getIssueAuthorizationString(10));

		LoginActivity login11 = loginForm(mag, 11);
		((EditText) login11.findViewById(R.id.cpIdText)).setText("SPRING14");
		login11.findViewById(R.id.authButton2).performClick();
		Intent dlg = waitStarted(DownloadDlgActivity.class);
		assertEquals(11, dlg.getIntExtra(DownloadDlgActivity.ISSUEID_KEY, -1));
		assertEquals("coupon=SPRING14", GalteRoApplication.getInstance().getCookieString());
	}

	@Test
	public void previewOpensTheReaderLimitedToThePreviewPagesAndSubscribeOpensTheBrowser() {
		Activity mag = catalogue();
		LoginActivity login = loginForm(mag, 11);
		login.findViewById(R.id.previewButton).performClick();
		Intent reader = waitStarted(PageActivity.class);
		assertEquals(11, reader.getIntExtra("issueId", -1));
		assertTrue(reader.hasExtra("pageNum"));
		assertNull(GalteRoApplication.getInstance().getCookieString());
		// Clearing the current issue lets the wait below tell when PageActivity has loaded issue
		// 11.
		GalteRoApplication.getInstance().setCurrentIssue(null);
		PageActivity page = start(reader, PageActivity.class);
		Intent[] help = new Intent[1];
		AppDriver.idleUntil(() -> GalteRoApplication.getInstance().getCurrentIssue() != null
				|| (help[0] = started(HelpActivity.class)) != null, 20000);
		// The help screen may open on a first reading. Cancelling it returns to the page, which
		// then loads the issue.
		if (help[0] != null) // the help shown on first reading, closed
			shadowOf(page).receiveResult(help[0], Activity.RESULT_CANCELED, null);
		assertTrue(AppDriver.idleUntil(() -> GalteRoApplication.getInstance().getCurrentIssue() != null, 20000));
		// Only the preview pages are loaded, not the whole issue.
		assertEquals("preview_pages 2 of 4", 2, GalteRoApplication.getInstance().getCurrentIssue().getPagesSize());

		LoginActivity login10 = loginForm(mag, 10);
		assertFalse("no preview pages", visible(login10, R.id.previewButton));
		login10.findViewById(R.id.subscribeOnlineButton).performClick();
		// The browser intent is read from login10's own shadow, not from the application queue
		// that started() drains.
		Intent web = shadowOf(login10).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The subscription page is the server's login.php, with the issue id in the i parameter.
		assertEquals(StubServer.BASE_URL + "login.php?btx_hl=1&i=10", web.getDataString());
	}

	// ---- the Amazon Appstore subscription ----

	private static View questionnaire(LoginActivity login) {
		ViewGroup buying = (ViewGroup) login.findViewById(R.id.login_buyingLayout);
		assertEquals(View.VISIBLE, buying.getVisibility());
		// The questionnaire is the first child of the buying layout, and the layout must already
		// be visible.
		return buying.getChildAt(0);
	}

	@Test
	public void amazonSubscriptionEndsUnpaidAndTheIssueStaysLocked() {
		Activity mag = catalogue();
		LoginActivity login = loginForm(mag, 10);
		View q = questionnaire(login);
		assertTrue(AppDriver.visibleTexts(q).contains("E-mail"));

		q.findViewById(R.id.questionnaire_subscribebutton).performClick();
		// Missing required fields are reported one at a time. The e-mail comes first, then the
		// country below.
		assertEquals("Please fill in: E-mail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		((EditText) q.findViewById(R.id.fieldInput)).setText("reader@example.org");
		q.findViewById(R.id.questionnaire_subscribebutton).performClick();
		assertEquals("a required selection left on its heading", "Please fill in: Country",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		((Spinner) q.findViewById(R.id.selectionValueSpinner)).setSelection(1);
		q.findViewById(R.id.questionnaire_subscribebutton).performClick();
		assertTrue(AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.amazon_purchase_cancelled), shadowOf(failed).getMessage().toString());
		// Idles one more second, so a late DownloadDlgActivity start would still be caught by the
		// checks below.
		AppDriver.idleFor(1000);
		assertNull(started(DownloadDlgActivity.class));
		assertNull(AuthorizationDB2.getIssueAuthorizationString(10));
		assertNull(GalteRoApplication.getInstance().getCookieString());
	}

	@Test
	public void completedPurchaseIsImportedAndAuthorizesTheIssue() {
		Activity mag = catalogue();
		LoginActivity login = loginForm(mag, 10);
		View q = questionnaire(login);
		((EditText) q.findViewById(R.id.fieldInput)).setText("reader@example.org");
		((Spinner) q.findViewById(R.id.selectionValueSpinner)).setSelection(1);
		// The purchase status is queued before the click, so the purchase this click starts
		// completes.
		PurchasingManager.queueNextPurchaseStatus(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
		q.findViewById(R.id.questionnaire_subscribebutton).performClick();

		Intent dlg = waitStarted(DownloadDlgActivity.class);
		assertNotNull(dlg);
		assertEquals(10, dlg.getIntExtra(DownloadDlgActivity.ISSUEID_KEY, -1));
		// The authorization stored for the issue is the receipt from the completed purchase.
		assertTrue(AuthorizationDB2.getIssueAuthorizationString(10).startsWith("&receipt_id=standin-token-"));
		assertEquals("the reader the import made", "reader_id=6001", GalteRoApplication.getInstance().getCookieString());
	}
}
