/*
 * Embeds a WebView into a caller-supplied LinearLayout and configures it for HTML5 pages,
 * including full-screen video. The constructor inflates a frame layout, attaches it to the
 * caller's layout, and puts this view inside that frame's main content area. The inner chrome
 * client swaps this view for a full-screen custom view held in a sibling container, and swaps back
 * when the view is hidden. It also passes page titles and load progress to the host Activity and
 * asks the user about geolocation. While no custom view is showing, the back key walks the page
 * history.
 */
package com.galtero.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CacheManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.jalrevo.theactuary.R;

import java.lang.reflect.Method;

public class HTML5WebView extends WebView {
	private static final String LOG_TAG = "HTML5WebView";

    /**
     * Full-size parameters used when the inflated frame is attached to the caller's layout.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    private Context mContext; 
    private FrameLayout mContentView;
    private FrameLayout mBrowserFrameLayout;
    private LinearLayout mLayout;
    /**
     * Sibling frame from the same inflated layout that holds full-screen content; it is visible
     * only while a custom view is attached.
     */
    private FrameLayout mCustomViewContainer;
    /**
     * Callback from the last accepted onShowCustomView; it is told when that view is removed.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private MyWebChromeClient mWebChromeClient;
    /**
     * Set only while a custom view is showing; inCustomView and onKeyDown both test it.
     */
    private View mCustomView;
    private WebView parentViewType;
    
    private Handler WebViewHandler;
    
    private class MyWebChromeClient extends WebChromeClient {
        private Bitmap     mDefaultVideoPoster;
        private View       mVideoProgressView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        {
            // This view is hidden first; if a custom view is already showing, the new one is
            // refused at once through its own callback and the current one stays.
            HTML5WebView.this.setVisibility(View.GONE);
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {

            // Repeated hide calls, for example hideCustomView with nothing showing, return here
            // without effect.
            if (mCustomView == null)
                return;    
            mCustomView.setVisibility(View.GONE);
            // Video content is stopped explicitly, so playback ends when the view is removed.
            if(mCustomView instanceof VideoView){
            	VideoView customViewVideoView = (VideoView)mCustomView;
            	customViewVideoView.stopPlayback();
            }
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewContainer.setVisibility(View.GONE);
            // The callback is told after removal; clearing the field makes inCustomView false
            // again before this view is shown.
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            HTML5WebView.this.setVisibility(View.VISIBLE);
        }

        @Override
        public Bitmap getDefaultVideoPoster()
        {
            // Decoded on first request, then reused for later requests.
            if (mDefaultVideoPoster == null) {
                mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
            }
            
            return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView()
        {
            // Inflated once without a parent and reused.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);    
                mVideoProgressView = inflater.inflate(R.layout.dfh_video_loading_progress, null);
            }
            
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        }
        
        /**
         * OK grants access, and Cancel or dismissing the dialog denies it; the false third
         * argument means the answer is not retained, so the same origin can be asked again.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(mContext)
                .setMessage(origin + " would like to use your current location.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
        }
    }

    private void init(Context context, LinearLayout content)
    {
        mContext = context;
        Activity a = (Activity) mContext;
        mLayout = content;
        
        /* Layout picked up from XML. */ 
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(a).inflate(R.layout.oiuy_custom_screen, null);
        // Both frames come from the same inflated layout, found by their ids.
        mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.uihk_main_content);
        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.xgfdg_fullscreen_custom_content);
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);
        
        // Configure the webview
        mWebChromeClient = new MyWebChromeClient();
        this.setWebChromeClient(mWebChromeClient);
        
        /* Cheap filter paint */
        Paint checkboxPaint = new Paint();
        checkboxPaint.setAntiAlias(false);
        checkboxPaint.setFilterBitmap(false);
        
        WebSettings settings = this.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);

        // Plugin state is set only on API levels above 8.
        if (Build.VERSION.SDK_INT > 8) // 8 == Build.VERSION_CODES.FROYO
        {
            settings.setPluginState(WebSettings.PluginState.ON);
        }    
        
		settings.setLightTouchEnabled(true);
		
		// Disable Javascript popups
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // enabled file access
        settings.setAllowFileAccess(true);
        
        settings.setNeedInitialFocus(false);
		
        try {
        	// The hidden method is looked up by reflection and called with a null receiver, so it
        	// runs only as a static method; any failure, including a missing method, is swallowed,
        	// and the cache mode below applies either way.
        	Method setCacheDisabled = CacheManager.class.getDeclaredMethod("setCacheDisabled", boolean.class);
        	if (setCacheDisabled != null) {
            	setCacheDisabled.setAccessible(true);
            	setCacheDisabled.invoke(null, true);
        	} 
        } catch (Throwable t) {
        	// Ignored if the hidden method is unavailable
        }
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        settings.setAppCacheEnabled(true);
        settings.setAppCacheMaxSize(Integer.MAX_VALUE);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        
        // Added last, into the inner content frame rather than directly into the caller's layout.
        mContentView.addView(this);
        
    }

    /**
     * The context must be an Activity, since init and the chrome client cast it.
     */
    public HTML5WebView(Context context, LinearLayout content) {
        super(context);
        init(context, content);
    }

    public LinearLayout getLayout() {
        return mLayout;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Uses the same teardown path as a hide started by the WebView.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Back is consumed to go back only when no custom view is showing and history exists; every
       // other key, and back in other cases, goes to default handling.
       if ((keyCode == KeyEvent.KEYCODE_BACK))
       {

          if (mCustomView == null) { 
             if (canGoBack()) {
            	 goBack();
                 return true;
             }
          }
       }

       return super.onKeyDown(keyCode, event);
    }
    
    public void invoke() {
    	for(int i = 0; i < this.getChildCount(); i++) {
    	}    	
    }
}
