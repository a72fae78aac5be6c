/*
 * Supplies issue cover views to an adapter view, choosing which issues appear and in what order
 * from connectivity, reading direction and the orientation captured at construction. When
 * connected every issue in the list is shown; otherwise only issues whose ids appear in the
 * fullissues table, tracked by a flag array parallel to the issue list that getIssueLoadedFlags
 * rebuilds. getCount and getItem share that state: getItem maps a display position to a list
 * index, swapping pairs in right-to-left portrait and reversing the order in right-to-left
 * landscape. getView then binds the chosen issue, or a placeholder with id -1, to an IssueView.
 * Until setConnectivity is called the adapter behaves as offline, since mIsConnected starts false.
 */
package com.galtero.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.galtero.MagazineActivity;
import com.galtero.db.DBHelper;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.OrientationMonitor;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.DisplayHelper;
import com.galtero.structure.Issue;
import com.galtero.ui.IScrollListener;
import com.galtero.ui.IScrollStartFinishTracker;
import com.galtero.ui.IssueView;
import com.jalrevo.theactuary.R;

import java.util.Arrays;
import java.util.List;

public class IssueAdapter extends BaseAdapter {

    private static final String LOG_TAG = "IssueAdapter";
    private static final String METHODNAME = "getView(";
    private static final boolean DEBUG = false;
    private Context context;
    private List<Issue> issues;
    /**
     * Read once in the constructor and never updated here, so getCount and getItem keep the layout
     * chosen at construction.
     */
    private int orientation;
    FullIssueDownloadProcessor doewnloadProcessor = FullIssueDownloadProcessor.getInstance();
    /**
     * Reference cover width for an 800-pixel-high landscape screen; it is multiplied by
     * displayCoeff before being compared with a real cover width.
     */
    private static final int LANDSCAPE_COVER_WIDTH = 530;
    private static final int PORTRAIT_COVER_HEIGHT_DECREASE = 130;
    private boolean isLandscapeLayoutSet;
    /**
     * Ratio of screen height to 800 in landscape or to 1280 in portrait, set in the constructor.
     */
    private float displayCoeff;
    private CoverGalleryLayoutParams landscapeParams;
    private AbsListView.LayoutParams portraitParams;
    /**
     * Parallel to issues: true where the issue's id was found in the fullissues table.
     */
    private boolean[] issueLoadedFlags = null;
    /**
     * Number of fullissues rows that matched an issue; used as the item count when offline.
     */
    private int loadedIssueCount;
    private boolean rightToLeftFlag;
    private boolean mIsConnected;
    private SparseArray<AdapterViewChildData> issueViewData;

    private DisplayHelper displayHelper = DisplayHelper.getInstance();
    /**
     * Placeholder with id -1 that fills the padding slot of an odd right-to-left portrait row.
     */
    private Issue emptyIssue;
    private StringBuilder dbgout = new StringBuilder();
    
    @Override
    public int getCount() {
        int count;
        if (mIsConnected) {
            count = issues.size();
        }
        else {
            count = loadedIssueCount;
        }

        // Example: three issues give a count of four, and getItem maps the extra slot to
        // emptyIssue.
        if (rightToLeftFlag && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            //add one to count (to have at least one hidden by text view element at right side
            //add only in case if count is odd to have complete rows
            if ((count & 0x1) == 1) {
                count++;
            }
        }
        return count;
    }

    //Translation from position of item on the display to position of item in the array of all issues.
    private int translatePositionLeft(int position) {
        // Counts only flagged entries and returns the list index of flagged entry number position.
        // Example: flags {false, true, false, true} with position 1 give 3. When too few entries
        // are flagged the loop runs out and issues.size() is returned.
        int j = issues.size();
        int count = 0;
        int i;
        for (i = 0; i<j; ++i) {
            if (issueLoadedFlags[i]) {
                if (count == position) {
                    break;
                }
                count++;
            }
        }
        return i;
    }

    //Translation from position of item on the display to position of item in the array of all issues,
    //counting from the end of the array.
    private int translatePositionRight(int position) {
        // Same walk from the end: flags {true, false, true} give 2 for position 0 and 0 for
        // position 1; when too few are flagged the result is -1.
        int j = issues.size();
        int count = 0;
        int i;
        for (i = j-1; i>=0; --i) {
            if (issueLoadedFlags[i]) {
                if (count == position) {
                    break;
                }
                count++;
            }
        }
        return i;
    }


    /*Location 0..getCount()
     * Left-to-right, vertical */
    @Override
    public Object getItem(int position) {
        //TODO: not completed! Need to add check if position is in range [0, getCount)
        Issue ret = null;
        int ndx;
        int count = getCount();
        if (!rightToLeftFlag) {
            if (mIsConnected) {
                 ret = issues.get(position);
            }
            else {
                int ndx2 = translatePositionLeft(position);
                ret = issues.get(ndx2);
            }
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Right-to-left portrait shows two issues per row with the pair swapped. Example with
            // three issues and count four: position 0 shows index 1, position 1 shows index 0,
            // position 2 is the last real slot and gets emptyIssue, position 3 shows index 2.
            ndx = -1;
            //right then left
            if ((position & 0x1) == (1)) { //odd = right
                ndx = position-1;
            }
            else { //even = left
                //right-most in row
                int j = mIsConnected ? issues.size() : loadedIssueCount;
                if (position != (--j)) {
                    ndx = position +1;
                }
                else {
                    //empty element. Do not return issue
                    ret = emptyIssue;
                }
            }
            // Offline, ndx counts loaded issues only, so it is translated into a full list index.
            if (ndx >= 0) {
                if (!mIsConnected) {
                    ret = issues.get(translatePositionLeft(ndx));
                }
                else {
                    ret = issues.get(ndx);
                }
            }
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mIsConnected) {
                // Connected landscape reverses the list: with five issues, position 0 shows index
                // 4.
                ret = issues.get(count-1-position);
            }
            else {
                int ndx2 = translatePositionRight(position);
                ret = issues.get(ndx2);
            }
        }
        // Stays null in right-to-left mode when the orientation is neither portrait nor landscape.
        return ret;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The item's hash code serves as the id, so ids follow Issue.hashCode.
        Object item = getItem(position);
        return item.hashCode();
    }

    /**
     * Landscape orientation only.!
     * @param parent
     * @param origW
     * @param origH
     * @return set of params and padding in the <b>ElementSize</b> object
     */
    private ElementSize calculateLandscapeLayoutParams(ViewGroup parent, int origW, int origH) {

        ElementSize ret = new ElementSize();
        int smallMargin2 = displayHelper.getSmallMargin()*2;

        // Only the first call may fall back to the screen size, covering a parent not yet laid out
        // that reports height 0; later calls take the parent's height as is.
        if (!isLandscapeLayoutSet) {
            isLandscapeLayoutSet = true;
            if (parent.getHeight() > 0) {
                ret.elementHeight = parent.getHeight();
            }
            else {
                int screenH = displayHelper.getVisibleFrame().height();
                int screenW = displayHelper.getVisibleFrame().width();

                int nessesarySum =  displayHelper.getPageNavigatorHeight();

                // smallMargin2 is already twice the small margin, so four small margins come off
                // the width; the height is the smaller side minus two navigator heights.
                screenW = screenW - 2*smallMargin2;
                ret.elementHeight = Math.min(screenH, screenW) - nessesarySum*2;

            }
        }
        else {
            ret.elementHeight = parent.getHeight();
        }
        // Keeps the cover's aspect ratio in integer arithmetic: height 600 with a 768x1024
        // original gives width 450.
        ret.elementWidth = ret.elementHeight*origW/origH;
        boolean needUpdate = false;
        //assumption: elementWidth = width of all next elements
        if (landscapeParams == null && ret.elementWidth > 0) {
            //create the first
            landscapeParams = new CoverGalleryLayoutParams(ret.elementWidth, ViewGroup.LayoutParams.FILL_PARENT);
            needUpdate = true;
        }
        //pad narrow covers up to the scaled landscape cover width
        if (displayCoeff*LANDSCAPE_COVER_WIDTH > ret.elementWidth) {
            int elementPadding = (int)((displayCoeff*LANDSCAPE_COVER_WIDTH - ret.elementWidth)/2);
            ret.elementPadding = elementPadding;
            if (needUpdate) {
                landscapeParams.width = landscapeParams.width + 2*elementPadding;
                landscapeParams.defaultPadding = elementPadding;
            }
        }


        return ret;
    }

    private void addScrollListener(ViewGroup parent, IScrollListener child) {
        // The child learns its scrolling parent and is registered as the parent's scroll listener;
        // other parent types get neither.
        if (parent != null && parent instanceof IScrollStartFinishTracker) {
            child.setScrollableParent((IScrollStartFinishTracker)parent);
            ((IScrollStartFinishTracker)parent).addScrollListener(child);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {

        Issue issue = (Issue) this.getItem(position);

        // Dropping a LinearLayout here keeps the cast to IssueView below from being applied to it.
        if (convertView instanceof LinearLayout) {
            //forgotten scrolled view, do not reuse it
            convertView = null;
        }

        IssueView issueImage;
        if (convertView == null) {
             issueImage = new IssueView(context);
        }
        else {
            issueImage = (IssueView) convertView;
        }
        issueImage.setTag(issue);

        // Registration happens on every call, for new and reused views alike.
        addScrollListener(parent, issueImage);

        // True for a real issue and false for emptyIssue, whose id is -1.
        boolean emptyFlag = issue.getId() >= 0;
        {
            IssueView issueView = (IssueView) issueImage;
            issueView.setVisibility(View.VISIBLE);

            issueImage.setIssueId(issue.getId());

            issueView.setTextView(-13);

            // Download progress is shown only when connected and the queued info for this id
            // reports itself initialized.
            if (mIsConnected) {
                QueuedIssueInfo doInfo = new QueuedIssueInfo(issue.getId());
                if (doInfo.isInitialized()) {
                    issueView.setIndicatorView(doInfo.getDownloadStartingPage(),
                                    doInfo.getIssueTotalPages());
                }
            }

        }
        if (!emptyFlag) {
            //placeholder element is not interactive
            issueImage.setEnabled(false);
            issueImage.setClickable(false);
            issueImage.setFocusable(false);
        }
        else {
            // Set again because a recycled view may have been a placeholder.
            issueImage.setEnabled(true);
        }

        return issueImage;
    }

    public void setConnectivity(boolean isConnected) {
        // A compatibility resource value of 1 forces connected mode whatever the argument says.
        int feature = context.getResources().getInteger(R.integer.znook_compatibility);
        if(feature == 1)
            this.mIsConnected = true;
        else
            this.mIsConnected = isConnected;
        // Only offline mode reads the flags, so they are refreshed when switching to it, picking
        // up issues downloaded since the last refresh.
        if (!mIsConnected)
            getIssueLoadedFlags();
    }

    private void getIssueLoadedFlags() {

        // Allocated with the list size on the first call; later calls reuse and clear the same
        // array.
        if (issueLoadedFlags == null) {
            issueLoadedFlags = new boolean[issues.size()];
        }
        Arrays.fill(issueLoadedFlags, false);
        loadedIssueCount = 0;

        DBHelper dbHelper = DBHelper.getDBInstance();

        SQLiteDatabase db = dbHelper.getFullIssueDB();
        String[] columns = { "issue_id" };

        // Each issue_id row is matched against the list and the first issue with that id is
        // flagged. A repeated id in the table increments loadedIssueCount again while the flag
        // stays set; ids absent from the list are ignored.
        Cursor cursor = db.query("fullissues", columns, null, null, null, null, null);
        int issueCount = issues.size();
        int issue_id;
        cursor.moveToFirst();
        // Checked after moveToFirst so an empty table leaves every flag false and the count at
        // zero.
        if (cursor.getCount() > 0) {
            do{
                issue_id = cursor.getInt(0);
                for (int i=0; i<issueCount; i++) {
                    if (issues.get(i).getId() == issue_id) {
                        issueLoadedFlags[i] = true;
                        loadedIssueCount++;
                        break;
                    }
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
    }

    public IssueAdapter(Activity context, List<Issue> issues, boolean rightToLeftFlag) {
        displayHelper.init(context);

        this.rightToLeftFlag = rightToLeftFlag;
        this.orientation = OrientationMonitor.getInstance().getCurrentOrientation();

        this.context = context;
        this.issues = issues;
        this.isLandscapeLayoutSet = false;

        issueViewData = new SparseArray <AdapterViewChildData>();
        emptyIssue = new Issue(-1, -1, "");

        // Flags are loaded here because the adapter starts offline, so getCount already depends on
        // them before setConnectivity.
        getIssueLoadedFlags();

        // The context must be a MagazineActivity, whose window manager supplies the screen size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        //noinspection ConstantConditions
        ((MagazineActivity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a 1280x800 landscape screen and an 800x1280 portrait screen both give 1.0.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            displayCoeff = displayMetrics.heightPixels/800.0f;
        }
        else {
            displayCoeff = displayMetrics.heightPixels/1280.0f;
        }
    }




    /**
     * Width, height and left/right padding of one child view, printed by toString as {WxH, l/r
     * padding P}.
     */
    private class AdapterViewChildData {
        public int width = 0;
        public int height = 0;
        public int padding = 0;

        @Override
        public String toString() {
            return "{" + width + "x" + height + ", l/r padding " + padding + "}";
        }
    }

    /**
     * Gallery layout params that also carry the side padding added to the width in
     * calculateLandscapeLayoutParams.
     */
    private class CoverGalleryLayoutParams extends Gallery.LayoutParams {
        public int defaultPadding = 0;
        public CoverGalleryLayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * Result of calculateLandscapeLayoutParams; -1 marks a value left unset, such as the padding
     * when the cover is already wide enough.
     */
    private class ElementSize {
        public int elementWidth = -1;
        public int elementHeight = -1;
        public int elementPadding = -1;
    }

}
