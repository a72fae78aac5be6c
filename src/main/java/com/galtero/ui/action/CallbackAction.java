/*
 * Binds a link to an action whose action() has no effect.
 */
package com.galtero.ui.action;

import android.content.Context;

import com.galtero.structure.links.Link;

public class CallbackAction extends Action {
	
	public CallbackAction(Context context, Link link){
		super(context, link);
	}

	@Override
	public void action() {
	}
}
