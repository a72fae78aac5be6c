/*
 * Stores a URL for a link, but action() does nothing, so the URL is only read back through getUrl.
 */
package com.galtero.ui.action;

import android.content.Context;

import com.galtero.structure.links.Link;

public class BRCAction extends Action {
	
	private String url;
	
	public BRCAction(Context context, Link link){
		super(context, link);
	}
	
	@Override
	public void action() {
	}

	public void setUrl(String url) {
		this.url = url;		
	}
	
	public String getUrl() {
		return url;
	}

}
