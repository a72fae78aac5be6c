/*
 * Holds a link with a separate resource url, which is set and read through its accessors and
 * carried into copies; it offers no default action.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;

public class HTMLLink extends Link {

	String resourseUrl;

	public HTMLLink(int issueId, int pageId){
		super(issueId,pageId,19);
	}

	@Override
	public void action(Context ct) {

	}

	@Override
	public Link copy() {
		HTMLLink ret = new HTMLLink(-1,-1);
		super.copyBaseFields(ret);
		ret.resourseUrl = resourseUrl;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		// Callers receive null here, so code using this link type has to cope with the absence of
		// an action.
		return null;
	}

	public void setResourseUrl(String rUrl){

		this.resourseUrl = rUrl;

	}

	public String getResourseUrl(){

		return resourseUrl;

	}
}
