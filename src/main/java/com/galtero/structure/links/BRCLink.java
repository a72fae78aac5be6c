/*
 * Holds a link with a top message and two extra text fields, and turns it into a BRCAction
 * carrying the url; copies duplicate all three fields.
 */
package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.BRCAction;

public class BRCLink extends Link {
	

	protected String topMessage;
	protected String extraField1;
	protected String extraField2;

	public BRCLink(int issueId,int pageId){
		super(issueId,pageId,10);
	}

	public void action(Context ct){
		//not in use
	}

	@Override
	public Link copy() {
		BRCLink ret = new BRCLink(-1,-1);
		copyBaseFields(ret);
		// Each field becomes a new String with equal content, and a null field stays null in the
		// copy.
		ret.topMessage = topMessage!=null?new String(topMessage):null;
		ret.extraField1 = extraField1!=null?new String(extraField1):null;
		ret.extraField2 = extraField2!=null?new String(extraField2):null;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {

		// Only url is set on the action explicitly; topMessage and the extra fields reach it, if
		// at all, through the link passed to its constructor.
		BRCAction ret = new BRCAction(parent,this);
		ret.setUrl(url);
		return ret;
	}

	public String getTopMessage() {
		return topMessage;
	}

	public void setTopMessage(String topMessage) {
		this.topMessage = topMessage;
	}

	public String getExtraField1() {
		return extraField1;
	}

	public void setExtraField1(String extraField1) {
		this.extraField1 = extraField1;
	}

	public String getExtraField2() {
		return extraField2;
	}

	public void setExtraField2(String extraField2) {
		this.extraField2 = extraField2;
	}

}
