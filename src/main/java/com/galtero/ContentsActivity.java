/*
 * Lists the articles of one issue. onCreate maps the issue id to the current orientation and
 * starts a ContentsDownloader. Its onIssueContentLoad callback picks the portrait or landscape
 * list and fills the ListView through a ContentAdapter, limited to the preview pages when the
 * issue has preview settings and the application holds no cookie. The PageNavigator state tells
 * Back where to return, and a tap shows the navigator again. The options menu hides the entries
 * that do not apply to the issue.
 */
package com.galtero;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.structure.Content;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ContentAdapter;
import com.jalrevo.theactuary.R;

import java.util.List;

public class ContentsActivity extends ManagedActivity implements ContentsDownloader.IIssueContentListener {
	public static final String ISSUEID_KEY = "issueId";
	public static final String PAGEID_KEY = "pageId";

	/**
	 * Navigator bar; its state map carries the issue id that onBackPressed uses to decide whether
	 * to go back to the pages.
	 */
	private PageNavigator pageNavigator;

	private ListView lv;
	private int issueId;
	private int pageId;
	private int orientation;
	/**
	 * Chosen contents list; it stays null until the downloader delivers a non-empty result.
	 */
	private List<Content> contents;

	/**
	 * The platform "more" icon, loaded once in onCreate and put on the more-actions item each time
	 * the menu is created.
	 */
	private Drawable mAndroidDefaultOptionsMenuMoreIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contents);

		mAndroidDefaultOptionsMenuMoreIcon = getResources().getDrawable(android.R.drawable.ic_menu_more);

		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(this);
		// Orientation comes from the display size, not from the configuration: 800x1280 gives
		// portrait, 1280x800 gives landscape, and equal sides give landscape.
		orientation = (dh.getDisplayHeight() > dh.getDisplayWidth()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

		// Paired with the unregister call in onDestroy, so both calls must stay together.
		GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);

		// The navigator animates only when the autohide value for the current orientation is above
		// 100; a portrait value of exactly 100 leaves it static.
		boolean isAnimated = (orientation == Configuration.ORIENTATION_PORTRAIT && getResources().getInteger(R.integer.portrait_menu_autohide) > 100)
				|| (orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getInteger(R.integer.landscape_menu_autohide) > 100);
		lv = (ListView) findViewById(R.id.content_list);

		Bundle extras = getIntent().getExtras();
		// The id passed in is replaced by the id IssueOrientationDB gives for this orientation;
		// the download, the adapter and the menu checks all use the mapped id, while pageId stays
		// as passed.
		issueId = IssueOrientationDB.getIssueIdByOrientation(extras.getInt(ISSUEID_KEY), this);
		pageId = extras.getInt(PAGEID_KEY);

		pageNavigator = (PageNavigator) findViewById(R.id.contents_buttons);
		pageNavigator.setAnimated(orientation, isAnimated);

		contents = null;
		// The downloader reports back through onIssueContentLoad or onIssueContentFails; the
		// object itself is not kept.
		new ContentsDownloader(issueId, this);
	}

	@Override
	protected void onDestroy() {
		GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
		super.onDestroy();
	}

	@Override
	public void onIssueContentLoad(int issueId, SparseArray<List<Content>> content) {
		if (content == null || content.size() == 0) {
			return;
		}
		// Index 0 holds the default list. Only in landscape with exactly two lists is index 1
		// used, so a single list serves both orientations.
		contents = content.get(0);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && content.size() == 2) {
			contents = content.get(1);
		}
		verifyIssueDataAndContentsListLoading();
	}

	@Override
	public void onIssueContentFails(int issueId) {
	}

	private void verifyIssueDataAndContentsListLoading() {
		// An empty chosen list shows nothing and reports no contents-menu opening.
		if (contents != null && contents.size() > 0) {
			// the whole issue (no preview limits), for the page ids of the page-jump reports
			Issue issue = IssueDownload.loadIssueFromDB(issueId);
			ContentAdapter adapter = new ContentAdapter(this, issueId, contents, issue);
			AuthorizationDB2.AuthorizationSettingsForPreview pvwSets = AuthorizationDB2.getAuthSettingsForPreview(issueId);
			// Preview limits apply only when the issue has preview settings and the application
			// has no cookie string.
			if (pvwSets != null && GalteRoApplication.getInstance().getCookieString() == null) {
				// The preview first page is 1-based and the adapter takes a 0-based start: first
				// page 3 with 4 pages gives setLimits(2, 4).
				adapter.setLimits(pvwSets.getPreviewFirstPage() - 1, pvwSets.getPreviewNumPages());
			}
			lv.setAdapter(adapter);

			// Reported with the page id the activity was opened with, not with an article's page.
			GalteRoApplication.getStatsCollectorInstance().reportContentsMenuOpen(pageId);
		}
	}

	@Override
	public void onBackPressed() {
		// An issue id in the navigator state sends Back to the pages with that state; without one,
		// the default back handling runs.
		Object oIssueId = pageNavigator.getState().get(ISSUEID_KEY);
		if (oIssueId != null) {
			PageNavigator.backToPages(this, pageNavigator.getState(), false, null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater op_inf = getMenuInflater();
		op_inf.inflate(R.menu.page_menu, menu);

		MenuItem moreItem = menu.findItem(R.id.mi_moreactions);
		moreItem.setIcon(mAndroidDefaultOptionsMenuMoreIcon);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The base result is kept as the return value, and the visibility changes below run on
		// every preparation of the menu.
		boolean rt = super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(R.id.mi_audio);
		mi.setVisible(MediaLinksDownloader.hasAudio(issueId));
		mi = menu.findItem(R.id.mi_video);
		mi.setVisible(MediaLinksDownloader.hasVideo(issueId));

		// wishlist not empty and enabled for the issue (the flag is known once the reader has loaded the issue)
		GalteRoApplication.IssueWishlistFlags flags = GalteRoApplication.getInstance().getIssueWishlistFlags();
		mi = menu.findItem(R.id.global_wishlist);
		// The wishlist item shows only when checkWishlistPresence returns non-zero and the issue
		// has a flag that is true; an issue with no flag yet keeps it hidden.
		mi.setVisible(checkWishlistPresence() != 0 && flags.hasFlag(issueId) && flags.getFlag(issueId));

		IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID(this.issueId);
		String publisherSite =  localIssue.getPublicationURL();
		// A null or empty publication URL hides the publisher website item; otherwise the item
		// keeps its inflated visibility.
		if(publisherSite == null || publisherSite.isEmpty()){
			MenuItem myItem = menu.findItem(R.id.mi_publisher_website);
			myItem.setVisible(false);
		}

		return rt;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// OptionMenuAction handles every item and decides the returned value.
		return OptionMenuAction.action(this, item);
	}

	// counts move events so that only a tap brings the navigator back
	private int motionCounter;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event reaches the views first; the counting below only decides whether to show the
		// navigator, and the return value is unchanged.
		boolean ret = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			motionCounter = 0;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			motionCounter++;
		}
		// An up event after fewer than 5 move events counts as a tap and shows the navigator; a
		// drag with 5 or more moves leaves it as it is.
		if (ev.getAction() == MotionEvent.ACTION_UP && motionCounter < 5) {
			pageNavigator.setVisibility(View.VISIBLE);
		}
		return ret;
	}
}
