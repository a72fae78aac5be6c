/*
 * Link that carries a keep-original-size flag and hands its URL to an SWFAction. copy rebuilds it
 * with the same issue and page ids, the base fields and the flag.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.SWFAction;

public class SWFLink extends Link {
	protected boolean keepOriginalSize = false;
	
	public SWFLink(final int issueid, final int pageid) {
		super(issueid, pageid, 7);
	}
	
	public boolean isKeepOriginalSize() {
		return keepOriginalSize;
	}

	public void setKeepOriginalSize(boolean keepOriginalSize) {
		this.keepOriginalSize = keepOriginalSize;
	}

	@Override
	public void action(Context parent) {
	}

	@Override
	public Link copy() {
		SWFLink ret = new SWFLink(this.issueId, this.pageId);
		super.copyBaseFields(ret);
		ret.keepOriginalSize = this.keepOriginalSize;
		return ret;
	}

	/**
	 * Each call creates a new action and passes it this link's url.
	 */
	@Override
	public Action getDefaultAction(Context parent) {
		SWFAction ret = new SWFAction(parent, this);
		ret.setUrl(this.url);
		return ret;
	}

}
