package com.galtero;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.AuthorizationProcessor2;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.OnlineSearch;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.IOnOnlineSearchDataLoadCompleted;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.origin.ParallelDownloader;
import com.galtero.ui.adapter.SearchResultsAdapter;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchActivity extends ManagedActivity implements
		IOnOnlineSearchDataLoadCompleted{

	// For logging and debugging
	@SuppressWarnings("unused")
	private final String LOG_TAG = getClass().getName();

	public static String BUNDLE_KEY_ISSUEID = "bundleKeyIssueId";

	public static String BUNDLE_KEY_SEARCH_NAMES = "bundleKeySearchNames";

	public static String BUNDLE_KEY_SEARCH_URLPARTS = "bundleKeySearchUrlParts";

	public static String RESULT_KEY_ISSUEID = "SearchActivityResultIssueId";

	public static String RESULT_KEY_PAGEINDEX = "SearchActivityResultPageidx";

	private ArrayList<OnlineSearchResultsPresentation.Search> mSR;

	private SearchResultsAdapter searchResultsAdapter = null;

	// view objects
	Spinner searchInSpinner;

	Spinner searchModeSpinner;

	private ImageButton searchButton;

	private EditText searchText;

	private ListView searchResults;

	private TextView searchInProgressText;

	private TextView searchNoResultsFoundText;

	// Controls
	private int issueId = 0;

	private String[] searchTypes = null;

	private String[] searchURLParts = null;

	private ParallelDownloader mDL;

	private int mDLGroupId = 0;

	private ConnectivityMon mCMon;
	
	// Search statistics
	private String mSearchMode;
	
	private int mSearchArea;
	
	private String mSearchText;

	// search data for offline mode
	private Thread mOfflineThread = null;
	
	public static final int THUMBNAIL_WIDTH = 80;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* check screen resolution */
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screens wider than 480 pixels get the search800 layout. Width is measured in raw pixels,
		// not density-independent units.
		if (dm.widthPixels > 480) {
			setContentView(R.layout.search800);
		} else
			setContentView(R.layout.search);

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);

		// get download manager instance
		mDL = ParallelDownloader.getInstance();
		mCMon = ConnectivityMon.getInstance();

		// obtain incoming bundle
		Bundle extras = getIntent().getExtras();

		// select key-param for changing search result-view displays
		if (extras.containsKey(BUNDLE_KEY_ISSUEID))
			issueId = extras.getInt(BUNDLE_KEY_ISSUEID);

		if (extras.containsKey(BUNDLE_KEY_SEARCH_NAMES)
				&& extras.containsKey(BUNDLE_KEY_SEARCH_URLPARTS)) {
			searchTypes = extras.getStringArray(BUNDLE_KEY_SEARCH_NAMES);
			searchURLParts = extras.getStringArray(BUNDLE_KEY_SEARCH_URLPARTS);
		}

		// initialize UI elements and handlers
		searchInSpinner = (Spinner) findViewById(R.id.select_search_in);
        ArrayAdapter<CharSequence> searchInAdapter = ArrayAdapter
                .createFromResource(this, R.array.searchIssueTypes, android.R.layout.simple_spinner_item);
        // The URL parts always come from this resource array, replacing any value from the bundle.
        // The spinner position indexes it directly, so its order must match
        // R.array.searchIssueTypes.
        searchURLParts = this.getResources().getStringArray(R.array.searchIssueURLParts);
        searchInAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchInSpinner.setAdapter(searchInAdapter);

		// initialize search mode spinner
		searchModeSpinner = (Spinner) findViewById(R.id.select_mode);
        ArrayAdapter<CharSequence> searchModeAdapter = ArrayAdapter
                .createFromResource(this, R.array.search_mode, android.R.layout.simple_spinner_item);
        searchModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchModeSpinner.setAdapter(searchModeAdapter);

		// get search string object
		searchText = (EditText) findViewById(R.id.search_text);

		// initialize search button processor
		searchButton = (ImageButton) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = searchText.getText().toString().trim();
				// An empty or all-blank query does nothing. So does a launch without the
				// search-names bundle entry, because searchTypes stays null.
				if (text.length() > 0 && searchTypes != null) {

					// get request type
					int area = searchInSpinner.getSelectedItemPosition();
					int mode = searchModeSpinner.getSelectedItemPosition();

					String smode = "";
					// Spinner positions map to the mode names sent to the server. Any other
					// position leaves the mode empty.
					switch (mode) {
					case 0:
						smode = "all";
						break;
					case 1:
						smode = "any";
						break;
					case 2:
						smode = "phrase";
						break;
					}
					// this is GUI update control - remove list of previously
					// shown search results
					searchResults.setAdapter(null);

					// show progress message, hide 'no results found' message
					searchInProgressText.setVisibility(View.VISIBLE);
					searchNoResultsFoundText.setVisibility(View.GONE);

					// check connection status
					if (mCMon.isConnected()) {
						// update search mode
						mSearchMode = smode;
						// update search area
						mSearchArea = area + 1;
						// update search keywords
						mSearchText = text;
						// This activity is both the context and the listener. Completion arrives
						// in OnlineSearchDataLoadCompleted, failure in OnlineSearchDataLoadFails.
						new OnlineSearch(issueId, searchURLParts[area], smode,
								text, SearchActivity.this, SearchActivity.this);
					} else
						// trigger offline search
						OnlineSearchDataLoadFails();

				}
			}
		});

		searchInProgressText = (TextView) findViewById(R.id.searchInProgress);
		searchNoResultsFoundText = (TextView) findViewById(R.id.searchNoResultsFound);

		// initialize search results list
		searchResults = (ListView) findViewById(R.id.search_result);

		// initialize return value
		setResult(RESULT_CANCELED);
	}

	/**
	 * clean exit - shutdown of all asynchronous tasks and/or consumers
	 */
	@Override
	protected void onDestroy() {
		GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);

		// for offline search stop the search thread
		stopOfflineSearch();

		if (searchResultsAdapter != null) {
			searchResultsAdapter.shutdown();
		}

		if (mDLGroupId != 0)
			mDL.removeGroup(mDLGroupId);
		super.onDestroy();
	}

	/**
	 * Blocks the caller until the running offline thread has seen the interrupt and exited.
	 */
	private void stopOfflineSearch() {
		if (mOfflineThread != null && mOfflineThread.isAlive()) {
			mOfflineThread.interrupt();
			try {
				mOfflineThread.join();
			} catch (InterruptedException e) {
			}
			mOfflineThread = null;
		}
	}

	/**
	 * search results arrived, set data in adapter
	 */
	public void OnlineSearchDataLoadCompleted(
			OnlineSearchResultsPresentation res) {
		
		// Reports the mode, area and text stored by the last online request.
		GalteRoApplication.getStatsCollectorInstance()
			.reportSearch(	mSearchMode,
						mSearchArea,
						mSearchText);
		
		searchInProgressText.setVisibility(View.GONE);
		
		// With zero hits only the no-results message is shown, and mSR keeps its previous
		// contents.
		if (res.getResultCount() > 0) {
			int j = res.getResultCount();
			mSR = new ArrayList<OnlineSearchResultsPresentation.Search>();
			for (int i = 0; i < j; i++) {
				mSR.add(res.getResultAt(i));
			}

			setListView();
		} else {
			searchNoResultsFoundText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Initialize search results adapter
	 */
	private void setListView() {

		// initialize adapter for search results list view
		searchResultsAdapter = new SearchResultsAdapter(this,
				R.layout.search_result_item, mSR);
		searchResults.setAdapter(searchResultsAdapter);

		// this is GUI-processing handler - click on one of search results list
		// item
		searchResults
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					/**
					 * Handle list items click events
					 * 
					 * @param arg0
					 *            - expected to be a ListView that contains
					 *            SearchResult.Search elements
					 * @param arg1
					 *            - the view element that was clicked
					 * @param pos
					 *            - index in list-view of selected element
					 * @param rowId
					 *            - ID of row that was clicked
					 */
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int pos, long rowId) {
						// pull element from list by compare position in
						// list-view
						OnlineSearchResultsPresentation.Search e = mSR.get(pos);
						
						
						
						// The clicked page opens only after authorization for its issue. The
						// listener decides between opening it and showing a toast.
						new AuthorizationProcessor2(
								  e.getIssueId(),
								  new AuthorizationDstIssueListener(e.getIssueId(), e));
	
					}
				});
		// this is GUI-processing handler - select first element in found items
		searchResults.setSelection(0);
		// this is GUI-processing handler - set focus on list-box
		searchResults.requestFocus();
	}

	private void returnToPageActivity(
			OnlineSearchResultsPresentation.Search sResults) {

		// compose output packet
		Intent res = new Intent();
		res.putExtra(RESULT_KEY_ISSUEID, sResults.getIssueId());
		// Result page indexes are 1-based, the returned index is 0-based, e.g. page 5 is returned
		// as 4.
		res.putExtra(RESULT_KEY_PAGEINDEX, sResults.getPageIndex() - 1);
		setResult(RESULT_OK, res);

		finish();
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.galtero.origin.IOnOnlineSearchDataLoadCompleted#OnlineSearchDataLoadFails()
	 */
	public void OnlineSearchDataLoadFails() {

		// The handler binds to the calling thread's looper, so results are posted back to that
		// thread. This method must be called on a thread that has a Looper.
		final Handler offlineResultsHandler = new Handler();

		// stop a previous offline search before starting a new one
		stopOfflineSearch();

		mOfflineThread = new Thread(new Runnable() {

			public void run() {
				boolean offlineSearchPerformed = true;
				Thread currentThread = Thread.currentThread();
				String searchSourceText = searchText.getText().toString()
						.trim();
				if (searchSourceText.length() == 0) {
					offlineSearchPerformed = false;
				}
				// The text was trimmed and is non-empty here, so splitting never yields a leading
				// empty word.
				String[] searchWords = searchSourceText.split("\\s+");

				// get search mode
				int searchMode = searchModeSpinner.getSelectedItemPosition();

				if (offlineSearchPerformed) {
					// make DB query
					SQLiteDatabase db = GalteRoApplication.getInstance()
						.getDatabaseHelper().getReadableDB();
					
					// get search area
					int searchArea = searchInSpinner.getSelectedItemPosition();

					// searching only current issue?
					Cursor cc = db.query("offline",
							new String[] { "id", "issuename", "pubname" },
							searchArea == 1 ? null : "id=" + issueId, null,
							null, null, "id");
					if (cc != null) {
						// The cursor is moved to the first row before the do-while reads it. With
						// no rows, the search is marked as not performed.
						cc.moveToFirst();
						if (cc.getCount() == 0)
							offlineSearchPerformed = false;
					} else
						offlineSearchPerformed = false;

					if (offlineSearchPerformed) {
						mSR = new ArrayList<OnlineSearchResultsPresentation.Search>();
						do {

							// process magazines
							int l_issueId = cc.getInt(0);
							String issueName = cc.getString(1);
							String publicationName = cc.getString(2);

							// now get all keywords for the issue
							Cursor cc2 = db.query(
									"offline_keywords",
									new String[] { "pageidx", "picurl",
											"title", "keywords" },
											"id=" + l_issueId, null, null, null,
								null);

							if (cc2 != null) {
								cc2.moveToFirst();

								if (cc2.getCount() > 0) {

									// flag whether each word of search phrase was found in current
									// text
									boolean[] isWordFound = new boolean[searchWords.length];

									// temporary holder for new searched issue
									// pages
									OnlineSearchResultsPresentation tmp = new OnlineSearchResultsPresentation();

									// check all keyword rows of the issue
									int arrayLength = 0;
									do {

										// check if operation was interupted from onDestroy
										if (Thread.currentThread().isInterrupted())
											break;

										// mark that word matches
										boolean isWordsFound = true;
										
										// retrieve current text to be searched in
										String text = cc2.getString(3);

										// calculate words
										String[] textWords = text.split("\\s");
										arrayLength = searchWords.length;

										// reset found flags for current text
										Arrays.fill(isWordFound, false);

										// check for all words
										switch (searchMode) {
											// Mode "all": a keyword row matches only if every
											// search word occurs in it, ignoring case.
											case 0:
												// go over text words and check if search words appear
												// there
												for (int i = 0; i < textWords.length; i++) {
													if (currentThread
															.isInterrupted())
														break;

													String word = textWords[i];
													for (int k = 0; k < searchWords.length; k++) {
														if (word.equalsIgnoreCase(searchWords[k]))
															isWordFound[k] = true;
													}
												}
												
												// capture search results 
												for (int i = 0; i < searchWords.length; i++) {
													// isWordsFound stays true only while every flag so
													// far is set.
													if (isWordsFound
															&& isWordFound[i])
														isWordsFound = true;
													else
														isWordsFound = false;
												}
												
												break;
												
											// Mode "any": a row matches if at least one search
											// word occurs in it.
											case 1:
												// go over text words and check if search words appear
												// there
												for (int i = 0; i < textWords.length; i++) {
													if (currentThread
															.isInterrupted())
														break;

													String word = textWords[i];
													for (int k = 0; k < searchWords.length; k++) {
														if (word.equalsIgnoreCase(searchWords[k]))
															isWordFound[k] = true;
													}
												}

												isWordsFound = false;
												
												// capture search results 
												for (int i = 0; i < arrayLength; i++) {
													if (isWordsFound
															|| isWordFound[i])
														isWordsFound = true;
													else
														isWordsFound = false;
												}

												break;
												
											// Mode "phrase": the search words must occur as
											// consecutive text words, in order. index is the
											// position of the last matched search word, -1 when
											// none is matched.
											case 2:
												
												// start to search phrase from the beginning
												int index = -1;
												
												// phrase is not found until all of its words match in a row
												isWordsFound = false;
												Arrays.fill(isWordFound, false);
												
												// search for phrase itself
												for (int i = 0; i < textWords.length; i++) {
													if (currentThread
															.isInterrupted())
														break;

													String word = textWords[i];
													if (word.equalsIgnoreCase(searchWords[1+index])){
														isWordFound[index+1] = true;
														index++;
														// A one-word phrase matches on its first hit,
														// because index reaches length-1 at 0.
														if (index == searchWords.length-1)
														{
															isWordsFound = true;
															break;
														} 
													}
													else{
														isWordsFound = false;
														// Rewinds so scanning restarts one word after where
														// the partial match began. Example: phrase "a b" in
														// "a a b": the mismatch at the second "a" moves i
														// back to 0, the loop moves it to 1, and "a b" then
														// matches there.
														i -= index + 1; // the phrase may start again at the word after the last start
														index=-1;
													}
												}
												
												break;
										}
										
										// check if necessary to stop operation from
										// onDestroy
										if (Thread.currentThread()
												.isInterrupted())
											break;

										// includes issue into search results if all words of
										// bunch are found
										if (isWordsFound) {

											// Column 0 is the 1-based page index. The URL lookup
											// takes it 0-based.
											int pageIndex = cc2.getInt(0);

											String fullUrl = FullIssueDownloadProcessor.
												getInstance().
													getPageUrlByIdIndex(l_issueId, pageIndex - 1);
											
											OnlineSearchResultsPresentation.Search e = tmp
													.new Search(
													l_issueId, 
													pageIndex, 
													"", 
													cc2.getString(2),
													fullUrl,
													issueName,
													publicationName);

											e.setText(text);
											e.setOfflineResult(true);
											mSR.add(e);
										}
									} while (cc2.moveToNext());
								}
								cc2.close();
								// Leaves the issue loop too once interrupted, after closing the
								// keyword cursor.
								if (Thread.currentThread().isInterrupted())
									break;
							}

						} while (cc.moveToNext());
					}

					if (cc != null)
						cc.close();
					// No matching rows from any issue leads to the no-results message.
					if (mSR == null || mSR.size() == 0) {
						offlineSearchPerformed = false;
					}
				}

				// After an interrupt nothing is posted, so the UI is not touched once onDestroy
				// has stopped the search.
				if (!Thread.currentThread().isInterrupted()) {
					if (offlineSearchPerformed && mSR.size() != 0) {
						offlineResultsHandler.post(new Runnable() {

							public void run() {
								// The thread reference is cleared on the handler's thread once
								// results are shown.
								mOfflineThread = null;
								searchInProgressText.setVisibility(View.GONE);
								searchNoResultsFoundText
										.setVisibility(View.GONE);
								setListView();
							}
						});
					} else {
						offlineResultsHandler.post(new Runnable() {

							public void run() {
								mOfflineThread = null;
								searchInProgressText.setVisibility(View.GONE);
								searchNoResultsFoundText
										.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		});
		mOfflineThread.start();

	}
	
	private class AuthorizationDstIssueListener
				  implements AuthorizationProcessor2.IOnAuthorizationProcessListener 
	{
		
		private int mIssueId;
		private AuthorizationDB2.AuthorizationSettingsForPreview mPreviewSettings;
		private OnlineSearchResultsPresentation.Search mResult;
		private GalteRoApplication mApp;
		private String mCurrentIssueCookie;
		
		public AuthorizationDstIssueListener(int issueId, 
							 OnlineSearchResultsPresentation.Search searchResult)
		{
			mIssueId = issueId;
			// Preview settings can be null. The network-error path checks for that.
			mPreviewSettings = AuthorizationDB2.getAuthSettingsForPreview(mIssueId);
			mResult = searchResult; 
			mApp = GalteRoApplication.getInstance();
			// The cookie is saved before authorization so a failed attempt can restore it.
			mCurrentIssueCookie = mApp.getCookieString();
		}
		
		public void onMagazineAuthorizationSuccess ()
		{
		}
		
		public void onIssueFreeAccess ()
		{
			returnToPageActivity(mResult);
		}
		
		/* (non-Javadoc)
		 * @see com.galtero.downloader.AuthorizationProcessor2.IOnAuthorizationProcessListener#onAuthorizationSuccess()
		 */
		public void onAuthorizationSuccess (AuthorizationProcessor2.AuthorizationIDType authDataType,
											String authData) 
		{
			// authorization passed
			returnToPageActivity(mResult);
		}
		
		
		/* (non-Javadoc)
		 * @see com.galtero.downloader.AuthorizationProcessor2.IOnAuthorizationProcessListener#onInvalidLoginData()
		 */
		public void onInvalidLoginData (List<String> missingFieldList) 
		{
			// authorization failed. Make sure we are not in preview mode
			mPreviewSettings = AuthorizationDB2.getAuthSettingsForPreview(mIssueId); // just stored by this authorization
			// Pages from the first preview page up to first+num-1 stay reachable. Example: first
			// 1, num 3 makes page 4 unreachable, since 1+3 <= 4.
			if(mPreviewSettings.getPreviewFirstPage() + mPreviewSettings.getPreviewNumPages() <= 
			   mResult.getPageIndex())
			{
				Toast.makeText(SearchActivity.this, "Page is unreachable", Toast.LENGTH_SHORT).show();
				// Puts back the cookie that was current before this authorization.
				mApp.setCookieString(mCurrentIssueCookie);
			}
			else
			{
				returnToPageActivity(mResult);
			}
		}
		
		/* (non-Javadoc)
		 * @see com.galtero.downloader.AuthorizationProcessor2.IOnAuthorizationProcessListener#onAuthorizationNetworkError()
		 */
		public void onAuthorizationNetworkError ()
		{
			// authorization failed. Make sure we are not in preview mode
			if(mPreviewSettings != null && mPreviewSettings.getPreviewFirstPage() + mPreviewSettings.getPreviewNumPages() <= 
			   mResult.getPageIndex())
			{
				Toast.makeText(SearchActivity.this, "Page is unreachable", Toast.LENGTH_SHORT).show();
				 mApp.setCookieString(mCurrentIssueCookie);
			}
			else
			{
				returnToPageActivity(mResult);
			}
		}
	}
}
