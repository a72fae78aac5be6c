/*
 * Abstract base for adapters that feed a VHPager. The constructor stores the page array, issue id,
 * context and two layout flags in protected fields. Subclasses implement the item lookups,
 * position mapping and vertical page views over those fields. Click tracking has inert defaults
 * that subclasses may override.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.galtero.structure.Page;
import com.galtero.ui.VHPager;

public abstract class VHPagerAdapter extends BaseAdapter {
	
	/**
	 * The constructor keeps the caller's array reference, so subclasses share it with the caller.
	 */
	protected Page[] mPages;
	protected int mIssueId;
	protected Context mContext;
	protected boolean mHasLeftPage;
	protected boolean mIsRightToLeft;	

	public VHPagerAdapter(Context context, int issueId, Page[] pages, boolean hasLeftPage, boolean isRightToLeft) {
		mPages = pages;
		mIssueId = issueId;
		mContext = context;
		mHasLeftPage = hasLeftPage;
		mIsRightToLeft = isRightToLeft;								
	}
		
	/**
	 * Returns -1 to mean that no click was recorded. A subclass that stores clicks through
	 * setLastClickPoint would override this together with getClickY.
	 */
	public int getClickX(){
        return -1;
    }
	
	public int getClickY(){
		return -1;
	}
	
	public abstract int setPage(Page page);
	
	
	@Override
	public abstract long getItemId(int position);
	
	public abstract int getVerticalPageCount(int index);
	
	public abstract void clear(int selIndex, int cacheBorder);
	@Override
	public abstract Object getItem(int position);
	public abstract View getVerticalPageView(int index, int hPosition, View convertView, VHPager parent);
	public abstract int getPosition(int issuePageId);
	
	/**
	 * By default no click is ever reported, which matches the no-op setLastClickPoint below.
	 */
	public boolean isClickOccured(){
		return false;
	}
	public void setLastClickPoint(int x, int y){}
	@Override
	public abstract int getCount();
	public abstract int getIssueIndex(int flatPosition);
	public abstract Page getPage(int flatPosition);
	
}
