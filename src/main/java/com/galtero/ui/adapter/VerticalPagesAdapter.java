/*
 * Pager adapter for the vertical pages below a spread of one or two parent pages. Position 0
 * stands for the spread itself, and each later position for one level of vertical pages. Every
 * position is shown as a LoadingView, added to the pager container in instantiateItem and removed
 * in destroyItem. The item object is the view itself, which isViewFromObject relies on. No state
 * is saved or restored.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galtero.structure.Page;
import com.jalrevo.theactuary.R;

public class VerticalPagesAdapter extends PagerAdapter {
	
	private Page[] mParentPages;
	private int mVPCount = 1;

	/**
	 * Counts positions as 1 plus the available vertical pages. When both parents have them, only
	 * the shorter list counts, e.g. lengths 3 and 5 give 1 + 3 = 4. If one parent is null, the
	 * other's list counts alone.
	 */
	public VerticalPagesAdapter(Page[] parentPages) {
		mParentPages = parentPages;
		if (mParentPages.length == 1) {
			Page[] pages = mParentPages[0].getVerticalPages();
			if (pages != null && pages.length > 0)
				mVPCount += pages.length;
		} else if (mParentPages.length == 2) {

			boolean isSinglePage = mParentPages[0] == null || mParentPages[1] == null;
			if (!isSinglePage) {
				Page[] pages0 = mParentPages[0].getVerticalPages();
				Page[] pages1 = mParentPages[1].getVerticalPages();
				boolean p0 = pages0 != null && pages0.length > 0;
				boolean p1 = pages1 != null && pages1.length > 0;
				if (p0 && p1) {
					mVPCount += Math.min(pages0.length, pages1.length);
				} else if (p0) {
					mVPCount += pages0.length;
				} else if (p1) {
					mVPCount += pages1.length;
				}
			} else if (mParentPages[0] == null) {
				Page[] pages1 = mParentPages[1].getVerticalPages();
				if (pages1 != null)
					mVPCount += pages1.length;
			} else {
				Page[] pages0 = mParentPages[0].getVerticalPages();
				if (pages0 != null)
					mVPCount += pages0.length;
			}
		}
	}
	
	@Override
	public int getCount() {
		return mVPCount;
	}
			
	/**
	 * Position 0 returns the parent pages themselves. Position n returns the (n - 1)th vertical
	 * page of each parent, leaving null where a parent or its list is missing.
	 */
	private Page[] getPagesAt(int position) {
		Page[] rt;
		if (position == 0) {
			rt = mParentPages;
		}
		else {
			rt = new Page[mParentPages.length];
			for (int p = 0; p < rt.length; p++) {
				Page[] pages = mParentPages[p] != null ? mParentPages[p].getVerticalPages() : null;
				if (pages != null)
					rt[p] = pages[position - 1];
			}
		}
		return rt;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		if(container == null || !(container instanceof ViewGroup)) {
			throw new IllegalArgumentException("Vertical pages gallery in wrong state");			
		}
		
		ViewGroup pagerParent = (ViewGroup)container;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		getPagesAt(position);

		// The placeholder fills the container, is split into one column per parent page and is
		// labelled with the pager position.
		LoadingView loading = new LoadingView(pagerParent.getContext()); 
		loading.setLayoutParams(params);
		loading.setPages(mParentPages.length);
		loading.setPageIndex(position);
		pagerParent.addView(loading);

		// Only spreads of one or two parent pages are accepted.
		switch(mParentPages.length) {
		case 1:
		case 2: return loading;
		default: throw new IllegalStateException("Only 1 or 2 pages per spread allowed");
		}
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		if(container == null || !(container instanceof ViewGroup) || object == null || !(object instanceof LoadingView)) {
			throw new IllegalArgumentException("Vertical pages gallery in wrong state");			
		}
		ViewGroup pagerParent = (ViewGroup)container;
		LoadingView lv = (LoadingView)object;

		pagerParent.removeView(lv);
	}
	
	/**
	 * Placeholder page that draws the wait message once per parent page, each centred in its own
	 * equal-width column.
	 */
	private class LoadingView extends View {
		private String mText;
		private int mNPages;
		Paint mTextPaint;
		private StringBuilder mTextBuilder;
		private int mPageIndex;

		public LoadingView(Context context) {
			super(context);
			mNPages = 1;
			mText = context.getResources().getString(R.string.msg_wait);
			mPageIndex = -1;
			mTextBuilder = new StringBuilder();
			
			mTextPaint = new Paint();
			mTextPaint.setColor(0xffd0d0d0);
			mTextPaint.setTextSize(36);
						
		}
		
		public void setPages(int nPages) {
			mNPages = nPages;
			this.invalidate();
		}
		
		public void setPageIndex(int index) {
			mPageIndex = index;
		}
			
		@Override
		protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);				
								
				int vw = this.getWidth(), vh = this.getHeight();
				// Column width: with two pages on an 800-pixel view each column is 400 wide, and
				// the second text starts at 400 + (400 - tw) / 2.
				int st = vw / mNPages;
			
				for (int p = 0; p < mNPages; p++) {
					mTextBuilder.setLength(0);
					mTextBuilder.append(mText);
					// Two-page spreads label each column with the position and a 1-based column
					// number; single pages show the position only.
					if (mNPages > 1) {
						mTextBuilder.append(" (");
						mTextBuilder.append(mPageIndex);
						mTextBuilder.append(',');
						mTextBuilder.append(p + 1);
						mTextBuilder.append(')');
					} else {
						mTextBuilder.append(" (");
						mTextBuilder.append(mPageIndex);						
						mTextBuilder.append(')');						
					}
					String text = mTextBuilder.toString();
					
					float tw = mTextPaint.measureText(text);
					float th = mTextPaint.getTextSize();
					float tx = (float)(st * p), ty;
					
					tx += (st - tw) / 2;
					// Used as the text baseline, so the text sits slightly above the vertical
					// centre.
					ty = (vh - th) / 2;
					
					canvas.drawText(text, tx, ty, mTextPaint);
				}
				
			}		
		}


	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public void startUpdate(View arg0) {
	}

	@Override
	public void finishUpdate(View arg0) {		
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}


}
