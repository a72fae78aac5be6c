/*
 * Adapter that fills search-result rows with a thumbnail, an issue name and body text, caching
 * thumbnails as JPEG blobs in the SQLite table search_thumbs keyed by picurl. For each row,
 * getView first looks the picture URL up in that table. On a miss, an online result is downloaded
 * by an AsyncTask and an offline result is read from a local file path. A new picture is scaled to
 * width 80, shown, then compressed and inserted into the cache. shutdown empties the table, and
 * ViewWrapper keeps each row's child views so recycled rows skip repeated lookups.
 */
package com.galtero.ui.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.jalrevo.theactuary.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SearchResultsAdapter extends ArrayAdapter<OnlineSearchResultsPresentation.Search> {

	private final String LOG_TAG = getClass().getName();

	/**
	 * Reassigned on every getView call and read later by the async task's onPostExecute to insert
	 * downloaded thumbnails.
	 */
	private SQLiteDatabase db;
	/**
	 * Layout resource inflated for rows that have no recycled view.
	 */
	private int mViewId;

	final String TAG = this.getClass().getCanonicalName();

	public SearchResultsAdapter(Context context, int viewId, ArrayList<OnlineSearchResultsPresentation.Search> data) {
		super(context, viewId, data);
		mViewId = viewId;
	}

	/**
	 * Deletes every row of search_thumbs, so cached thumbnails survive only until this is called.
	 */
	public void shutdown() {
		// clear thumbnails cache table
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.delete("search_thumbs", null, null);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View removableIssueView = convertView;
		final OnlineSearchResultsPresentation.Search item = this.getItem(position);
		InputStream thumbStream = null;
		Bitmap bm = null;
		boolean isCached = false;

		// open database
		db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

		final ViewWrapper viewWrapper;
		if (removableIssueView == null) {
			String serviceName = Context.LAYOUT_INFLATER_SERVICE;
			final LayoutInflater li = (LayoutInflater) getContext().getSystemService(serviceName);
			removableIssueView = li.inflate(mViewId, null);
			viewWrapper = new ViewWrapper(removableIssueView);
			removableIssueView.setTag(viewWrapper);
		} else {
			// A recycled row already carries the ViewWrapper set as its tag when it was first
			// inflated.
			viewWrapper = (ViewWrapper) removableIssueView.getTag();
		}

		// The image is cleared so a recycled row does not briefly show the previous item's
		// picture. The URL tag lets the async task check later whether this row still shows the
		// same item.
		viewWrapper.getThumbView().setImageBitmap(null);
		viewWrapper.getThumbView().setTag(item.getPicUrl());

		// check if thumbnail is in the database cache
		final String url = item.getPicUrl();

		// A cache hit needs exactly one matching row. Zero or several rows leave isCached false,
		// and the picture is fetched again.
		Cursor c = db.query("search_thumbs", new String[] { "data" }, "picurl=?", new String[] { url }, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() == 1) {
				byte[] blobData = c.getBlob(0);
				thumbStream = new ByteArrayInputStream(blobData);
				isCached = true;
			}
			c.close();
		}

		if (!isCached) {
			if (!item.isOfflineResult()) {
				AsyncTask<Object, Object, Bitmap> thumbTask = new AsyncTask<Object, Object, Bitmap>() {
					private String url;
					private int position;
					private ViewWrapper viewWrapper;
					private boolean isCached;

					@Override
					protected Bitmap doInBackground(Object... params) {
						// Arguments are read by position, so this order must match the execute
						// call below.
						InputStream thumbStream = (InputStream) params[0];
						Bitmap bm = (Bitmap) params[1];
						viewWrapper = (ViewWrapper) params[2];
						url = (String) params[3];
						position = (Integer) params[4];
						isCached = (Boolean) params[5];

						try {
							URL myFileUrl = new URL(url);
							// If the URL is malformed or cannot be opened, the error is logged and
							// the stream stays null, so null is returned.
							thumbStream = myFileUrl.openStream();
						}
						catch (MalformedURLException e) {
							Log.e(TAG, "Invalid thumb URL " + url);
						}
						catch (IOException e) {
							Log.e(TAG, "Cannot load thumb from " + url);
						}

						if (thumbStream != null) {

							bm = BitmapFactory.decodeStream(thumbStream);
							// Cached blobs are already scaled. A freshly decoded bitmap is fitted
							// to width 80 and the full-size original is recycled to free its
							// memory.
							if (isCached) {
								// leave bitmap as is
							} else if (bm != null) {
								// resize to max width
								Bitmap bmTmp = bm;
								bm = BitmapHelper.fitWidth(bm, 80);
								bmTmp.recycle();
							} else {
								bm = null;
							}
							try {
								thumbStream.close();
							} catch (IOException e1) {
							}
						}
						return bm;
					}

					@Override
					protected void onPostExecute(Bitmap bmp) {
						if (bmp != null) {
							// The row may have been recycled for another position while
							// downloading, so the bitmap is set only if the tag still holds this
							// URL. It is still cached either way.
							if (url.equals(viewWrapper.getThumbView().getTag())) {
								viewWrapper.getThumbView().setImageBitmap(bmp);
							}

							if (!isCached) {
								// store back to the cache
								ByteArrayOutputStream blobStream = new ByteArrayOutputStream();
								// Stored as JPEG at quality 33. Cache hits decode this blob
								// directly without rescaling.
								bmp.compress(Bitmap.CompressFormat.JPEG, 33, blobStream);
								try {
									blobStream.flush();
								} catch (IOException e) {
								}
								byte[] blobData = blobStream.toByteArray();
								ContentValues cv = new ContentValues();
								cv.put("picurl", url);
								cv.put("data", blobData);
								try {
									// Insert failures are printed rather than thrown, so a failed
									// cache write only costs a later re-download.
									db.insert("search_thumbs", null, cv);
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									blobStream.close();
								} catch (IOException e) {
								}
							}
						}
					}
				};
				thumbTask.execute(thumbStream, bm, viewWrapper, url, position, isCached);
			} else // isOfflineResult
			{
				try {
					// Offline results treat the picture URL as a local file path. If the file
					// cannot be opened, the stream stays null and the row shows no thumbnail.
					thumbStream = new FileInputStream(url);
				} catch (IOException e) {
				}
			}
		}

		// Runs synchronously for cache hits and offline files. For online misses the stream is
		// still null here because the async task handles the picture.
		if (thumbStream != null) {
			bm = BitmapFactory.decodeStream(thumbStream);
			if (isCached) {
				// leave bitmap as is
			} else if (bm != null) {
				// resize to max width
				Bitmap bmTmp = bm;
				bm = BitmapHelper.fitWidth(bm, 80);
				bmTmp.recycle();
			} else {
				bm = null;
			}
			try {
				thumbStream.close();
			} catch (IOException e1) {
			}

			if (bm != null) {
				viewWrapper.getThumbView().setImageBitmap(bm);

				if (!isCached) {
					// store back to the cache
					ByteArrayOutputStream blobStream = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 33, blobStream);
					try {
						blobStream.flush();
					} catch (IOException e) {
					}
					byte[] blobData = blobStream.toByteArray();
					ContentValues cv = new ContentValues();
					cv.put("picurl", url);
					cv.put("data", blobData);
					// Unlike the async path, this insert is not wrapped in a try block.
					db.insert("search_thumbs", null, cv);
					try {
						blobStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		viewWrapper.getIssueNameView().setText(item.getIssueName());
		viewWrapper.getTextView().setText(item.getText());

		removableIssueView.invalidate();

		return removableIssueView;
	}

	/**
	 * Row holder stored as the row view's tag. Each getter calls findViewById once and then reuses
	 * the result for the life of the row.
	 */
	public class ViewWrapper {
		public ViewWrapper(View base) {
			mBase = base;
		}

		private View mBase;
		private TextView mIssueName;
		private TextView mSearchText;
		private ImageView mThumb;

		public ImageView getThumbView() {
			if (mThumb == null) {
				mThumb = (ImageView) mBase.findViewById(R.id.search_thumb);
			}
			return mThumb;
		}

		public TextView getIssueNameView() {
			if (mIssueName == null) {
				mIssueName = (TextView) mBase.findViewById(R.id.search_issue);
			}
			return mIssueName;
		}

		public TextView getTextView() {
			if (mSearchText == null) {
				mSearchText = (TextView) mBase.findViewById(R.id.search_body);
			}
			return mSearchText;
		}
	}
}
