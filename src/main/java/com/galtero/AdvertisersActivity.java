/*
 * Shows the advertisers for one magazine issue page in a list. onCreate reads the issue and page
 * ids from the intent extras and passes the issue id through IssueOrientationDB. It works out the
 * orientation from the display size and creates an AdvertisersDownloader, which reports back
 * through the listener callbacks. On success, the list for the current orientation is chosen, each
 * advertiser's page number is matched to a page row id in the database, and the result is bound to
 * the ListView. Back, menu and touch handling use the PageNavigator and the issue id.
 */
package com.galtero;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.structure.Advertiser;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.AdvertiserAdapter;
import com.jalrevo.theactuary.R;

import java.util.List;

public class AdvertisersActivity extends ManagedActivity implements AdvertisersDownloader.IAdvertisersListener {
	private final String LOG_TAG = this.getClass().getName();

	public static final String ISSUEID_KEY = "issueId";
	public static final String PAGEID_KEY = "pageId";

	private PageNavigator pageNavigator;

	private ListView lv;
	private int issueId;
	private int pageId;
	private int orientation;
	private List<Advertiser> advertisers;

	private Drawable mAndroidDefaultOptionsMenuMoreIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisers);

		mAndroidDefaultOptionsMenuMoreIcon = getResources().getDrawable(android.R.drawable.ic_menu_more);

		DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(this);
		// Orientation comes from the measured display, not the configuration, and a square display
		// counts as landscape.
		orientation = (dh.getDisplayHeight() > dh.getDisplayWidth()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

		// This registration is undone in onDestroy.
		GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);

		// The navigator animates only when the autohide value for the current orientation is above
		// 100.
		boolean isAnimated = (orientation == Configuration.ORIENTATION_PORTRAIT && getResources().getInteger(R.integer.portrait_menu_autohide) > 100)
				|| (orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getInteger(R.integer.landscape_menu_autohide) > 100);
		lv = (ListView) findViewById(R.id.advertiser_list);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, because the result of getExtras is used without
		// a check.
		issueId = IssueOrientationDB.getIssueIdByOrientation(extras.getInt(ISSUEID_KEY), this);
		pageId = extras.getInt(PAGEID_KEY);

		pageNavigator = (PageNavigator) findViewById(R.id.advertisers_buttons);
		pageNavigator.setAnimated(orientation, isAnimated);

		// The list stays unbound until onAdvertisersLoadCompleted sets this field.
		advertisers = null;
		new AdvertisersDownloader(issueId, this);
	}

	@Override
	protected void onDestroy() {
		GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
		super.onDestroy();
	}

	@Override
	public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advs, SparseArray<List<Advertiser>> advsList) {
		// A null or empty result leaves the list without an adapter.
		if (advsList == null || advsList.size() == 0) {
			return;
		}
		advertisers = advsList.get(0);
		// Index 0 is the default list, and index 1 replaces it only in landscape when exactly two
		// lists arrived. For example, a single list in landscape still uses index 0.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && advsList.size() == 2) {
			advertisers = advsList.get(1);
		}
		verifyIssueDataAndAdvertisersListLoading();
	}

	/**
	 * A failed load does nothing, so the list stays empty.
	 */
	@Override
	public void onAdvertisersLoadFail() {
	}

	private void verifyIssueDataAndAdvertisersListLoading() {
		// With no advertisers, neither the adapter nor the stats report is created.
		if (advertisers != null && advertisers.size() > 0) {
			int[] advPageIds = getPageIds(advertisers);

			AdvertiserAdapter adapter = new AdvertiserAdapter(this, issueId, pageId, advertisers, advPageIds);
			lv.setAdapter(adapter);

			GalteRoApplication.getStatsCollectorInstance().reportAdvertisersMenuOpen(pageId);
		}
	}

	/**
	 * Builds a comma-separated IN list of the advertisers' page numbers and queries the pages
	 * table for this magazine and issue. It returns row ids in an array that runs parallel to
	 * advList. For example, page numbers 3 and 7 give "3,7", and a row (7, 42) sets rt[1] to 42.
	 * An advertiser whose page has no row keeps 0, and advertisers that share a page number all
	 * get the same id.
	 */
	private int[] getPageIds(List<Advertiser> advList) {
		StringBuilder sb = new StringBuilder();
		int i, pn, pid, j = advList.size();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		String magazineId = getResources().getString(R.string.magazine_id);
		for (i = 0; i < j; i++) {
			pn = advList.get(i).getPageNumber();
			sb.append(pn);
			if (i < j - 1) {
				sb.append(',');
			}
		}
		Cursor c = db.query("pages", new String[] { "sequential_page", "id" }, "mid=" + magazineId + " AND iid=" + issueId + " AND "
				+ "sequential_page" + " IN ( " + sb.toString() + " )", null, null, null, null);
		boolean hasRows = c.moveToFirst();
		int[] rt = new int[j];
		// The do-while runs only once moveToFirst has found a row.
		if (hasRows) do {
			pn = c.getInt(0);
			pid = c.getInt(1);
			for (i = 0; i < j; i++) {
				if (pn == advList.get(i).getPageNumber()) {
					rt[i] = pid;
				}
			}
		} while (c.moveToNext());
		c.close();
		return rt;
	}

	@Override
	public void onBackPressed() {
		// An issue id in the navigator state means there is a page to return to, and otherwise the
		// default back behaviour applies.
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
		// The overflow item shows the platform's standard "more" icon.
		moreItem.setIcon(mAndroidDefaultOptionsMenuMoreIcon);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rt = super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(R.id.mi_audio);
		mi.setVisible(MediaLinksDownloader.hasAudio(issueId));
		mi = menu.findItem(R.id.mi_video);
		mi.setVisible(MediaLinksDownloader.hasVideo(issueId));

		// The wishlist item may be absent from the inflated menu, so it is checked for null.
		mi = menu.findItem(R.id.global_wishlist);
		if (null != mi) {
			mi.setVisible(GalteRoApplication.getInstance().getIssueWishlistFlags()
					.getFlag(issueId));
		}

		IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID(this.issueId);
		String publisherSite =  localIssue.getPublicationURL();
		// The publisher website item is hidden when the issue has no publication URL or an empty
		// one.
		if(publisherSite == null || publisherSite.isEmpty()){
			MenuItem myItem = menu.findItem(R.id.mi_publisher_website);
			myItem.setVisible(false);
		}

		return rt;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return OptionMenuAction.action(this, item);
	}

	// counts move events so that only a tap brings the navigator back
	private int motionCounter;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched first, so counting never consumes touches.
		boolean ret = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			motionCounter = 0;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			motionCounter++;
		}
		// A gesture counts as a tap when fewer than 5 move events come between down and up. Four
		// moves show the navigator, while five do not.
		if (ev.getAction() == MotionEvent.ACTION_UP && motionCounter < 5) {
			pageNavigator.setVisibility(View.VISIBLE);
		}
		return ret;
	}
}
