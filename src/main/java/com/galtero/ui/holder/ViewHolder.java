/*
 * Abstract base that keeps the context and issue id for subclasses such as ContentViewHolder.
 */
package com.galtero.ui.holder;

import android.content.Context;

public abstract class ViewHolder {
	protected Context context;
	protected int issueId;
	
	public ViewHolder(Context context, int issueId) {
		this.context = context;
		this.issueId = issueId;
	}
}
