/*
 * Models a web link whose url and target are handed to a WebAction; copies duplicate the target
 * and the iconUrl field it reaches through Link.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.WebAction;

public class RegularLink extends Link {
	

	protected String target;

	public RegularLink(int issueId,int pageId){
		super(issueId,pageId,1);
	}

	public void action(Context ct){

	}

	@Override
	public Link copy() {
		RegularLink ret = new RegularLink(-1,-1);
		copyBaseFields(ret);
		ret.target = target!=null?new String(target):null;
		ret.iconUrl = iconUrl!=null?new String(iconUrl):null;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		WebAction ret = new WebAction(parent,this);
		ret.setUrl(url);
		// The target is passed through as it is, including null when setTarget was never called.
		ret.setLinkTarget(target);
		return ret;
	}

	public void setTarget(String t) {
		target = t;
	}

	public String getTarget() {
		return target;
	}
}
