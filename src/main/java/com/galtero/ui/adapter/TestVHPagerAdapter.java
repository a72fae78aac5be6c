/*
 * Test pager adapter that draws placeholder views instead of real page content. Each call builds a
 * fresh view that paints a black background, a green one-pixel border and the page name, centered,
 * plus the vertical page name for vertical pages. The rest maps between pager positions and issue
 * page indices, depending on right-to-left order and on whether an extra left page comes first.
 * setPage, getPage and clear use that mapping to read, store and null out entries of mPages.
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

public class TestVHPagerAdapter extends VHPagerAdapter
{
	private static class TestVHPagerView extends View
	{
		private Paint mTextPaint;

		private String mMainPageName;
		private float mMainTextWidth;

		private String mVerticalPageName;
		private float mVPTextWidth;

		private Paint mBrdPaint;

		public TestVHPagerView(Context context)
		{
			super(context);

			mTextPaint = new Paint();
			mTextPaint.setColor(0xffc0c0c0);
			mTextPaint.setTextSize(28);

			mBrdPaint = new Paint();
			mBrdPaint.setColor(0xff00ff00);
		}

		public void setMainPageName(String mainPageName, boolean hasVerticalPages)
		{
			if(mainPageName != null && !mainPageName.equals(""))
			{
				mMainPageName = mainPageName;
				if(hasVerticalPages)
				{
					mMainPageName += " (has VPs)";
				}
				mMainTextWidth = mTextPaint.measureText(mMainPageName);
			}
			else
			{
				mMainTextWidth = 0;
			}
		}

		public void setVerticalPageName(String vertPageName)
		{
			if(vertPageName != null && !vertPageName.equals(""))
			{
				mVerticalPageName = "(vert. page '" + vertPageName + "')";
				mVPTextWidth = mTextPaint.measureText(mVerticalPageName);
			}
			else
			{
				mVPTextWidth = 0;
			}
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// Nothing is drawn unless there is at least one name; otherwise the view stays as the
			// base class drew it.
			if( ( mMainPageName != null && !mMainPageName.equals("") )
				||
				( mVerticalPageName != null && !mVerticalPageName.equals("") ) )
			{
				canvas.drawColor(0xff000000);

				float w = getWidth();
				float h = getHeight();
				canvas.drawLine(0.0f, 0.0f, w - 1.0f, 0.0f, mBrdPaint);
				canvas.drawLine(w - 1.0f, 0.0f, w - 1.0f, h - 1.0f, mBrdPaint);
				canvas.drawLine(0.0f, h - 1.0f, w - 1.0f, h - 1.0f, mBrdPaint);
				canvas.drawLine(0.0f, 0.0f, 0.0f, h - 1.0f, mBrdPaint);

				// y first sums one text size per shown line, then becomes the top offset that
				// centers that block: with h = 100 and two 28-pixel lines, y = (100 - 56) / 2 =
				// 22.
				float y = 0.0f;
				if( (mMainPageName != null && !mMainPageName.equals("")) )
					y += mTextPaint.getTextSize();
				if( (mVerticalPageName != null && !mVerticalPageName.equals("")) )
					y += mTextPaint.getTextSize();
				y = (h - y) / 2.0f;

				if( (mMainPageName != null && !mMainPageName.equals("")) )
				{
					float x = (w - mMainTextWidth) / 2.0f;
					canvas.drawText(mMainPageName, x, y, mTextPaint);
					y += mTextPaint.getTextSize();
				}

				if( (mVerticalPageName != null && !mVerticalPageName.equals("")) )
				{
					float x = (w - mVPTextWidth) / 2.0f;
					canvas.drawText(mVerticalPageName, x, y, mTextPaint);
					y += mTextPaint.getTextSize();
				}
			}
		}
	}

	public TestVHPagerAdapter(Context context, int issueId, Page[] pages,
			boolean hasLeftPage, boolean isRightToLeft)
	{
		super(context, issueId, pages, hasLeftPage, isRightToLeft);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored; a new view is built on every call.
		TestVHPagerView ret = new TestVHPagerView(mContext);

		Page page = (Page)getItem(position);
		boolean hasVerticalPages =
			(page != null) &&
			(page.getVerticalPages() != null) &&
			(page.getVerticalPages().length > 0);

		if(page != null)
		{
			ret.setMainPageName(page.getName(), hasVerticalPages);
			// A main page shows only its own name line, with " (has VPs)" appended when it has
			// vertical pages.
			ret.setVerticalPageName(null);
		}

		return ret;
	}

	@Override
	public View getVerticalPageView(int mainPagePosition,
			int verticalPagePosition, View convertView, VHPager parent)
	{
		TestVHPagerView ret = new TestVHPagerView(mContext);

		Page page = (Page)getItem(mainPagePosition);
		if(page != null)
		{
			Page[] verticalPages = page.getVerticalPages();
			ret.setMainPageName(page.getName(), false);
			// verticalPagePosition indexes the page's vertical page array directly; the main name
			// is shown without the suffix.
			ret.setVerticalPageName(verticalPages[verticalPagePosition].getName());
		}

		return ret;
	}

	@Override
	public int getCount()
	{
		return mPages.length;
	}

	@Override
	public Object getItem(int position)
	{
		return mPages[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getVerticalPageCount(int mainPagePosition)
	{
		Page[] verticalPages = mPages[mainPagePosition].getVerticalPages();
		// A page whose vertical page array is null counts as having zero vertical pages.
		return (verticalPages != null) ? verticalPages.length : 0;
	}

	@Override
	public int getIssueIndex(int position)
	{
		// Inverse of getPosition: with 10 pages, right-to-left and a left page, position 0 gives 9
		// - 0 - 1 = 8; left-to-right with a left page, position 0 gives -1.
		if(mIsRightToLeft)
		{
			int lastPageIndex = mPages.length - 1;

			if(mHasLeftPage)
			{
				return lastPageIndex - position - 1;
			}
			else
			{
				return lastPageIndex - position;
			}
		}
		else
		{
			if(mHasLeftPage)
			{
				return position - 1;
			}
			else
			{
				return position;
			}
		}
	}

	@Override
	public int getPosition(int issueIndex)
	{
		// Right-to-left reverses the order from the last array index, and a left page shifts by
		// one; for example, left-to-right with a left page maps issue index 0 to position 1.
		if(mIsRightToLeft)
		{
			int lastPageIndex = mPages.length - 1;

			if(mHasLeftPage)
			{
				return lastPageIndex - issueIndex - 1;
			}
			else
			{
				return lastPageIndex - issueIndex;
			}
		}
		else
		{
			if(mHasLeftPage)
			{
				return issueIndex + 1;
			}
			else
			{
				return issueIndex;
			}
		}
	}

	@Override
	public int setPage(Page page)
	{
		// The page's own number is taken as its issue index to choose the array slot it replaces.
		int ret = getPosition(page.getNumber());
		mPages[ret] = page;
		return ret;
	}

	@Override
	public Page getPage(int issueIndex)
	{
		return mPages[getPosition(issueIndex)];
	}

	@Override
	public void clear(int startIssueIndex, int endIssueIndex)
	{
		// In right-to-left order the higher issue index maps to the lower position, so the ends
		// are swapped to keep pageStart as the lower array index.
		int pageStart;
		if(mIsRightToLeft)
		{
			pageStart = getPosition(endIssueIndex);
		}
		else
		{
			pageStart = getPosition(startIssueIndex);
		}

		int position;
		if(mIsRightToLeft)
		{
			position = getPosition(startIssueIndex);
		}
		else
		{
			position = getPosition(endIssueIndex);
		}

		// If either end falls outside the array, nothing is cleared.
		if(pageStart >= 0 &&
		   pageStart < mPages.length &&
		   position >= 0 &&
		   position < mPages.length)
		{
			// The fill stops before position: left-to-right without a left page, clear(2, 5) nulls
			// indices 2, 3 and 4.
			Arrays.fill(mPages, pageStart, position, null);
		}

		System.gc();
	}
}
