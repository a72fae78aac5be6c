/*
 * An action whose only effect when triggered is a verbose log message; it shows and navigates
 * nothing.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.util.Log;

import com.galtero.structure.links.Link;

public class HTMLAction extends Action
{
	
	public HTMLAction( Context context, Link parentLink )
	{
		super( context, parentLink );
	}
	
	@Override
	public void action()
	{
		Log.v("HTTPAction", "Action Commited!!!!!!!!!!!!!!!!!!!!!!");
	}

}
