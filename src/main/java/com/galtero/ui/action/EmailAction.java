/*
 * Launches an ACTION_SEND intent of type text/plain, addressed to one recipient taken from mUrl
 * and with an empty subject and body. It then reports the click to the stats collector when a
 * parent link is set. Nothing happens while mUrl is null.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.content.Intent;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;

public class EmailAction extends Action 
{
	private String mUrl = null;
	
	public EmailAction(Context context, Link parrent)
	{
		super( context, parrent );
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
	public void action()
	{
		if( mUrl != null )
		{
			String s;
			
			if( mUrl.startsWith("mailto:") )
			{
				// Removes the seven-character "mailto:" prefix and trims surrounding spaces; any
				// other string is used as the recipient unchanged.
				s = mUrl.substring( 7 ).trim();
			}
			else
			{
				s = mUrl;
			}
			
			Intent msg=new Intent( android.content.Intent.ACTION_SEND );
		
			msg.setType( "text/plain" );
			msg.putExtra( android.content.Intent.EXTRA_EMAIL, new String[]{ s } );
			msg.putExtra( android.content.Intent.EXTRA_TEXT, "" );
			msg.putExtra( android.content.Intent.EXTRA_SUBJECT, "" );
			context.startActivity( msg );
			
			if( parentLink != null )
			{
				// The parent must be an EmailLink, or this cast throws ClassCastException.
				StatsCollector.getInstance().reportEmailLinkClick( (EmailLink)parentLink );
			}
		}
	}
}
