/*
 * Finishes the current activity and returns the target issue and page number to the activity that
 * started it for a result. The context must be an Activity or the cast fails. setIssueId should be
 * called first, since mIssueId otherwise stays 0.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galtero.structure.links.Link;

public class ChildActivityGotoPageAction extends GotoPageAction {
	protected int mIssueId;

	public ChildActivityGotoPageAction(Context context, Link parent) {
		super(context, parent);
	}

	@Override
	public void action() {
		Activity a = (Activity) context;
		Intent data = new Intent();

		data.putExtra("issueId", mIssueId);
		data.putExtra("pageNum", mPageNumber);
		// These two extras mark the jump as already reported, with page as its source.
		data.putExtra("isPageJumpReportSent", true);
		data.putExtra("PageJumpSource", "page");
		a.setResult(Activity.RESULT_OK, data);
		a.finish();
	}

	public int getIssueId() {
		return mIssueId;
	}

	public void setIssueId(int issueId) {
		mIssueId = issueId;
	}
}
