/*
 * Navigates to a stored page number, either inside an already open PageActivity or by launching a
 * new PageActivity from another Activity. Call setPageNumber and setActionParentIds before action,
 * because the launch path sends the stored issue and page and records them through
 * CurrentPageHelper.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galtero.PageActivity;
import com.galtero.db.CurrentPageHelper;
import com.galtero.structure.links.Link;

public class GotoPageAction extends Action 
{
	protected int mPageNumber;	
	protected int magazineId;
	protected int issueId;
	
	public GotoPageAction(Context context, Link parrent)
	{
		super( context, parrent );
	}

	public void setPageNumber( int pageNumber )
	{
		this.mPageNumber = pageNumber;
	}

	public int getPageNumber()
	{
		return this.mPageNumber;
	}
	
	public void setActionParentIds( int magazineId, int issueId )
	{
		this.magazineId = magazineId;
		this.issueId = issueId;
	}

	@Override
	public void action()
	{
		if( context instanceof PageActivity )
		{
			// Inside the reader it jumps in place, tagging the source as "page".
			PageActivity.jumpToPage( (PageActivity)context, mPageNumber, "page" );	
		}
		else if ( context instanceof Activity ) 
		{
			// Other Activity contexts start a new PageActivity with the target in extras and
			// finish themselves; a non-Activity context takes neither branch, so nothing happens.
			Intent intent = new Intent( context, PageActivity.class );
			CurrentPageHelper pageHelper = CurrentPageHelper.getInstance( context );

			pageHelper.postCurrentPage( magazineId, issueId, mPageNumber );
			
			intent.putExtra( "issueId", issueId );
			intent.putExtra( "pageNum",  mPageNumber );
			intent.putExtra( "isPageJumpReportSent", true );
			intent.putExtra( "PageJumpSource", "page" );
								
			((Activity)context).startActivity( intent );
			((Activity)context).finish();
		}
	}
}
