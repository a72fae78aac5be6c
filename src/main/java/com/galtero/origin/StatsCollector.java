/*
 * Collects reader-activity events as form-encoded query strings and sends them to a statistics
 * server from one background thread. Each report method empties the shared builder with
 * setupEventCode, appends its parameters (mostly through setupHalfPersistentParameters plus page,
 * link and source fields) and puts the finished string on a bounded queue; run takes strings from
 * that queue and POSTs them with retries. Setters keep state that later events read: printer,
 * publisher, issue and page ids, orientation and the uniqueness id, while the location callbacks
 * keep the last coordinates and the set of available providers. getInstance creates and starts the
 * single instance and shutdown stops it, and a download report also starts a separate thread that
 * sends a GET request with the issue and device ids.
 */
package com.galtero.origin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.galtero.GalteRoApplication;
import com.galtero.db.LocalPreferences;
import com.galtero.structure.Page;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;
import com.jalrevo.theactuary.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

/**
 * Класс отсылки статистики
 */
public class StatsCollector extends Thread implements LocationListener {
	/**
	 * Event codes written as the value of the e parameter by setupEventCode; each report method
	 * sends exactly one of them.
	 */
	private static final int EVENT_ADVERTISERMENUCLICK = 1;
	private static final int EVENT_ARCHIVEVIEW = 2;
	private static final int EVENT_ARTICLEVIEW = 3;
	private static final int EVENT_AUDIOPAUSE = 4;
	private static final int EVENT_AUDIOPLAY = 5;
	private static final int EVENT_CLICK = 7;
	private static final int EVENT_CONTENTSMENUCLICK = 8;
	private static final int EVENT_EMAILCLICK = 11;
	private static final int EVENT_FAVORITEADDED = 12;
	private static final int EVENT_FULLISSUEDOWNLOAD = 15;
	private static final int EVENT_FULLISSUEREMOVE = 16;
	private static final int EVENT_HELPVIEW = 14;
	private static final int EVENT_NOTEADDED = 19;
	private static final int EVENT_PAGETOPAGECLICK = 20;
	private static final int EVENT_PAGEVIEW = 21;
	private static final int EVENT_PHONECALL = 29;
	private static final int EVENT_REGISTRATIONSUBSCRIPTION_CLICK = 24;	
	private static final int EVENT_SEARCH = 25;
	private static final int EVENT_SHARETOEMAILSOCIALNETWORK = 27;
	private static final int EVENT_SINGLEDUALPAGE = 28;
	private static final int EVENT_THUMBMENUCLICK = 30;
	private static final int EVENT_TOOLBARLINKCLICK = 31;
	private static final int EVENT_VIDEOPAUSE = 32;
	private static final int EVENT_VIDEOPLAY = 33;
	private static final int EVENT_ZOOMIN = 35;
	private static final int EVENT_ZOOMOUT = 36;
	private static final int EVENT_ADMENU_EMAILCLICK = 37;
	private static final int EVENT_ADMENU_PAGELINKCLICK = 38;
	private static final int EVENT_SLIDESHOW_PLAY = 40;
	private static final int EVENT_SLIDE_CLICK = 41;
 
	
	/**
	 * Константа количества повторений при неудачные перепосылки
	 */
	private static final int THERMOSTATS_SEND_RETRIES = 5;
	/**
	 * Event-source values written as m14 by setupEventSource; the ad-menu and email reports use
	 * them directly, the other reports take the source from their caller.
	 */
	public static final String EVENTSOURCE_PAGE = "page";
	public static final String EVENTSOURCE_MENU = "menu";
	
	
	/**
	 * Имя хоста Android
	 */
	private static final String mHost = "Android";
	/**
	 * URL сервера статистики
	 */
	private static final String mStatServerUrl = "https://collector.stats.example/";
	
	/**
	 * The single running instance, created and started by getInstance and cleared by shutdown.
	 */
	private static StatsCollector mInstance = null;
	/**
	 * Static, but the constructor overwrites it from a resource, so this initial value holds only
	 * until the first instance exists; sent as m31.
	 */
	private static int mViewerVersion = 7;
	
	private final String LOG_TAG = "StatsCollector";
	/**
	 * Scratch buffer reused by every report: setupEventCode empties it, the report appends to it,
	 * and a string copy is queued, so one event must be fully built before the next report starts.
	 */
	private StringBuilder mEventQueryBuilder = new StringBuilder();
	/**
	 * A value of -1 means unset; setupHalfPersistentParameters leaves out m1, m2 and m18 while the
	 * matching id is negative.
	 */
	private int mPrinterId = -1;
	private int mPublisherId = -1;
	private int mPublicationId = -1;
	private int mTZOffset = 0;	
	private int mIssueId = -1;
	/**
	 * Current page id from setCurrentPageId; reports that take no page argument send it as m22,
	 * and -1 leaves m22 out.
	 */
	private int pageId = -1;
	/**
	 * Device or reader id, sent as uniqueness in events and as the devicetoken of the extra
	 * download request.
	 */
	private int uniqueness;
	/**
	 * Last fix from onLocationChanged; while either coordinate is zero, m19 stays out of events.
	 */
	private float mLatitude = 0.f;
	private float mLongitude = 0.f;
	/**
	 * 1 for portrait or square, 2 for landscape, -1 before any orientation has been set; sent as
	 * m29.
	 */
	private int mSinglePageOrSpread = -1;
	/**
	 * Finished query strings waiting for run; put blocks the reporting thread once 32 strings are
	 * waiting.
	 */
	private LinkedBlockingQueue<String> mStatsQueue = new LinkedBlockingQueue<String>(32);
	private LocationManager mGPSManager;
	/**
	 * Providers seen as available through status or location callbacks; a non-empty list allows
	 * coordinates to be sent. Both provider lists stay null unless the constructor found at least
	 * one provider under the location permission.
	 */
	private ArrayList<String> mGPSProviderAvailable;
	private ArrayList<String> mGPSProviderEnabledByUser;
	/**
	 * versionName of the package, or "Not Found" when the lookup fails; URL-encoded into m32.
	 */
	private String mViewerVersionCode = "0.0";
	/**
	 * True only when coarse location is granted and at least one provider was registered for
	 * updates.
	 */
	private boolean isLocationSupported;
	
	/**
	 * Класс дополнительной отправки статистики
	 * */
	private class AdditionalDownloadReporThread extends Thread {
		private int mIssueId;
		private String mDeviceToken;
		private String mCookieString;
 		
		/**
		 * Конструктор класса дополнительной отправки статистики
		 * @param issueId идентификатор номера журнала
		 * @param deviceToken уникальный идентификатор устрйоства
		 * @param cookieString строка cookies
		 * */
		public AdditionalDownloadReporThread(int issueId, String deviceToken,String cookieString) {
			mIssueId = issueId;
			mDeviceToken = deviceToken;
			mCookieString = cookieString;
		}
		
		@Override
		public void run() {
			// Поддержка или отсутствие поддержки
			// InApp Purchasing от Amazon
			boolean isAmazonIAPEnabled = true; 
			
			GalteRoApplication app = GalteRoApplication.getInstance();
			Resources r = app.getResources();
			// Base URL from resources; the query is appended below, for example
			// ?issue_id=12&devicetoken=345&ver=7.
			StringBuilder urlBuilder = new StringBuilder(r.getString(R.string.additionalDownloadReportURL));
			// Any non-zero resource value sets the flag, which turns into ver=8 instead of ver=7.
			isAmazonIAPEnabled = (r.getInteger(R.integer.enableAmazonInAppPurchasing) == 0) ? false : true;
			// Read once before the loop, so every retry sends the same cookies.
			List<ParallelDownloader.Cookie> lastPubAuthCookies = app.getPublicationAuthCookies();
			
			urlBuilder.append("?issue_id=");
			urlBuilder.append(mIssueId);
 			urlBuilder.append("&devicetoken=");
            urlBuilder.append(mDeviceToken);

			urlBuilder.append("&ver=");
			urlBuilder.append(isAmazonIAPEnabled ? '8' : '7'); 
			// Up to five attempts; only a 200 response ends the loop early, and an exception just
			// moves on to the next attempt with no delay.
			for(int retries = 0;retries<THERMOSTATS_SEND_RETRIES;retries++) {				
				try {					
					URL addRepURL;
					// A malformed URL fails the same way on each attempt, so the loop runs out
					// without a request.
					try {						
						addRepURL = new URL(urlBuilder.toString());
					} catch (IOException e) {
						continue;
					}
 					HttpsURLConnection addRepConnection = (HttpsURLConnection) addRepURL.openConnection();
					addRepConnection.setRequestMethod("GET");
 					// The application's cookie string goes in its own Cookie header, and only when
 					// it is non-empty.
 					if (mCookieString != null && !mCookieString.equals("")) {
						addRepConnection.addRequestProperty("Cookie",mCookieString);
					}					
					String cookiePropString = "";
					// Publication auth cookies are joined as name=value pairs separated by "; ",
					// e.g. cookies a=1 and b=2 give a=1; b=2, and go in a further Cookie header.
					if (lastPubAuthCookies != null && lastPubAuthCookies.size() > 0) {
						for (int i=0;i < lastPubAuthCookies.size();i++) {
							cookiePropString += lastPubAuthCookies.get(i).mCookieName + "=" + lastPubAuthCookies.get(i).mCookieValue;
							if (i<(lastPubAuthCookies.size()-1)) {
								cookiePropString += "; ";
							}
						}
						addRepConnection.addRequestProperty("Cookie",cookiePropString);
					}
 					addRepConnection.setDoInput(true);
 					addRepConnection.setDoOutput(false);
 					addRepConnection.connect();
					// getResponseCode reads the status line; the response body is never read.
					int rc = addRepConnection.getResponseCode(); 
 					addRepConnection.disconnect();
					if (rc == 200) {  
 						return;
					}					
				} catch (IOException e) {					
				}
			}
 		}
	}
	
	/**
	 * Приватный конструктор
	 */
	private StatsCollector () {		
		// Reads configuration and registers the location listener; permission is checked, not
		// requested, so location stays off unless coarse location is already granted.
		final GalteRoApplication app = GalteRoApplication.getInstance();	
		final PackageManager pm = app.getPackageManager();
		final String pkg = app.getPackageName();
		mViewerVersion = app.getResources().getInteger(R.integer.viewerversion);	
		// Offset in minutes without daylight saving, e.g. 10800000 ms for UTC+3 gives 180.
		mTZOffset = TimeZone.getDefault().getRawOffset() / 60000;
		isLocationSupported = false;
		if (pm != null) {			
			// If coarse location is denied, the provider lists stay null and isLocationSupported
			// stays false.
			if (pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pkg) == PackageManager.PERMISSION_GRANTED) {				
				mGPSManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
				if(mGPSManager != null) {					
					// getProviders(false) lists every provider, enabled or not, and each one is
					// registered below.
					final List<String> providerNames = mGPSManager.getProviders(false);
					if (providerNames != null && providerNames.size() > 0) {						
 						final Iterator<String> provsIt = providerNames.iterator();
 						mGPSProviderEnabledByUser = new ArrayList<String>();
 						mGPSProviderAvailable = new ArrayList<String>();
 						isLocationSupported = true;
 						while (provsIt.hasNext()) {
 							// This requestLocationUpdates overload delivers callbacks through the
 							// calling thread's Looper, so the first getInstance call must come
 							// from a thread that has one, such as the main thread.
 							String provName = provsIt.next();
							 // Примерно 1000 метров - не чаще раза в минуту
							 mGPSManager.requestLocationUpdates(provName, 60000, 1000.f, this);
 						}
					}
				}
			}
		}
		try {
			mViewerVersionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;  
		} catch (PackageManager.NameNotFoundException e) {
			mViewerVersionCode = "Not Found";
		}
		resetUniqueness();
		// magazine_id must be a decimal integer; otherwise parseInt throws and no instance is
		// created.
		mPublicationId = Integer.parseInt(app.getResources().getString(R.string.magazine_id));
 	}
	
	/**
	 * Функция получения экземпляра класса  
	 * 
	 * @return  экземпляр класса 
	 */
	public static StatsCollector getInstance() {
		// Creates and starts the worker on the first call; later calls return the same running
		// instance until shutdown clears it.
		if (mInstance == null) {
			mInstance = new StatsCollector();		
			mInstance.start();
		}
		return mInstance;
	}
	
	/**
	 * Останавливает процесс
	 */
	public void shutdown() {
		// The interrupt makes the blocking take in run throw, which ends the loop; strings still
		// in the queue are not sent.
		mInstance.interrupt();	
		if(isLocationSupported) {
			mGPSManager.removeUpdates(this);
		}
		try
		{
		   // Waits until run has returned; an interrupt of the calling thread ends the wait early.
		   mInstance.join();
		}
		catch(InterruptedException ie)
		{
		}

		// The next getInstance call builds and starts a fresh instance.
		mInstance = null;
		
	}
	
	/**
	 * Перезагрузка уникальности устройства
	 */
 	public void resetUniqueness() {
		// Called from the constructor and again to undo setUniquenessToReaderId; a given
		// ANDROID_ID always gives the same value, because String.hashCode depends only on the
		// contents.
		final String currentAndroidId = Settings.Secure.getString(GalteRoApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (currentAndroidId != null) {
			uniqueness = Math.abs(currentAndroidId.hashCode());
		} else {
			uniqueness = Integer.MAX_VALUE;
		}
	}
	
 	/**
 	 * Использует id читателя в качестве уникального идентификатора
 	 * @param readerId - id читателя
 	 */
 	public void setUniquenessToReaderId(String readerId) {
 		// readerId must be a decimal integer in int range or parseInt throws; the value replaces
 		// the device-based id for all later events and download requests.
 		uniqueness = Integer.parseInt(readerId);
 	}
 	
 	/**
 	 * Выставляет текущий ориентацию экрана для передачи на сервер
 	 * @param orientation - ориентация
 	 * (2 - горизонтальное положение, в противном случае - вертикальное)
 	 */
	public void setSinglePageOrSpread(int orientation) {
		// Portrait, square and undefined all map to 1.
		mSinglePageOrSpread = orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1; 
	}
 	
	/**
	 * Сохраняет id принтера 
	 * @param id  id принтер
	 */
	public void setPrinterId(int id) {
		mPrinterId = id;
	}
	
	/**
	 * Сохраняет id издателя 
	 * @param id id издателя
	 */
	public void setPublisherId(int id) {
		mPublisherId = id;
	}
	
	/**
	 * Выставляет текущий ориентацию экрана для передачи на сервер
 	 * @param activity - текущая активность
 	 */
	public void setSinglePageOrSpreadByCurrentActivity(Activity activity) {
		// Uses the current configuration; when it is undefined the orientation comes from the
		// display size, e.g. 800x1280 is portrait and so sends m29=1.
		final Display getOrient = activity.getWindowManager().getDefaultDisplay();
		final Configuration config = activity.getResources().getConfiguration();
		int orientation = config.orientation;
		// Ориентация не определена - вычисляем по размерам экрана
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			if (getOrient.getWidth() == getOrient.getHeight()) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else if (getOrient.getWidth() < getOrient.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		setSinglePageOrSpread(orientation);
	}
	
	/**
	 * Сохраняет id журнала 
	 * @param id 
	 */
	public void setIssueId(int id) {
		// Later events carry this id as m18 until resetIssueId sets it back to -1.
		mIssueId = id;
	}

	/**
	 * Сбрасывает id журнала
	 */
	public void resetIssueId(){
		mIssueId = -1;
	}
	
	@Override
	public void run() {
		// Worker loop: each queued string is taken once and, when the device is connected, POSTed
		// up to five times until a 200 arrives; while offline, or after five failures, it is
		// dropped.
		boolean isSent;
 		for (;;) {			
 			String nextPostArgs;
			try {
				nextPostArgs = mStatsQueue.take();
			} catch (InterruptedException e) {
				break;
 			}
			// Connectivity is checked once per event, before any retry.
			if(ConnectivityMon.getInstance().isConnected()) {				
				isSent = false;
				for (int retries = 0; retries < THERMOSTATS_SEND_RETRIES && !isSent; retries++) {					
					try {						
						URL url = new URL(mStatServerUrl);
						HttpURLConnection cn = (HttpURLConnection) url.openConnection();
						cn.setRequestMethod("POST");
						cn.setDoInput(false);
						cn.setDoOutput(true);
						// One-second connect timeout; no read timeout is set.
						cn.setConnectTimeout(1000);
 						cn.connect();
						OutputStream hos = cn.getOutputStream();
						// The body is the raw query string starting with e=; getBytes uses the
						// platform default charset.
						hos.write(nextPostArgs.getBytes());
						hos.close();
						int httpC = cn.getResponseCode();
						cn.disconnect();						
						isSent = (httpC == 200);
					} catch (Throwable e) {
 						Log.e(LOG_TAG,"run()",e);
					}
 				}
 			}
		}
	}
	
	/**
	 * @param link
	 */
	public void reportExternalLinkClick(Link link,String eventSource) {
		// Builds an EVENT_CLICK string from the shared parameters, the link's page and id, the
		// caller's source and the encoded URL; advertiser m6 and rollover m38 are added only when
		// non-negative.
		setupEventCode(EVENT_CLICK);
		setupHalfPersistentParameters();
		setupPageId(link.getPageId());
		setupLinkId(link.getId());
		setupEventSource(eventSource);
		setupDestUrl(link.getUrl());		
		if (link.getAdvertiserId() >= 0) {
			mEventQueryBuilder.append("&m6=");
			mEventQueryBuilder.append(link.getAdvertiserId());
		}
		if (link.getRolloverId() >= 0) {
			mEventQueryBuilder.append("&m38=");
			mEventQueryBuilder.append(link.getRolloverId());
		}
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * @param link
	 */
	public void reportEmailLinkClick(EmailLink link) {
		// The email address goes into m12 unencoded, unlike setupDestUrl, which URL-encodes.
		setupEventCode(EVENT_EMAILCLICK);
		setupHalfPersistentParameters();
		setupPageId(link.getPageId());
		setupLinkId(link.getId());
		mEventQueryBuilder.append("&m12=");
		mEventQueryBuilder.append(link.getUrl());
		setupEventSource(EVENTSOURCE_PAGE);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * @param link
 	 */
	public void reportAdMenuEmailLinkClick(Link link, int advertiserId) {
		setupEventCode(EVENT_ADMENU_EMAILCLICK);
		setupHalfPersistentParameters();
		setupPageId(link.getPageId());
		setupLinkId(link.getId());		
		// m12 is mailto: plus the raw link URL, and m6 is always written, taken from the link.
		mEventQueryBuilder.append("&m12=mailto:");
		mEventQueryBuilder.append(link.getUrl());
		setupEventSource(EVENTSOURCE_MENU);
		mEventQueryBuilder.append("&m6=");
		mEventQueryBuilder.append(link.getAdvertiserId());
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
 	/**
	 * @param pageNumber
	 */
	public void reportPageLinkClick(int pageNumber,String eventSource,int pageId) {
		// The destination is p: plus the page number, e.g. page 7 gives p:7, which setupDestUrl
		// encodes to p%3A7.
		setupEventCode(EVENT_PAGETOPAGECLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		setupEventSource(eventSource);
		final StringBuilder sb = new StringBuilder();
		sb.append("p:");
		sb.append(pageNumber);
		setupDestUrl(sb.toString());
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}

	/**
	 * @param pageNumber
	 */
	public void reportAdMenuPageLinkClick(int sourcePageId,int pageNumber, int advertiserId) {
		// Same p: destination as reportPageLinkClick, with the source fixed to menu and the
		// advertiser id always sent as m6.
		setupEventCode(EVENT_ADMENU_PAGELINKCLICK);
		setupHalfPersistentParameters();
		setupPageId(sourcePageId);
		setupEventSource(EVENTSOURCE_MENU);
		final StringBuilder sb = new StringBuilder();
		sb.append("p:");
		sb.append(pageNumber);
		setupDestUrl(sb.toString());
		mEventQueryBuilder.append("&m6=");
		mEventQueryBuilder.append(advertiserId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
 	/**
	 * @param articleId
	 */
	public void reportArticleView(int articleId,String eventSource,int pageId) {
		// The article id goes in m36 after the shared, page and source parameters.
		setupEventCode(EVENT_ARTICLEVIEW);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		setupEventSource(eventSource);
		mEventQueryBuilder.append("&m36=");
		mEventQueryBuilder.append(articleId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * @param pageId
	 */
	public void reportPageAddToFavorites(int pageId) {
		// Favorite, advertiser-menu and contents-menu events carry only the shared parameters and
		// the page id, which is left out when negative.
		setupEventCode(EVENT_FAVORITEADDED);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		}
	}
	
	public void reportAdvertisersMenuOpen(int pageId) {
		setupEventCode(EVENT_ADVERTISERMENUCLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	public void reportContentsMenuOpen(int pageId) {
		setupEventCode(EVENT_CONTENTSMENUCLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	 
	private void formMetric7(StringBuilder buf,Page p)
	{
		// Collects distinct non-negative advertiser ids from the page's links in first-seen order,
		// e.g. ids 5, -1, 5, 8 give &m7[]=5&m7[]=8. The ids go into mEventQueryBuilder, so callers
		// pass that builder as buf.
		ArrayList<Integer> ret = null;
		int j = p.getLinksSize();
		if (j > 0) {
			for (int i = 0;i < j; ++i) {
				Link link = p.getLinkAt(i);
				int id = link.getAdvertiserId();			 
				if (id >= 0) {
 					// The list is created on the first advertiser id found, so a page without
 					// advertiser links adds nothing.
 					if (ret == null) {
						ret = new ArrayList<Integer>(); 						
						ret.add(id);
 					}
					else if (!ret.contains(id)) {
						ret.add(id);
					}
 				}
			}					 
		}
		
		if (ret != null ) {
			Iterator<Integer> it = ret.iterator();
			while (it.hasNext()) {
				buf.append("&m7[]=");
				mEventQueryBuilder.append(it.next().intValue());
			}				
		}
		return;
	}
	
	/**
	 * EVENT_PAGEVIEW with advertisers in m7, content types in m11, then m13 and m17=0.
	 */
	public void reportPageView(Page p,boolean isSessionStartPage) {
		setupEventCode(EVENT_PAGEVIEW);
		setupHalfPersistentParameters();
		setupPageId(p.getId());
		LocalPreferences pfs = LocalPreferences.getInstance();
		// Advertiser(s)
		String contentType = p.getContentType();
		formMetric7(mEventQueryBuilder,p);
		// Content metadata
		if (contentType != null && !contentType.trim().equals("")) {
			// meta:11 can store multiple ids
			String[] conTypes = contentType.trim().split(":");
			// contentType is trimmed and split on colons, e.g. "4:9" gives &m11[]=4&m11[]=9; the
			// pieces are not URL-encoded.
			for (int i=0;i < conTypes.length;i++)
			{
				mEventQueryBuilder.append("&m11[]=");
				mEventQueryBuilder.append(conTypes[i]);
			}
		}

		mEventQueryBuilder.append("&m13=");
		// m13 is 1 only for the first page of a session when LocalPreferences reports the gallery
		// was opened from the issue list; otherwise 0.
		if (isSessionStartPage && pfs.isGalleryOpenFromIssueList()) {
			mEventQueryBuilder.append('1');
		}
		else {
			mEventQueryBuilder.append('0');
		}
		 
		// В этой секции всегда 0
		mEventQueryBuilder.append("&m17=");
		mEventQueryBuilder.append('0');
 		
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * Посылает промежуточное событие EVENT_PAGEVIEW
	 * @param p Страница
	 */
	public void reportInterstitial(Page p) {
		// Same shape as reportPageView, but m13 is always 0 and m17 is 1, which is what sets it
		// apart from a regular page view in the sent data.
		setupEventCode(EVENT_PAGEVIEW);
		setupHalfPersistentParameters();
		setupPageId(p.getId());
		String contentType = p.getContentType();
		formMetric7(mEventQueryBuilder,p);
		
		// Content metadata
		if (contentType != null && !contentType.trim().equals("")) {
			// meta:11 can store multiple ids
			String[] conTypes = contentType.trim().split(":");
			for (int i=0;i < conTypes.length;i++)
			{
				mEventQueryBuilder.append("&m11[]=");
				mEventQueryBuilder.append(conTypes[i]);
			}
		}
		mEventQueryBuilder.append("&m13=0");
		mEventQueryBuilder.append("&m17=1");
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	
	/**
	 * @param printerId
	 * @param publisherId
	 * @param issueId
	 */
	public void reportIssueRemove(int printerId,int publisherId,int issueId) {
		// Uses the ids passed in instead of the stored ones and skips
		// setupHalfPersistentParameters, so no m29 is sent and m1, m2 and m18 appear even when
		// negative.
		setupEventCode(EVENT_FULLISSUEREMOVE);
		mEventQueryBuilder.append("&m1=");
		mEventQueryBuilder.append(printerId);
		mEventQueryBuilder.append("&m2=");
		mEventQueryBuilder.append(publisherId);
		mEventQueryBuilder.append("&m4=");
		mEventQueryBuilder.append(mPublicationId);
		mEventQueryBuilder.append("&m10=");
		mEventQueryBuilder.append(mTZOffset);
		try {			
			final String he = URLEncoder.encode(mHost,"UTF-8");
			mEventQueryBuilder.append("&m16=");
			mEventQueryBuilder.append(he);
		} catch (Exception e) {
		}
		mEventQueryBuilder.append("&m18=");
		mEventQueryBuilder.append(issueId);
		// Coordinates go out as latitude,longitude only when a provider is available and both
		// values are non-zero.
		if (isLocationSupported && isActiveGPSProviders() && (Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE)) {
			mEventQueryBuilder.append("&m19=");
			mEventQueryBuilder.append(mLatitude);
			mEventQueryBuilder.append(',');
			mEventQueryBuilder.append(mLongitude);
		}
		mEventQueryBuilder.append("&m31=");
		mEventQueryBuilder.append(mViewerVersion);
		try {			
			final String he = URLEncoder.encode(mViewerVersionCode,"UTF-8");
			mEventQueryBuilder.append("&m32=");
			mEventQueryBuilder.append(he);
		} catch (Exception e) {
		}
		mEventQueryBuilder.append("&uniqueness=");
		mEventQueryBuilder.append(uniqueness);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		}
	}
	
 
	/**
	 * @param printerId
	 * @param publisherId
	 * @param issueId
	 * @param numPages
	 */
	public void reportDownloadIssue(int printerId,int publisherId,int issueId,int numPages) {
		// Built like reportIssueRemove, plus the page count in m21; the extra GET request is
		// started afterwards.
		setupEventCode(EVENT_FULLISSUEDOWNLOAD);
		mEventQueryBuilder.append("&m1=");
		mEventQueryBuilder.append(printerId);
		mEventQueryBuilder.append("&m2=");
		mEventQueryBuilder.append(publisherId);
		mEventQueryBuilder.append("&m4=");
		mEventQueryBuilder.append(mPublicationId);
		mEventQueryBuilder.append("&m10=");
		mEventQueryBuilder.append(mTZOffset);
		try {			
			final String he = URLEncoder.encode(mHost,"UTF-8");
			mEventQueryBuilder.append("&m16=");
			mEventQueryBuilder.append(he);
		} catch (Exception e) {
		}
		mEventQueryBuilder.append("&m18=");
		mEventQueryBuilder.append(issueId);
		if (isLocationSupported && isActiveGPSProviders() && (Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE)) {
			mEventQueryBuilder.append("&m19=");
			mEventQueryBuilder.append(mLatitude);
			mEventQueryBuilder.append(',');
			mEventQueryBuilder.append(mLongitude);
		}
		mEventQueryBuilder.append("&m21=");
		mEventQueryBuilder.append(numPages);
		mEventQueryBuilder.append("&m31=");
		mEventQueryBuilder.append(mViewerVersion);
		try {			
			final String he = URLEncoder.encode(mViewerVersionCode,"UTF-8");
			mEventQueryBuilder.append("&m32=");
			mEventQueryBuilder.append(he);
		} catch (Exception e) {
		}
		mEventQueryBuilder.append("&uniqueness=");
		mEventQueryBuilder.append(uniqueness);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
  		}
		// Started after queuing, so the GET runs on its own thread whether or not the queued event
		// is ever sent.
		reportDownloadSendAdditionalGetRequest(issueId);
 	}

 	private void reportDownloadSendAdditionalGetRequest(int issueId)
	{
		// The device token is the current uniqueness value as text, and the cookie string is read
		// now, on the calling thread.
		final GalteRoApplication app = GalteRoApplication.getInstance();
		(new AdditionalDownloadReporThread(issueId,Integer.toString(uniqueness),app.getCookieString())).start();
 	}
	
	/**
	 * Посылает событие посещения архива 
	 */
	public void reportArchiveView() {
		// An archive view carries only the shared parameters, with no page id.
		setupEventCode(EVENT_ARCHIVEVIEW);
		setupHalfPersistentParameters();
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * @param searchMode
	 * @param searchScope
	 * @param terms
	 */
	public void reportSearch(String searchMode,int searchScope,String terms) {
		// searchMode goes in raw as m24, while the terms are URL-encoded into m26, e.g. "red car"
		// becomes red+car.
		setupEventCode(EVENT_SEARCH);
		setupHalfPersistentParameters();
		mEventQueryBuilder.append("&m24=");
		mEventQueryBuilder.append(searchMode);
		mEventQueryBuilder.append("&m25=");
		mEventQueryBuilder.append(searchScope);
		try {			
			final String he = URLEncoder.encode(terms,"UTF-8");
			mEventQueryBuilder.append("&m26=");
			mEventQueryBuilder.append(he);
		} catch (Exception e) {
		}
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * @param pageId
	 */
	public void reportThumbMenuClick(int pageId) {
		setupEventCode(EVENT_THUMBMENUCLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * @param pageId
	 * @param linkId
	 */
	public void reportAudioPaused(int pageId, int linkId) {
		// Media and slideshow events carry the shared parameters plus page id and link id; m20 is
		// written even for a negative link id.
		setupEventCode(EVENT_AUDIOPAUSE);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		setupLinkId(linkId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		}
	}

	/**
	 * @param pageId
	 * @param linkId
	 */
	public void reportVideoPaused(int pageId, int linkId) {
		setupEventCode(EVENT_VIDEOPAUSE);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		setupLinkId(linkId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * @param pageId
	 * @param linkId
	 */
	public void reportAudioPlay(int pageId, int linkId) {
		setupEventCode(EVENT_AUDIOPLAY);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		setupLinkId(linkId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	/**
	 * @param pageId
	 * @param linkId
	 */
	public void reportVideoPlay(int pageId, int linkId) {
		setupEventCode(EVENT_VIDEOPLAY);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		setupLinkId(linkId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
 		}
	}
	
	public void reportSlidePlay(int pageId,int linkId) {
        setupEventCode(EVENT_SLIDESHOW_PLAY);
        setupHalfPersistentParameters();
        setupPageId(pageId);
        setupLinkId(linkId);
        try {
            mStatsQueue.put(mEventQueryBuilder.toString());
        } catch (InterruptedException e) {
        }       
    }
	
	public void reportSlideUrlClick(int pageId,int linkId, int slideId, String url) {
        setupEventCode(EVENT_SLIDE_CLICK);
        setupHalfPersistentParameters();
        setupPageId(pageId);
        setupLinkId(linkId);
        String urlReport;
		// Classifies the slide target in order: an http prefix is sent as is, any @ gives mailto:,
		// a page prefix gives p: plus the text from index 9, and anything else gets tel:, e.g.
		// 5551234 gives tel:5551234. An http URL containing @ stays unchanged because it is
		// checked first.
		if (url.startsWith("http")) {
			urlReport = url;
		}
		else if (url.contains("@")) {
			urlReport = "mailto:"+url;
		}
		else if (url.startsWith("page")) {
			urlReport = "p:"+url.substring(9);// номер страницы начинается с 9-го символа ссылки
		}
		else {
			urlReport = "tel:"+url; //варианты url:внешняя ссылка, адрес почты, переход на страницу, телефон
		}
        // The slide id m33 is written before the destination m12.
        mEventQueryBuilder.append("&m33="+slideId);
        setupDestUrl(urlReport);
        try {            
            mStatsQueue.put(mEventQueryBuilder.toString());
        } catch (InterruptedException e) {
         }
    }
	
	/**
	 * @param pageId
	 * @param x
	 * @param y
	 */
	public void reportZoomIn(int pageId,float x,float y) {
		setupEventCode(EVENT_ZOOMIN);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		// The zoom point is written as x:y in float text, e.g. 120.5:300.0.
		mEventQueryBuilder.append("&m9=");
		mEventQueryBuilder.append(x);
		mEventQueryBuilder.append(':');
		mEventQueryBuilder.append(y);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		} 
	}
 
	/**
	 * @param pageId
	 * @param x
	 * @param y
	 */
	public void reportZoomOut(int pageId,float x,float y) {
		setupEventCode(EVENT_ZOOMOUT);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		mEventQueryBuilder.append("&m9=");
		mEventQueryBuilder.append(x);
		mEventQueryBuilder.append(':');
		mEventQueryBuilder.append(y);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * @param pageId
	 * @param x
	 * @param y
	 */
	public void reportAddNoteToIssue(int pageId,int x,int y) {
		setupEventCode(EVENT_NOTEADDED);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		mEventQueryBuilder.append("&m9=");
		// Note positions use int coordinates, so m9 looks like 120:300.
		mEventQueryBuilder.append(x);
		mEventQueryBuilder.append(':');
		mEventQueryBuilder.append(y);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * @param num
	 */
	public void reportPhoneCall(int advertiserId, String num) {
		// Fixed menu source, the raw number in m12 and the stored current page id rather than an
		// argument.
		setupEventCode(EVENT_PHONECALL);
		setupHalfPersistentParameters();
		mEventQueryBuilder.append("&m6=");
		mEventQueryBuilder.append(advertiserId);
		mEventQueryBuilder.append("&m12=");
		mEventQueryBuilder.append(num);
		mEventQueryBuilder.append("&m14=menu");
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		} 
	}	

	/**
	 * @param url
	 */
	public void reportNewsClick(String url) {
		// The toolbar, share, help and subscription events take their page id from
		// setCurrentPageId rather than from an argument.
		setupEventCode(EVENT_TOOLBARLINKCLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		} 
	}

	public void reportShareEvent() {
		setupEventCode(EVENT_SHARETOEMAILSOCIALNETWORK);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		} 
	}

	/**
	 * @param orientation
	 */
	public void reportOrientationChanged(int orientation) {
		// setSinglePageOrSpread runs before setupHalfPersistentParameters, so m29 already holds
		// the new orientation, e.g. landscape sends m29=2; m22 therefore comes before m1 in this
		// string.
		setupEventCode(EVENT_SINGLEDUALPAGE);
		setupPageId(pageId);
		setSinglePageOrSpread(orientation);
		setupHalfPersistentParameters();
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		} 
	}
 
	public void reportHelpView() {
		setupEventCode(EVENT_HELPVIEW);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		} 
	}
	
	public void reportSubscription() {
		setupEventCode(EVENT_REGISTRATIONSUBSCRIPTION_CLICK);
		setupHalfPersistentParameters();
		setupPageId(pageId);
		try {
			mStatsQueue.put(mEventQueryBuilder.toString());
		} catch (InterruptedException e) {
		} 
	}
	
	/**
	 * @param id
	 */
	public void setCurrentPageId(int id) {
		pageId = id;		
	}	
	
	public void resetCurrentPageId() {
		pageId = -1;
	}
	
	/**
	 * Отсылаем персистентные параметры
	 */
	private void setupHalfPersistentParameters() {
 		// Appends the parameters shared by most events; printer, publisher and issue ids are
 		// skipped while negative, whereas publication, time zone, host, orientation, version and
 		// uniqueness are always written.
 		if (mPrinterId >= 0) {
			mEventQueryBuilder.append("&m1=");
			mEventQueryBuilder.append(mPrinterId);
		} 
 		if (mPublisherId >= 0) {
 			mEventQueryBuilder.append("&m2=");
 			mEventQueryBuilder.append(mPublisherId);
 		}
		mEventQueryBuilder.append("&m4=");
		mEventQueryBuilder.append(mPublicationId);			
		mEventQueryBuilder.append("&m10=");
		mEventQueryBuilder.append(mTZOffset);
		try {			
			final String he = URLEncoder.encode(mHost,"UTF-8");
			mEventQueryBuilder.append("&m16=");
			mEventQueryBuilder.append(he);
		} catch (Exception e) {
		}
		if (mIssueId >= 0) {
			mEventQueryBuilder.append("&m18=");
			mEventQueryBuilder.append(mIssueId);
 		}
		if (isLocationSupported && isActiveGPSProviders() && (Math.abs(mLatitude) > Float.MIN_VALUE && Math.abs(mLongitude) > Float.MIN_VALUE)) {
			mEventQueryBuilder.append("&m19=");
			mEventQueryBuilder.append(mLatitude);
			mEventQueryBuilder.append(',');
			mEventQueryBuilder.append(mLongitude);
		}
		mEventQueryBuilder.append("&m29=");
		mEventQueryBuilder.append(mSinglePageOrSpread);
		mEventQueryBuilder.append("&m31=");
		mEventQueryBuilder.append(mViewerVersion);
		try {			
			final String he = URLEncoder.encode(mViewerVersionCode,"UTF-8");
			mEventQueryBuilder.append("&m32=");
			mEventQueryBuilder.append(he);
		} catch (Exception e) {
		}
		mEventQueryBuilder.append("&uniqueness=");
		mEventQueryBuilder.append(uniqueness);
	}

	/**
	 * Any exception, such as a null URL, leaves m12 out entirely.
	 */
	private void setupDestUrl(String dstUrl) {
		try {
			final String encUrl = URLEncoder.encode(dstUrl,"UTF-8");
			mEventQueryBuilder.append("&m12=");
			mEventQueryBuilder.append(encUrl);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The source value is appended without URL encoding.
	 */
	private void setupEventSource(String eventSource) {		
		mEventQueryBuilder.append("&m14=");
		mEventQueryBuilder.append(eventSource);
	}
	
	/**
	 * Negative ids, such as the -1 default, leave m22 out.
	 */
	private void setupPageId(int pid) {
		if (pid >= 0) {
			mEventQueryBuilder.append("&m22=");
			mEventQueryBuilder.append(pid);
		}
	}
	
	private void setupLinkId(int lid) {
		mEventQueryBuilder.append("&m20=");
		mEventQueryBuilder.append(lid);
	}
	
	/**
	 * Every report starts here: clearing the builder drops whatever the previous report left, so e
	 * is always the first parameter.
	 */
	private void setupEventCode(int ec) {
		mEventQueryBuilder.setLength(0);
 		mEventQueryBuilder.append("e=");
		mEventQueryBuilder.append(ec);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Если актуальная координата
		if (location != null && isLocationSupported) { 
			String prov = location.getProvider();
			// A received fix shows its provider works, so the provider joins the available list
			// that allows m19.
			if (prov != null && !mGPSProviderAvailable.contains(prov)) {
				mGPSProviderAvailable.add(prov);
			}
			// Doubles are narrowed to float, which keeps about seven significant digits.
			mLatitude =  (float)location.getLatitude();
			mLongitude = (float)location.getLongitude();
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Only the enabled-by-user list changes here; whether coordinates are sent depends on
		// mGPSProviderAvailable.
		if (mGPSProviderEnabledByUser.contains(provider)) {
			mGPSProviderEnabledByUser.remove(provider);
		}
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		if (!mGPSProviderEnabledByUser.contains(provider)) {
			mGPSProviderEnabledByUser.add(provider);
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extra) {
		// Any status other than AVAILABLE, including temporarily unavailable, removes the
		// provider, so m19 stops once no provider remains.
		if (status == LocationProvider.AVAILABLE) {
			if (!mGPSProviderAvailable.contains(provider)) {
				mGPSProviderAvailable.add(provider);
			}
		}
		else {
			if (mGPSProviderAvailable.contains(provider)) {
				mGPSProviderAvailable.remove(provider);
			}
		}
	}
	
	public boolean isActiveGPSProviders() {
		// False before location is set up, while the list is null, and whenever no provider is
		// currently marked available.
		return (mGPSProviderAvailable != null && mGPSProviderAvailable.size() > 0);
	}
 
};
