/*
 * Fetches an issue's help images on its own looper thread: it downloads a help XML listing image
 * URLs and sizes, caches that list in the "help" table, picks one portrait and one landscape image
 * by height-to-width ratio, downloads both, and gives listeners both file paths plus a bitmap
 * decoded for the current screen shape. Download callbacks only post messages to localHandler, so
 * every step, listener call and the final shutdown run in queue order on that thread. If the XML
 * download fails, the cached rows for the issue stand in for it.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.jalrevo.theactuary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Callers set the issue id and add listeners before start(), because onLooperPrepared queues the
 * XML request at once and that request reads issueId.
 */
public class HelpDownloader extends HandlerThread implements Handler.Callback, IOnDownloadCompleteListener {

	/**
	 * Receives both downloaded file paths, portrait first, and the bitmap chosen for the screen
	 * shape; a failure carries no details.
	 */
	public interface IOnHelpDownloadCompleteListener {

		void onHelpDownloadComplete(String portrateName, String landscapeName, Bitmap bitmap);

		void onHelpDownloadFail();

	}

	/**
	 * One entry per image in a download group: localFile is filled and isLoad turns true when that
	 * URL's download completes, and the group is done once every entry is loaded.
	 */
	private class imageData {
		public String url;
		public String localFile;
		public boolean isLoad = false; 
	}

	private static final String TAG = "HelpDownloader";
	private static final int MSG_STARTXMLLOADING = 1;
	private static final int MSG_STARTIMAGELOADING = 2;
	/**
	 * MSG_CALLONCOMPLETIONLISTENERS uses arg1 0 for failure and 1 for success, with the imageData
	 * list in obj on success.
	 */
	private static final int MSG_CALLONCOMPLETIONLISTENERS = 3;

	/**
	 * Created lazily and reset to null when emptied, so every reader checks for null first.
	 */
	private ArrayList<IOnHelpDownloadCompleteListener> listeners = null;

	private ParallelDownloader pd;
	private Handler localHandler;

	/**
	 * The group fields are -1 when no group is outstanding; each is reset to -1 once its result is
	 * handled, so later callbacks carrying the same group id fall through.
	 */
	private int issueId = -1;
	private int imageGroup = -1;
	private int xmlGroup = -1;

	public HelpDownloader() {
		this(TAG);
	}

	public HelpDownloader(String name) {
		super(name);
	}

	public HelpDownloader(String name, int priority) {
		super(name, priority);
	}

	public void setIssueId(int issueId) {
		this.issueId = issueId;
	}

	/**
	 * Duplicates are ignored, so a listener is notified at most once per event.
	 */
	public void addListener(IOnHelpDownloadCompleteListener l) {
		if (listeners == null) {
			listeners = new ArrayList<IOnHelpDownloadCompleteListener>();
		}
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * Setting the list back to null on the last removal matches the lazy creation in addListener.
	 */
	public void removeListener(IOnHelpDownloadCompleteListener l) {
		if (listeners != null) {
			if (listeners.contains(l)) {
				listeners.remove(l);
				if (listeners.size() == 0) {
					listeners = null;
				}
			}
		}
	}

	/**
	 * Drops listeners, cancels any outstanding group, unregisters from the downloader and quits
	 * this thread's looper; any exception from quitting, including a null looper before the thread
	 * runs, is swallowed.
	 */
	public void shutdown() {
		if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
		if (pd != null) {
			if (xmlGroup != -1) {
				pd.removeGroup(xmlGroup);
				xmlGroup = -1;
			}
			if (imageGroup != -1) {
				pd.removeGroup(imageGroup);
				imageGroup = -1;
			}
			pd.removeListener(this);
		}
		Looper l = getLooper();
		try {
			l.quit();
		} catch (Throwable e) {
			
		}
	}

	private void callCompleteListeners(String portrateHelpFileName, String landscapeHelpFileName, Bitmap result) {
		if (listeners != null) {
			for (IOnHelpDownloadCompleteListener element : listeners) {
				element.onHelpDownloadComplete(portrateHelpFileName, landscapeHelpFileName, result);
			}
		}		
	}

	private void callFailListeners() {
		if (listeners != null) {
			for (IOnHelpDownloadCompleteListener element : listeners) {
				element.onHelpDownloadFail();
			}
		}		
	}

	/**
	 * Runs on the new thread once its looper exists; the XML request is queued only after
	 * localHandler has been created.
	 */
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		Looper lp = getLooper();
		pd = GalteRoApplication.getParallelDownloaderInstance();
		pd.addListener(this);
		localHandler = new Handler(lp, this);
		localHandler.sendEmptyMessage(MSG_STARTXMLLOADING);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch (msg.what) {
		case MSG_STARTXMLLOADING:
			// Builds the URL from the HELP_URL resource, the query marker, a '-' and the issue id;
			// the returned group id lets the callbacks tell this download apart from others the
			// downloader reports.
			StringBuilder urlSb = new StringBuilder(
					GalteRoApplication.getInstance().getResources().getString(R.string.HELP_URL));
			urlSb.append("?id_issue=");
			urlSb.append('-');
			urlSb.append(issueId);
			xmlGroup = pd.download(urlSb.toString(), false, issueId);
			break;
		case MSG_STARTIMAGELOADING:
			// The list comes from selectBestFitImages, portrait first; the imageData list keeps
			// that order and is given to the downloader as the group's user data, which comes back
			// as dsi.user in each completion callback.
			List<String> images = (List<String>) msg.obj;
			ArrayList<imageData> data = new ArrayList<imageData>(images.size());
			for (int  i = 0; i < images.size(); i++) {
				imageData nd = new imageData();
				nd.url = images.get(i);
				nd.localFile = null;
				data.add(nd);
			}
			imageGroup = pd.downloadGroupPersistently(images, issueId, data);
			break;
		case MSG_CALLONCOMPLETIONLISTENERS:
			if (msg.arg1 == 0) {
				callFailListeners();
			} else {
				ArrayList<imageData> results = (ArrayList<imageData>) msg.obj;
				// Any count other than two is treated as failure; index 0 holds the portrait file
				// and index 1 the landscape file.
				if (results.size() == 2) {
					String portrale = results.get(0).localFile;
					String landscape = results.get(1).localFile;
					Bitmap resultBitmap = selectBitmapForCurrentMode(portrale, landscape);
					callCompleteListeners(results.get(0).localFile, results.get(1).localFile, resultBitmap);
				} else {
					callFailListeners();				
				}
			}
			/* post shutdown for shutdown this handler after all complete messages will be correctly processed */
			localHandler.post(new Runnable() {

				@Override
				public void run() {
					shutdown();
				}
			});
			break;
		// Unknown codes return false; a message with what 0, which onErrorDownloadListener sends
		// when neither group matches, ends up here and does nothing.
		default:
			ret = false;
		}
		return ret;
	}

	@Override
	public void onNoSDCardListener() {
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Obtained up front and sent in every case; its what stays 0 when the failed group is
		// neither of this object's groups.
		Message nextMsg = localHandler.obtainMessage();

		// A failed XML download falls back to the image list cached in the "help" table for this
		// issue; with no rows, selectBestFitImages returns null and listeners get a failure.
		if ((xmlGroup != -1) && (dsi.groupId == xmlGroup)) {
			xmlGroup = -1;
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
			Cursor cc = db.query("help", new String[] {"helpimageurl", "helpimage_width", "helpimage_height"}, 
					"issueid=" + issueId, null, null, null, null);
			HelpXMLHandler h = new HelpXMLHandler();
			if (cc.getCount() > 0) {
				cc.moveToFirst();
				do {
					h.addImageData(cc.getString(0), cc.getInt(1), cc.getInt(2));
				} while (cc.moveToNext());
			}
			cc.close();

			List<String> imagesPL = selectBestFitImages(h);
			if (imagesPL != null) {
				/* start image loading */
				nextMsg.what = MSG_STARTIMAGELOADING;
				nextMsg.obj = imagesPL;
			} else {
				/* send fail */
				nextMsg.what = MSG_CALLONCOMPLETIONLISTENERS;
				nextMsg.arg1 = 0;
			}
		} else if ((imageGroup != -1) && (imageGroup == dsi.groupId)) {
			imageGroup = -1;
			/* send fail */
			nextMsg.what = MSG_CALLONCOMPLETIONLISTENERS;
			nextMsg.arg1 = 0;
		}
		localHandler.sendMessage(nextMsg);

	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if ((xmlGroup != -1) && (dsi.groupId == xmlGroup)) {
			xmlGroup = -1;
			// Any exception from parsing, file access or the database lands in the catch below and
			// is reported as a failure.
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				/* never resolve external entities */
				xr.setEntityResolver(new EntityResolver() {

					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				HelpXMLHandler h = new HelpXMLHandler();
				xr.setContentHandler(h);
				// The XML file is deleted after parsing; its contents survive only as rows in the
				// "help" table.
				File xml = new File(dsi.local);
				FileInputStream xmlStream = new FileInputStream(xml);
				xr.parse(new InputSource(xmlStream));
				xmlStream.close();
				xml.delete();
				/* save new data to the database */
				SQLiteDatabase db = 
					GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				if (db != null) {
					ContentValues cv = new ContentValues();
					// Rows for the issue are deleted and rewritten inside one transaction, so the
					// cache holds only the latest list; with no writable database, caching is
					// skipped but images are still chosen from the parsed list.
					db.beginTransaction();
					db.delete("help", "issueid=" + issueId, null);
					for (int i = 0; i < h.getSize(); i++) {
						String url = h.getImageUrlAt(i);
						Point sz = h.getImageSizeAt(i);
						cv.clear();
						cv.put("issueid", issueId);
						cv.put("helpimageurl", url);
						cv.put("helpimage_width", sz.x);
						cv.put("helpimage_height", sz.y);
						db.insert("help", null, cv);
					}
					db.setTransactionSuccessful();
					db.endTransaction();
				}

				Message nextMsg = localHandler.obtainMessage();
				List<String> imagesPL = selectBestFitImages(h);
				if (imagesPL != null) {
					/* start image loading */
					nextMsg.what = MSG_STARTIMAGELOADING;
					nextMsg.obj = imagesPL;
				} else {
					/* send fail */
					nextMsg.what = MSG_CALLONCOMPLETIONLISTENERS;
					nextMsg.arg1 = 0;
				}
				localHandler.sendMessage(nextMsg);
			} catch(Exception e) {
				/* send fail */
				localHandler.sendMessage(localHandler.obtainMessage(MSG_CALLONCOMPLETIONLISTENERS, 0, 0));
			}
		} else if ((imageGroup != -1) && (imageGroup == dsi.groupId)) {
			// Marks the entry whose URL matches the finished download and recounts loaded entries
			// in the same pass; success is posted only when the count reaches the list size, for
			// example after the second of two completions.
			ArrayList<imageData> data = (ArrayList<imageData>) dsi.user;
			int total = 0;
			for (int i = 0; i < data.size(); i++) {
				imageData e = data.get(i);
				if (e.url.equals(dsi.url)) {
					e.localFile = new String(dsi.local);
					e.isLoad = true;
				}
				if (e.isLoad) {total++;}
			}
			if (total == data.size()) {
				/* loading complete */
				Message nextMsg = localHandler.obtainMessage();
				nextMsg.what = MSG_CALLONCOMPLETIONLISTENERS;
				nextMsg.arg1 = 1;
				nextMsg.obj = data;
				localHandler.sendMessage(nextMsg);
				imageGroup = -1;
			}
		}
	}

	/**
	 * Compares each file's height-to-width ratio with the display's and decodes the closer one, a
	 * tie going to landscape. For a 1080x1920 display (1.78), a 600x1000 portrait (1.67) and a
	 * 1000x600 landscape (0.6): 1.18 > 0.11, so the portrait file is loaded.
	 */
	private Bitmap selectBitmapForCurrentMode(String portraitFile, String landscapeFile) {
		DisplayHelper dh = DisplayHelper.getInstance();
		int dWidth = dh.getDisplayWidth();
		int dHeight = dh.getDisplayHeight();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		/* calculate portrate bitmap aspect ratio */
		BitmapHelper.getFileDimensions(portraitFile, opts);
		int portraitWidth = opts.outWidth; int portraitHeight = opts.outHeight;
		float portraitAR = (float) portraitHeight / (float) portraitWidth;
		/* calculate landscape bitmap aspect ratio */
		BitmapHelper.getFileDimensions(landscapeFile, opts);
		int landscapeWidth = opts.outWidth; int landscapeHeight = opts.outHeight;
		float landscapeAR = (float)landscapeHeight / (float)landscapeWidth;
		float screenAR = (float)dHeight / (float)dWidth;
		Bitmap rt = null;
		if (Math.abs(landscapeAR - screenAR) > Math.abs(portraitAR - screenAR)) {
			rt = BitmapHelper.loadFromFile(portraitFile, null);
		} else {
			rt = BitmapHelper.loadFromFile(landscapeFile, null);
		}
		return rt;
	}

	/* select only two best fit images: portrate and landscape; null if either is missing */
	private ArrayList<String> selectBestFitImages(HelpXMLHandler imageData) {
		ArrayList<String> rt = new ArrayList<String>();
		DisplayHelper dh = DisplayHelper.getInstance();
		int dWidth = dh.getDisplayWidth();
		int dHeight = dh.getDisplayHeight();
		int portraitIndex = -1; float portraitAR = 0.0f;
		int landscapeIndex = -1; float landscapeAR = 0.0f;
		// Ratios are height over width; the two screen ratios cover each orientation, e.g. a
		// 1080-wide, 1920-high display gives 1.78 for portrait and 0.5625 for landscape, while a
		// square display keeps 1.0 for both.
		float screenAR = (float) dHeight / (float) dWidth;
		float screenPortraitAR = screenAR;
		float screenLandscapeAR = screenAR;
		if (screenAR > 1.0f) {
			/* portraite */
			screenLandscapeAR = (float)dWidth / (float)dHeight;
		} else if(screenAR < 1.0f) {
			/* landscape */
			screenPortraitAR = (float)dWidth / (float)dHeight;  
		}
		// Images with a ratio of exactly 1 count as neither orientation and are never chosen. The
		// first image of each orientation is taken, and a later one replaces it when its ratio is
		// nearer the screen ratio for that orientation than the current pick's ratio.
		for (int i = 0; i < imageData.getSize(); i++) {
			Point sz = imageData.getImageSizeAt(i);
			float imageAR = (float) sz.y / (float) sz.x;
			if (imageAR > 1.0f) {
				/* portraite */
				if (portraitIndex < 0) {
					portraitIndex = i;
					portraitAR = imageAR;
				} else {
					if (Math.abs(imageAR - screenPortraitAR) < Math.abs(imageAR - portraitAR)) {
						portraitAR = imageAR;
						portraitIndex = i;
					}
				}
			}
			if (imageAR < 1.0f) {
				/* landscape */
				if (landscapeIndex < 0) {
					landscapeIndex = i;
					landscapeAR = imageAR;
				} else {
					if (Math.abs(imageAR - screenLandscapeAR) < Math.abs(imageAR - landscapeAR)) {
						landscapeAR = imageAR;
						landscapeIndex = i;
					}
				}
			}
		}
		// Both orientations are required; null tells callers to report failure.
		if (portraitIndex < 0 || landscapeIndex < 0) {
			return null;
		}
		rt.add(imageData.getImageUrlAt(portraitIndex));
		rt.add(imageData.getImageUrlAt(landscapeIndex));
		return rt;
	}

}
