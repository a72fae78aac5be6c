/*
 * Opens a link's URL either in an embedded HTML5WebView hosted by a media deck or in the external
 * browser, sometimes after a Yes/No confirmation dialog. action() picks the path from the URL's
 * scheme prefix, the parent link's target, the screen mode and the platform version. The dialog
 * and the action it serves are static and shared by all instances; resetOpenInBrowserDialog clears
 * both. Once startMediadeck registers this action as the deck's change listener, the deck drives
 * it to re-attach, refresh and finally destroy the web view.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galtero.IMediaDeckContainer;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;
import com.galtero.ui.HTML5WebView;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;
import com.jalrevo.theactuary.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAction extends Action implements IMediaDeckChangeListener
{
	private static final boolean DEBUG = true;

	public static final boolean USE_TEST_LINKS = false;

	private static final String TAG = "WebAction";
	public static final int BROWSER_REQUESTCODE = 2974;

	private String mUrl = null;

	private HTML5WebView webView = null;
	Handler handler = new Handler();

	private Pattern urlPrefixPattern = Pattern.compile( "^\\w{3,5}://" );
	private MediaDeck md;

	private String target;

	private String WebViewTitle;

	/**
	 * Shared by every WebAction; the Yes button always opens the URL of prevParent, the action
	 * that last called initOpenInBrowserDialog.
	 */
	private static AlertDialog openLinkInBrowserDialog = null;

	private static WebAction prevParent = null;

	public WebAction( Context context, Link par )
	{
		super( context, par );
	}

	public static void initOpenInBrowserDialog( final WebAction parent )
	{
		// Builds a new dialog only if none exists or the caller's context differs from the one the
		// dialog was built for. Otherwise the dialog is reused and only prevParent is repointed.
		if( openLinkInBrowserDialog == null || prevParent.context != parent.context )
		{
			AlertDialog.Builder bld = new AlertDialog.Builder( parent.context );

			bld.setMessage( R.string.OPEN_LINK_IN_BROWSER );

			bld.setCancelable( false );

			bld.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					openLinkInBrowserDialog.dismiss();
					// Reads prevParent at click time rather than capturing parent, so a reused
					// dialog opens the most recent caller's URL.
					prevParent.startBrowser();
				}
			});

			bld.setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					openLinkInBrowserDialog.dismiss();
				}
			});

			openLinkInBrowserDialog = bld.create();
		}

		prevParent = parent;
	}

	public static AlertDialog getOpenInBrowserDialog()
	{
		return openLinkInBrowserDialog;
	}

	public static void resetOpenInBrowserDialog()
	{
		// Dismiss errors are swallowed so the reset always completes. Clearing both statics forces
		// the next init to rebuild the dialog.
		if( openLinkInBrowserDialog != null )
		{
			try
			{
				openLinkInBrowserDialog.dismiss();
			}
			catch( Throwable err )
			{
			}
		}
		openLinkInBrowserDialog = null;
		prevParent = null;
	}

	private void startMediadeck()
	{
		// Registering as a listener lets the deck later call changeContent, changeScreen and
		// closeMediaDeck on this action.
		md = getParentMediaDeck();
		md.setAction( WEB_ACTION );
		md.setURL( mUrl );

		md.addChangeListener( this );

		LinearLayout content = md.getContent();
		@SuppressWarnings( "unused" )
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );

		// The web view is kept in a field so the listener callbacks can re-attach, refresh or
		// destroy it.
		webView = new HTML5WebView( context, content );
		
		webView.setScrollbarFadingEnabled( true );
		webView.setScrollBarStyle( WebView.SCROLLBARS_OUTSIDE_OVERLAY );
		
		webView.setMapTrackballToArrowKeys( false );
		webView.setNetworkAvailable( true );
		webView.setWebViewClient( mWebViewClient );

		webView.loadUrl( mUrl );
		webView.resumeTimers();

		if( md instanceof GalleryLandscapeDeck )
			((GalleryLandscapeDeck)md).setDeckAppearsFromLeft( rightPageAction );

		if( context instanceof IMediaDeckContainer )
			((IMediaDeckContainer)context).showMediaDeck();
	}

	private void startBrowser()
	{
		try
		{
			String localMUrl = mUrl;
			
			if( mUrl.startsWith( "feed" ))
				localMUrl = mUrl.replaceFirst( "feed", "http" );
			
			// Requires context to be an Activity. Any failure is caught and logged, and in that
			// case no click is reported.
			Intent website = new Intent( "android.intent.action.VIEW", Uri.parse( localMUrl ) );
			website.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

			((Activity)context).startActivityForResult( website,  BROWSER_REQUESTCODE);
			
			if( parentLink != null )
			{
				StatsCollector.getInstance().reportExternalLinkClick( parentLink, "page" );
			}		
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			Log.e( getClass().getName(), "Can't load page: \"" + mUrl + "\"" );
		}
	}

	public void action()
	{
		Matcher m = urlPrefixPattern.matcher( mUrl.trim() );

		boolean isHttpLink = false;

		// parentLink must be a RegularLink or null, or this cast throws.
		RegularLink link = (RegularLink)parentLink;

		if( m.find() )
		{
			String prefix = m.group( 0 );
			isHttpLink = (prefix.equals( "http://" ) || prefix.equals( "https://" ));
		}

		// Non-http links and links targeted at "_safari" ask before opening the external browser
		boolean showOpenInBrowserDialog = !isHttpLink
				|| (link != null && link.getTarget() != null && link.getTarget().equalsIgnoreCase( "_safari" ));

		if( !showOpenInBrowserDialog )
		{
			// The embedded view is used only in big-screen mode, inside a media-deck container, on
			// Froyo or later; every other http link goes straight to the browser.
			if( screenType == BIG_SCREEN_MODE && context instanceof IMediaDeckContainer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
			{
				startMediadeck();

				if( parentLink != null )
				{
					StatsCollector.getInstance().reportExternalLinkClick( parentLink, "page" );
				}		
			}
			else
				startBrowser();
		}
		else
		{
			initOpenInBrowserDialog( this );
			AlertDialog alr = getOpenInBrowserDialog();
			alr.show();
		}
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl( String mUrl )
	{
		this.mUrl = mUrl;
	}

	/**
	 * Loads every navigation in the same view and returns true, so links never leave the embedded
	 * view.
	 */
	private WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			view.loadUrl( url );
			Log.d( TAG, "shouldOverrideUrlLoading(...," + url + "'" );

			return true;
		};

		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			CookieSyncManager.getInstance().resetSync();

			view.setNetworkAvailable( true );
		}

		@Override
		public void onPageFinished( WebView view, String url )
		{
			WebViewTitle = view.getTitle();
			// Relies on md, which startMediadeck sets before the first load.
			md.setTitle( WebViewTitle );
			super.onPageFinished( view, url );
		}

		@Override
		public void onLoadResource( WebView view, String url )
		{
			if( DEBUG && url != null )
				url.length();

			super.onLoadResource( view, url );
		}

		@Override
		public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error )
		{
			// Cancels the load on any SSL error, so pages with certificate errors do not display.
			handler.cancel();
		}

	};

	@Override
	public void changeContent( LinearLayout content )
	{
		// Removing and then re-adding moves the web view into the given content, at its end.
		if( webView != null )
		{
			content.removeView( webView );
			content.addView( webView );
		}
	}

	@Override
	public void changeScreen( boolean fullScreen )
	{
		webView.invoke();
	}

	@Override
	public void closeMediaDeck()
	{
		// Removes the web view from the deck's content, then from whatever parent it actually has,
		// before releasing it.
		MediaDeck md = getParentMediaDeck();

		LinearLayout content = md.getContent();

		content.removeView( webView );

		if( webView != null )
		{
			ViewParent vp = webView.getParent();
			if( vp != null
					&& vp instanceof ViewGroup )
			{
				ViewGroup viewGroup = (ViewGroup)vp;
				viewGroup.removeView( webView );
			}
			webView.removeAllViews();
			webView.hideCustomView();
			webView.clearView();

			webView.pauseTimers();

			try
			{
				// Calls WebView.onPause through reflection. If the method cannot be found or
				// invoked, the error is ignored and destroy still runs.
				Class< ? > classWebView = Class.forName( "android.webkit.WebView" );
				Method onPauseMethod = classWebView.getMethod( "onPause", (Class< ? >[])null );

				if( onPauseMethod != null )
					onPauseMethod.invoke( webView, (Object[])null );
			}
			catch( IllegalArgumentException | SecurityException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e )
			{
			}
			webView.destroy();
		}

		// Nulling the field makes a later changeContent a no-op.
		webView = null;
	}

	public void setLinkTarget( String target )
	{
		this.target = target;
	}

	public String getLinkTarget()
	{
		return target;
	}
}
