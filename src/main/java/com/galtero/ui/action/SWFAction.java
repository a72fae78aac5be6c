/*
 * Holds a URL for a link and listens for media deck changes. action(), changeContent and
 * changeScreen do nothing, and closing the deck only fetches the parent deck's content view.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;

public class SWFAction extends Action implements IMediaDeckChangeListener
{
	public static final int BROWSER_REQUESTCODE = 2974;

	private String mUrl = null;

	public SWFAction( Context context, Link parrent )
	{
		super( context, parrent );
	}

	public void action()
	{
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl( String mUrl )
	{
		this.mUrl = mUrl;
	}

	@Override
	public void changeContent( LinearLayout content )
	{
		
	}

	@Override
	public void changeScreen( boolean fullScreen )
	{
		
	}

	@Override
	public void closeMediaDeck()
	{
		MediaDeck md = getParentMediaDeck();
		
		md.getContent();
	}

	/**
	 * Keeps each followed link inside the same WebView by loading it there itself. Returning true
	 * stops the system from handing the URL to another app.
	 */
	private class ActionWebViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			view.loadUrl( url );

			return true;
		}

	}

}
