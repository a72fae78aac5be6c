/*
 * Lays out an array of pages two per horizontal position for landscape viewing, drawing each
 * position as a placeholder view that outlines one page or a left/right spread and prints each
 * page's name and vertical-page count. getView, getVerticalPageView and getVerticalPageCount all
 * take slots position*2 and position*2+1 and use mHasLeftPage and mIsRightToLeft to decide whether
 * the first or last position shows a single page, so counts agree with what is indexed.
 * getIssueIndex, getPosition and pageIndexFromIssue translate between pager positions, issue
 * indices and array slots; right-to-left issues are stored in reverse slot order.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.galtero.structure.Page;
import com.galtero.ui.VHPager;

import java.util.Arrays;

public class TestVHPagerLandscapeAdapter extends VHPagerAdapter {
	/**
	 * Draws outlines sized to each page's large-view aspect ratio; when mLeft is null nothing but
	 * the base view is drawn.
	 */
	private class TestVHPagerLandscapeView extends View {
		private Page mLeft;
		private Page mRight;
		private Paint mBorderPaint;
		public TestVHPagerLandscapeView(Context context) {
			super(context);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			mBorderPaint = new Paint();
			mBorderPaint.setStyle(Paint.Style.STROKE);
			// Opaque green; the text size also serves as the line height in showPageText.
			mBorderPaint.setColor( 0xFF00FF00 );
			mBorderPaint.setTextSize(24);
		}

		public void setSinglePage(Page page) {
			mLeft = page;
			mRight = null;
			invalidate();
		}
		
		/**
		 * A spread with one null side collapses to a single centred page; with both null, both
		 * fields become null and onDraw draws no outline.
		 */
		public void setSpread(Page left, Page right) {
			if (left == null && right != null) {
				setSinglePage(right);
				invalidate();
			}else if (left != null && right == null) {
				setSinglePage(left);
				invalidate();				
			}else {
				mLeft = left;
				mRight = right;
				invalidate();
			}
		}
		
		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int w = this.getWidth();
			int h = this.getHeight();
			int hw = w / 2;
			if (mLeft != null) {
				int lw = mLeft.getLargeViewWidth();
				int lh = mLeft.getLargeViewHeight();
				// A single page is fitted to the full height, falling back to the full width when
				// too wide, then centred. Example: w=1000, h=600, page 800x1000 gives scw=480,
				// sch=600, pLeft=260, pTop=0.
				if (mRight == null) {
					int scw = 0;
					int sch = 0;
					scw = (h * lw / lh);
					sch = h;
					if (scw > w) {
						scw = w;
						sch = w * lh / lw;
					}
					int pLeft = (w - scw) / 2;
					int pTop = (h - sch) / 2;
					canvas.drawRect(pLeft, pTop,
							pLeft + scw - 1, pTop + sch - 1, mBorderPaint);
					showPageText(canvas, mLeft, pLeft, pTop, pLeft + scw - 1, pTop + sch - 1);
				}else {
					// Each spread page is fitted into half the width; the left page is
					// right-aligned against hw and the right page starts at hw, so they meet at
					// the centre. Example: w=1000, h=600, left page 800x1000 gives scw=480,
					// pLeft=20.
					int rw = mRight.getLargeViewWidth();
					int rh = mRight.getLargeViewHeight();
					int scw = 0;
					int sch = 0;
					//Draw Left
					sch = h;
					scw = (h * lw / lh);
					if (scw > hw) {
						scw = hw;
						sch = hw * lh / lw;
					}
					int pLeft = hw - scw;
					int pTop = (h - sch) / 2;
					canvas.drawRect(pLeft + 1, pTop,
							pLeft + scw, pTop + sch - 1, mBorderPaint);
					showPageText(canvas, mLeft, pLeft + 1, pTop, pLeft + scw, pTop + sch - 1);
					//Draw Right
					sch = h;
					scw = (h * rw / rh);
					if (scw > hw) {
						scw = hw;
						sch = hw * rh / rw;
					}
					pLeft = hw;
					pTop = (h - sch) / 2;
					canvas.drawRect(pLeft, pTop,
							pLeft + scw - 1, pTop + sch - 1, mBorderPaint);
					showPageText(canvas, mRight, pLeft, pTop, pLeft + scw - 1, pTop + sch - 1);
				}
			}
		}
		
		/**
		 * Centres the name in the rectangle; when the page has vertical pages, a second text-size
		 * line is reserved and "(n VPs)" is drawn one line lower. textT is passed to drawText as
		 * the baseline.
		 */
		private void showPageText(Canvas c, Page p, int l, int t, int r, int b) {
			float textH = mBorderPaint.getTextSize();
			if (p.getVerticalPages() != null) {
				textH += mBorderPaint.getTextSize();
			}
			float textW = mBorderPaint.measureText(p.getName());
			float textL = l + (r - l - textW) / 2;
			float textT = t + (b - t - textH) / 2;
			c.drawText(p.getName(), textL, textT, mBorderPaint);	
			if (p.getVerticalPages() != null) {
				textT += mBorderPaint.getTextSize();
				String vpInfo = "(" + p.getVerticalPages().length + " VPs)";
				textW = mBorderPaint.measureText(vpInfo);
				textL = l + (r - l - textW) / 2;
				c.drawText(vpInfo, textL, textT, mBorderPaint);					
			}
		}
	}

	public TestVHPagerLandscapeAdapter(Context context, int issueId,
			Page[] pages, boolean isLeft, boolean isRightToLeft) {
		super(context, issueId, pages, isLeft, isRightToLeft);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Position p covers slots 2p and 2p+1. Without a left page, the first position shows only
		// its right slot and the last only its left slot; with one, only the first (right-to-left)
		// or the last (left-to-right) position is single.
		int pagePosition = position * 2;
		TestVHPagerLandscapeView ret = new TestVHPagerLandscapeView(mContext);
		Page left = mPages[pagePosition];
		Page right = mPages[pagePosition + 1];
		if (!mHasLeftPage) {
			if (position == 0) {
				ret.setSinglePage(right);
			}else if (position == mPages.length / 2 - 1) {
				ret.setSinglePage(left);
			}else {
				ret.setSpread(left, right);
			}
		}else {
			if (mIsRightToLeft) {
				if (position == 0) {
					ret.setSinglePage(right);
				}else {
					ret.setSpread(left, right);
				}
				
			}else {
				if (position == mPages.length / 2 - 1) {
					ret.setSinglePage(left);
				}else {
					ret.setSpread(left, right);
				}
			}
		}
		return ret;
	}
	
	@Override
	public View getVerticalPageView(int mainPagePosition,
			int verticalPagePosition, View convertView, VHPager parent) {
		int pagePosition = mainPagePosition * 2;
		Page left = mPages[pagePosition];
		Page right = mPages[pagePosition + 1];
		Page leftVP = null;
		Page rightVP = null;
		TestVHPagerLandscapeView ret = new TestVHPagerLandscapeView(mContext);
		// Single-page cases index the vertical pages directly; spreads skip a side whose array is
		// null or empty, and the result is a spread only when both sides yield a page.
		if (!mHasLeftPage) {
			if (mainPagePosition == 0) {
				rightVP = right.getVerticalPages()[verticalPagePosition];
			}else if (mainPagePosition == mPages.length / 2 - 1) {
				leftVP = left.getVerticalPages()[verticalPagePosition];
			}else {
				Page[] leftVPS = left.getVerticalPages();
				Page[] rightVPS = right.getVerticalPages();
				if (leftVPS != null && leftVPS.length > 0) {
					leftVP = leftVPS[verticalPagePosition];
				}
				if (rightVPS != null && rightVPS.length > 0) {
					rightVP = rightVPS[verticalPagePosition];
				}
			}
		}else {
			if (mIsRightToLeft) {
				if (mainPagePosition == 0) {
					rightVP = right.getVerticalPages()[verticalPagePosition];
				}else {
					Page[] leftVPS = left.getVerticalPages();
					Page[] rightVPS = right.getVerticalPages();
					if (leftVPS != null && leftVPS.length > 0) {
						leftVP = leftVPS[verticalPagePosition];
					}
					if (rightVPS != null && rightVPS.length > 0) {
						rightVP = rightVPS[verticalPagePosition];
					}
				}
			}else {
				if (mainPagePosition == mPages.length / 2 - 1) {
					leftVP = left.getVerticalPages()[verticalPagePosition];
				}else {
					Page[] leftVPS = left.getVerticalPages();
					Page[] rightVPS = right.getVerticalPages();
					if (leftVPS != null && leftVPS.length > 0) {
						leftVP = leftVPS[verticalPagePosition];
					}
					if (rightVPS != null && rightVPS.length > 0) {
						rightVP = rightVPS[verticalPagePosition];
					}
				}
			}
		}
		// If neither side yields a page, the view is returned with nothing set and draws no
		// outline.
		if (leftVP != null && rightVP != null) {
			ret.setSpread(leftVP, rightVP);
		}else if (leftVP != null && rightVP == null) {
			ret.setSinglePage(leftVP);
		}else if (leftVP == null && rightVP != null) {
			ret.setSinglePage(rightVP);
		}
		return ret;
	}

	@Override
	public int getCount() {
		// Integer halving: with 7 slots there are 3 positions covering slots 0 to 5.
		return mPages.length / 2;
	}

	@Override
	public Object getItem(int position) {
		// Returns the left slot of the pair.
		return mPages[position * 2];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getVerticalPageCount(int mainPagePosition) {
		Page left;
		Page right;
		boolean singlePage = false;
		// Same as position*2; the right slot is read only when it lies inside the array.
		int pageIndex = mainPagePosition << 1;
		left = mPages[pageIndex];
		if (pageIndex < mPages.length - 1) {
			right = mPages[pageIndex + 1];
		}else
			right = null;
		if (!mHasLeftPage) {
			if (mainPagePosition == 0) {
				singlePage = true;
				// The first position shows only its right slot, so it is moved into left to reuse
				// the single-page branch.
				left = right;
				right = null;
			}else if (mainPagePosition == mPages.length / 2 - 1) {
				singlePage = true;
			}
		}else {
			if (mIsRightToLeft) {
				if (mainPagePosition == 0) {
					singlePage = true;
					left = right;
					right = null;
				}
			}else {
				if (mainPagePosition == mPages.length / 2 - 1) {
					singlePage = true;
				}
			}
		}
		int ret = 0;
		if (singlePage && left != null) {
			Page[] vpArray = left.getVerticalPages();
			ret = (vpArray == null || vpArray.length == 0 ? 0 : vpArray.length);
		}else if (left != null && right == null) {
			Page[] vpArray = left.getVerticalPages();
			ret = (vpArray == null || vpArray.length == 0 ? 0 : vpArray.length);
		}else if (left == null && right != null) {
			Page[] vpArray = right.getVerticalPages();
			ret = (vpArray == null || vpArray.length == 0 ? 0 : vpArray.length);
		}else {
			Page[] rightVpArray = right.getVerticalPages();
			Page[] vpArray = left.getVerticalPages();
			ret = (vpArray == null || vpArray.length == 0 ? 0 : vpArray.length);
			int rVpCount = (rightVpArray == null || rightVpArray.length == 0 ? 0 : rightVpArray.length);
			// In a spread, when one side has no vertical pages the other side's count is used (0
			// if both are empty); otherwise the smaller count, so an index is valid on both sides.
			// Example: 3 and 5 give 3.
			if (ret == 0 || rVpCount == 0) {
				if (rVpCount != 0)
					ret = rVpCount;
			}else
				ret = Math.min(ret, rVpCount);
		}
		
		return ret;
	}

	@Override
	public int getIssueIndex(int position) {
		// Right-to-left, position 0 maps to issue length-2 and each position steps back two, e.g.
		// length 10, position 1 gives 6. Left-to-right, issue i sits in slot i+1, so position p's
		// left slot 2p is issue 2p-1, except position 0 without a left page, which gives 0.
		if (mIsRightToLeft) {
			return (mPages.length - 2 - position * 2);
		}
		if (!mHasLeftPage && position == 0)
			return 0;
		return position * 2 - 1;
	}

	@Override
	public int getPosition(int issueIndex) {
		if (mIsRightToLeft) {
			// Inverts getIssueIndex. Left-to-right, issue 3 (slot 4) rounds 1.5 up to position 2;
			// right-to-left with length 10, issue 6 gives (10-2-6)/2 = 1.
			return ((mPages.length - 2 - issueIndex) / 2);
		}
		return Math.round(((float)issueIndex / 2));
	}
	
	/**
	 * Left-to-right, issue i goes to slot i+1, leaving slot 0 before the first issue;
	 * right-to-left, e.g. length 10, issue 0 goes to slot 8.
	 */
	private int pageIndexFromIssue(int issueIndex) {
		if (mIsRightToLeft)
			return mPages.length - 2 - issueIndex;
		else
			return issueIndex + 1;
	}

	@Override
	public int setPage(Page page) {
		// The slot comes from the page's own number, and whatever was there is replaced.
		int ret = pageIndexFromIssue(page.getNumber());
		mPages[ret] = page;
		return ret;
	}

	@Override
	public Page getPage(int issueIndex) {
		return mPages[pageIndexFromIssue(issueIndex)];
	}

	@Override
	public void clear(int startIssueIndex, int endIssueIndex) {
		// Right-to-left reverses slot order, so endIssueIndex yields the lower slot. Arrays.fill
		// treats pageEnd as exclusive, and nothing is cleared when either slot is outside the
		// array.
		int pageStart;
		if (mIsRightToLeft)
			pageStart = pageIndexFromIssue(endIssueIndex);
		else
			pageStart = pageIndexFromIssue(startIssueIndex);
		int pageEnd;
		if (mIsRightToLeft)
			pageEnd = pageIndexFromIssue(startIssueIndex);
		else
			pageEnd = pageIndexFromIssue(endIssueIndex);
		if (pageStart >= 0 && pageStart < mPages.length &&
				pageEnd >= 0 && pageEnd < mPages.length)
			Arrays.fill(mPages, pageStart, pageEnd, null);
		System.gc();
	}

}
