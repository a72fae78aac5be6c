/*
 * Shows an HTML or SWF link's resource inside a transparent WebView laid over a page, and turns
 * taps on its anchors into app actions. The constructor configures the view, installs the chrome
 * and view clients and then loads the link's main URL. Each resource request passes through
 * shouldInterceptRequest, which answers from the local file cache. It follows HTTP redirects and
 * stores source-to-target pairs in a database table, so later loads can skip the network. Touch
 * handling, JavaScript alerts and the pause/resume pair adjust how the view renders and whether
 * taps reach the page underneath.
 */
package com.galtero.ui.layer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.db.DBHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.action.WebAction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlOverlayView extends WebView {
    private static final String LOG_TAG = "HtmlOverlayView";
    /**
     * Captures the first run of digits that follows "page:" and at least one non-digit; it is used
     * only when the fixed-offset parse of a page URL fails.
     */
    private final Pattern PAGENO_PATTERN = Pattern.compile("page:\\D+(\\d+)");

    GestureDetector gd;
    /**
     * Starts true and is cleared by any JavaScript alert; while true, onTouchEvent may hand taps
     * that hit no link back to the page beneath.
     */
    boolean allowTouchInterseption = true;
    /**
     * Set only when the constructor found and invoked setLayerType by reflection; it gates the
     * layer-type switching in onJsAlert.
     */
    boolean isHardwareAccelerationSupported = false;

    boolean proceedByThisView = false;

    /**
     * Time of the last ACTION_DOWN that took the normal path; a new down within 250 ms of it is
     * treated as a repeat tap.
     */
    long actionDownTime = 0;

    private GalteRoApplication mApp = null;
    private FileCache mLocalFileCache = null;
    
    Context mContext;

    /**
     * Refers to this view itself, so the anonymous clients and the posted runnable can reach it.
     */
    private HtmlOverlayView mParent = this;
    Link mParentLink;
    boolean mIsRenderingStopped;
    boolean mIsLeft;
    /**
     * Resource URL loaded by the constructor; requests for exactly this URL get special handling
     * in shouldInterceptRequest.
     */
    private String mMainUrl;

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

        }

        @Override
        public void onHideCustomView() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        }

        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    
            // Only views whose layer type could be set change it here: the message ending in 1
            // drops the software layer, and the one ending in 0 restores it only if no layer is
            // currently set.
            if (isHardwareAccelerationSupported) {
                if (message.equals("bt_message:disable_links=1")) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                else if (message.equals("bt_message:disable_links=0")) {
                    if (view.getLayerType() == View.LAYER_TYPE_NONE) {
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            }
            
            // Any alert, including messages other than the two above, turns off touch pass-through
            // for the rest of this view's life; the alert is confirmed without being shown.
            allowTouchInterseption = false;
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Confirm dialogs are cancelled at once, so page scripts get a negative answer and no
            // dialog appears; prompts below are handled the same way.
            result.cancel();
            return !super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return !super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true; // don't need to handle this.
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel();
            return !super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public View getVideoLoadingProgressView() {
            return null;
        }

        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {
        }

        @Override
        public void onCloseWindow(WebView window) {
        }

        @Override
        public void onRequestFocus(WebView view) {
        }
    };

    private final WebViewClient mWebViewClient = new WebViewClient() {

        // Column read from the redirect table by checkURLRedirectTable.
        private String[] URLREDIRECT_QUERY_FIELDS = {
                "dsturl"
        };
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // Handles all navigation inside the view: returning true keeps the WebView from loading
        // any URL itself. An action runs only when the last hit test was on an anchor or image
        // anchor, so navigations started by script are swallowed.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Action newAction = null;
            int result = mParent.getHitTestResult().getType();
            if ((result == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) || 
                            (result == HitTestResult.ANCHOR_TYPE)) {
                // Page URLs become a GotoPageAction on the same issue; other URLs become the
                // default action of a RegularLink built for the same issue and page.
                if (url.startsWith("page:", 0)) {
                    int pageNumber = 0;
                    PageLink plink = new PageLink(mParentLink.getIssueId(), mParentLink.getPageId());
                    newAction = new GotoPageAction(mContext, plink);
                    
                    try {
                        // First tries the text from index 12 onward as a number; if it is not
                        // numeric the pattern takes over. E.g. "page:go-to-page=7" yields "age=7"
                        // here, which fails, and the pattern then captures 7. A URL matching
                        // neither throws IllegalStateException out of this callback.
                        pageNumber = Integer.parseInt(url.substring(12));
                    }
                    catch (NumberFormatException e) {
                        Matcher m = PAGENO_PATTERN.matcher(url);
                        if (m.find()) {
                            String pageNumString = m.group(1);
                            pageNumber = Integer.parseInt(pageNumString);
                        } else {
                            throw new IllegalStateException("Unknown page link URL format: '"+url+"'");
                        }
                    }
                    // The parsed number is raised by one before it is handed to the action, so 7
                    // becomes 8.
                    pageNumber++;
                    ((GotoPageAction)newAction).setPageNumber(pageNumber);
                }
                else {
                    RegularLink link = new RegularLink(mParentLink.getIssueId(), mParentLink.getPageId());
                    link.setUrl(url);
                    newAction = (WebAction) link.getDefaultAction(mContext);
                    // The flag is set only when this view was created with isLeft true; otherwise
                    // the action keeps its own setting.
                    if (mIsLeft) {
                        ((WebAction)newAction).setRightPageActionFlag(mIsLeft);
                    }
                }

                newAction.action();
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        // Looks up the trimmed URL as srcurl in the newredirect table and returns the stored
        // target from the first row, or null when there is no row or no database.
        private String checkURLRedirectTable(String url) {
            String ret = null;
            
            DBHelper dbh = mApp.getDatabaseHelper();
            if (dbh != null) {
                SQLiteDatabase db = dbh.getReadableDB();
                if (db != null) {
                    Cursor cr = db.query("newredirect", 
                                         URLREDIRECT_QUERY_FIELDS,
                                         "srcurl=?",
                                         new String[] { url.trim() }, null, null, null);
                    cr.moveToFirst();
                    if (cr.getCount() != 0) {
                        ret = cr.getString(0);
                    }
                    cr.close();
                }
            }
            return ret;
        }
        // Stores or overwrites the source-to-target pair with replace inside a transaction;
        // nothing is written when the helper or the database is missing.
        private void placeRedirectInTable(String srcUrl, String dstUrl) {
            DBHelper dbh = mApp.getDatabaseHelper();
            ContentValues cv = new ContentValues();
            if (dbh != null) {
                SQLiteDatabase db = dbh.getWritableDB();
                if (db != null) {
                    db.beginTransaction();
                    cv.put("srcurl", srcUrl.trim());
                    cv.put("dsturl", dstUrl.trim());
                    db.replace("newredirect", null, cv);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        }
        
        // Returns the cached info for the URL if the cache has it. Otherwise it asks the server
        // once without following redirects, and on 301, 302 or 307 with a non-blank Location it
        // repeats the lookup for that location. Any other status, a network error or a missing
        // location ends the chain with null.
        private FileCache.CachedFileInfo followRedirectsAndFindResourceInCache(String url) {
            FileCache.CachedFileInfo ret = mLocalFileCache.checkFile(url);  // first iteration - initial file request
            
            if (ret == null) {
                int respCode = -1;
                String nextURL = null; 
                
                try {                
                    URL headURL = new URL(url);
                    HttpURLConnection headConn = (HttpURLConnection)headURL.openConnection();
                    headConn.setRequestMethod("GET");
                    headConn.setDoInput(false);
                    headConn.setDoOutput(false);
                    headConn.setConnectTimeout(1000);
                    // Redirects are read by hand so each hop can be checked against the cache; the
                    // one-second connect timeout limits how long an uncached request can stall.
                    headConn.setInstanceFollowRedirects(false);
                    headConn.connect();
                    respCode = headConn.getResponseCode();
                    nextURL = headConn.getHeaderField("Location");
                    headConn.disconnect();
                    
                } catch (IOException e) {
                    respCode = -1;
                }
    
                if (respCode == 301 || respCode == 302 || respCode == 307) {    //permanent redirect || temporary redirect
                    if (nextURL != null && !nextURL.trim().equals("")) {
                        ret = followRedirectsAndFindResourceInCache(nextURL);
                    }
                }
            }
            return ret;
        }
        
        // Serves requests from the local cache where possible; returning null lets the WebView
        // load the URL normally.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse ret = super.shouldInterceptRequest(view, url);
            String mimeType = null;
            boolean isURLFromRedirectTable = false;         //flag that the redirect target came from the db

            Log.i(LOG_TAG, "shouldInterceptRequest(...,\"" + url + "\"");
            // On API 17 and above the main URL is not intercepted and loads normally; below that
            // it falls through to the cache lookup like any other request.
            if ( (mMainUrl != null) &&  mMainUrl.equals(url) && (Build.VERSION.SDK_INT >= 17)) {
                ret = null;
            } else {
                String resultUrl = checkURLRedirectTable(url);
                FileCache.CachedFileInfo cfi = null;
                
                // A stored redirect target is looked up in the cache directly, skipping the
                // network; without one, the redirect chain is walked live.
                if (resultUrl != null && !resultUrl.equals("")) {
                    cfi = mLocalFileCache.checkFile(resultUrl);
                    isURLFromRedirectTable = true;
                } else {
                    cfi = followRedirectsAndFindResourceInCache(url);
                }
                
                if (cfi != null) {
                    if (!cfi.getUrl().equals(url)) {        //redirect: this check is to avoid placeRedirectInTable when srcUrl == dstUrl
                        // Only targets found by walking the chain are recorded, so pairs read from
                        // the table are not written back.
                        if (!isURLFromRedirectTable) {
                            placeRedirectInTable(url, cfi.getUrl());
                        }
                    }
                    // If the cached file cannot be opened, the response stays whatever the base
                    // class returned.
                    InputStream is = null;
                    try {
                        is = new FileInputStream(cfi.getFileName());
                    } catch (FileNotFoundException e) {}
                    
                    if (is != null) {
                        if (cfi.hasMimeType()) {
                            mimeType = cfi.getMimetype();
                        }
                        
                        // The main URL is always served as text/html, overriding any cached MIME
                        // type, so the WebView renders it as a page.
                        if (mMainUrl != null && mMainUrl.equals(url)) {
                            mimeType = "text/html";
                        }
                        
                        // The stream over the cached file becomes the response body the WebView
                        // reads.
                        ret = new WebResourceResponse(mimeType, "identity", is);
                    }
                }
            }
            
            return ret;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning true keeps every key event away from the web content.
            return true;
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        }
    };

    private final DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                long contentLength) {
            // do nothing
        }
    };

    /**
     * Sets up the view in a fixed order: fields first, then rendering and settings, then the two
     * clients, and only then the main URL load, so the very first request already passes through
     * shouldInterceptRequest. isLeft is kept for building web actions.
     */
    public HtmlOverlayView(final Context context, Link parentLink, boolean isLeft) {
        super(context);
        
        mApp = GalteRoApplication.getInstance();
        mLocalFileCache = mApp.getFileCacheInstance();
        
        mParentLink = parentLink;
        mContext = context;
        mIsLeft = isLeft;
        mIsRenderingStopped = false;

        // The transparent background lets the page image under the overlay show through.
        setBackgroundColor(0x00000000);
        Paint p = new Paint();
        p.setAlpha(0);

        // 19: HTML link
        if (parentLink.getType() == 19) {
            try {
                // setLayerType is looked up by reflection so the code also runs where the method
                // is absent; when found, the view starts on a software layer. An invocation
                // failure leaves the flag false.
                Method m = this.getClass().getMethod("setLayerType", int.class, Paint.class);
                if (m != null) {
                    m.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
                    isHardwareAccelerationSupported = true;
                }
            } catch (NoSuchMethodException e) {
                isHardwareAccelerationSupported = false;
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        setNetworkAvailable(true);
        setMapTrackballToArrowKeys(false);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setInitialScale(50);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // The JavaScript bridge is exposed only on API 17 and above.
        if (Build.VERSION.SDK_INT >= 17) {
            addJavascriptInterface(new JSInterface(this), "JSInterface");
        }
        WebSettings ws = getSettings();
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        setScrollbarFadingEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setJavaScriptEnabled(true);
        // 7: SWF link
        if (parentLink.getType() == 7) {
            // Plugins are enabled only for SWF links.
            ws.setPluginsEnabled(true);
            ws.setPluginState(WebSettings.PluginState.ON);
        }
        ws.setJavaScriptCanOpenWindowsAutomatically(false);

        CookieManager.getInstance().setAcceptCookie(true);
        setWebChromeClient(mWebChromeClient);
        setWebViewClient(mWebViewClient);

        setDownloadListener(mDownloadListener);

        // The main URL is the resource URL for HTML links and the link URL for SWF links; for any
        // other type it stays null.
        String baseUrl = null;
        if (parentLink.getType() == 19) {
            baseUrl = ((HTMLLink) parentLink).getResourseUrl();
        } else if (parentLink.getType() == 7){
            baseUrl = ((SWFLink) parentLink).getUrl();
        }
        
        mMainUrl = baseUrl;
        
        this.loadUrl(mMainUrl);
    }

    
    public HtmlOverlayView(Context context, Link parentLink) {
        this(context, parentLink, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {

        super.onSizeChanged(w, h, ow, oh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // A down event within 250 ms of the last recorded one, or any down on an SWF overlay, is
        // still passed to the WebView. It is reported as the opposite of the WebView's result and
        // does not update actionDownTime.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && 
                (System.currentTimeMillis() - actionDownTime < 250 || mParentLink.getType() == 7)) {
            return !super.onTouchEvent(ev);
        } else {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                actionDownTime = System.currentTimeMillis();
            }
            boolean onTouchEvent = super.onTouchEvent(ev);
            // Overlays whose left edge is past 2 tell the hosting PageActivity that the child did
            // not claim the click, while still returning the WebView's result.
            if (mParentLink.getX1() > 2) {
                if (mContext instanceof PageActivity) {
                    ((PageActivity) mContext).setChildClickResult(false);
                }
            } else {

                HitTestResult parentHitTestResult = mParent.getHitTestResult();
                if (parentHitTestResult != null) {
                    // For overlays at the left edge, a tap that hit no link is returned as
                    // unhandled so the page below can react. This does not happen once an alert
                    // has disabled pass-through or on a Kindle device, and an x1 of exactly 2
                    // keeps the WebView's result.
                    if (parentHitTestResult.getType() == HitTestResult.UNKNOWN_TYPE && allowTouchInterseption && mParentLink.getX1() < 2) {

                        if (!mApp.isAmazonKindleDevice()) {
                            onTouchEvent = false;
                        }
                    }
                }
            }
            return onTouchEvent;
        }
    }

	@Override
    protected void onDetachedFromWindow() {
        
        // Cleanup is posted rather than run inline, so it happens after detaching: the page's
        // unload scripts run, loading stops and the WebView is paused.
        mParent.post(new Runnable() {
            public void run() {
                mParent.loadUrl("javascript:removePlayer()");
                mParent.loadUrl("javascript:bt_pageunload()");
                mParent.stopLoading();
                onPause();
            }
        });
        super.onDetachedFromWindow();
    }

    /**
     * Guarded by mIsRenderingStopped, so repeated calls stop and pause only once;
     * resumeWebRendering undoes it.
     */
    public void pauseWebRendering() {
        
        if (!mIsRenderingStopped) {
            mIsRenderingStopped = true;
            stopLoading();
            onPause();
        }
    }
    
    /**
     * Acts only after pauseWebRendering, and reloads the page because loading was stopped on
     * pause.
     */
    public void resumeWebRendering() {
        if (mIsRenderingStopped) {
            mIsRenderingStopped = false;
            onResume();
            this.reload();
        }
    }
    
	/**
	 * Bridge registered as JSInterface in the constructor; page scripts can call androidLog to
	 * write a message to the debug log.
	 */
	public class JSInterface {
	    private WebView parent;
	    
	    public JSInterface(WebView v) {
	        parent = v;
	    }
	    @JavascriptInterface
	    public void androidLog(String msg) {
	        Log.d("JSInterface", "Message from JS: " + msg);
	    }
	}    
}
