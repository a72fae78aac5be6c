/*
 * Shows a RolloverDialog for the parent link. A static flag, shared by every instance, blocks a
 * second dialog while one is marked on screen. Each action creates its dialog once and reuses it.
 */
package com.galtero.ui.action;

import android.content.Context;

import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;

public class RolloverAction extends Action
{
	private RolloverDialog dlg;
	private static boolean isRolloverDialogAlreadyOnScreen = false;
	
	public static void setRolloverDialogOnScreen( boolean isOnScreen )
	{
		isRolloverDialogAlreadyOnScreen = isOnScreen;
	}
	
	public RolloverAction( Context context, Link parentLink )
	{
		super( context, parentLink );
	}
	
	@Override
	public void action()
	{
		// The flag clears only through setRolloverDialogOnScreen or when setParentLink gets a
		// different link. Until then, later calls are ignored.
		if( !isRolloverDialogAlreadyOnScreen )
		{
			isRolloverDialogAlreadyOnScreen = true;
			if( dlg == null )
				dlg = new RolloverDialog( context );
			
			dlg.setRolloverLink( (RolloverLink)parentLink );
			dlg.setPatentAction( this );
			dlg.setOnRightPageFlag( rightPageAction );
			
			dlg.renderDialog();
		}
	}
	
	public void setParentLink( final Link parentLink )
	{
		// A new link resets the shared flag so its dialog can open, even if another is still
		// marked on screen.
		if( parentLink != this.parentLink )
			isRolloverDialogAlreadyOnScreen = false;
		this.parentLink = parentLink;
	}
}
