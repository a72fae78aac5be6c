/*
 * Lists the fully downloaded issues and removes the ones the user ticks. onCreate loads the list
 * on a worker thread, then a message to the Handler shows it and sizes mToRemove to match. The
 * delete button starts a second thread that removes each flagged issue and marks it not
 * downloaded, then a final message refreshes menus and closes the activity.
 */
package com.galtero;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.ui.adapter.FullIssueListAdapter;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.Arrays;

public class RemoveIssuesActivity extends ManagedActivity implements Handler.Callback {

    private ListView mRemovableIssuesListView;
    private TextView mLoadingText, mRemovingText;
    private Button mDeleteButton;

    private FullIssueDownloadProcessor mFID;

    private ArrayList<FullIssueDownloadProcessor.FullIssueInfo> mList;
    int mIds[];
    /**
     * Parallel to mList by index; set through setRemovableState.
     */
    private boolean mToRemove[];

    /**
     * Created in onCreate, so handleMessage runs on the UI thread.
     */
    private Handler mLocal;
    private static int MSG_FULLISSUELISTCREATEFINISHED = 231;
    private  static  int MSG_REMOVEFINISHED = 232;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.removeissues);

        GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);

        mFID = FullIssueDownloadProcessor.getInstance();
        mLocal = new Handler(this);

        mRemovableIssuesListView = (ListView) findViewById(R.id.removeIssuesListView);
        mLoadingText = (TextView) findViewById(R.id.removeIssuesLoadingText);
        mRemovingText = (TextView) findViewById(R.id.removeIssuesRemovingText);
        mDeleteButton = (Button) findViewById(R.id.removeIssuesButton);
        // Hidden until the list message arrives, so mList and mToRemove exist before any click.
        mDeleteButton.setVisibility(View.GONE);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                int j = mList.size();
                boolean hasRemovables = false;

                for (int i=0; i < j; i++) {
                    // Once any flag is true, hasRemovables stays true for the rest of the loop.
                    if (!(hasRemovables ||  mToRemove[i])) hasRemovables = false;
                    else hasRemovables = true;
                }

                if (hasRemovables) {

                    // Hiding the button and list during removal keeps them from being used again.
                    v.setVisibility(View.GONE);
                    mRemovableIssuesListView.setVisibility(View.GONE);
                    mRemovingText.setVisibility(View.VISIBLE);

                    new Thread(new Runnable() {

                        public void run() {

                            for (int i=0; i < j; i++) {
                                if (mToRemove[i]) {
                                    mFID.removeIssue(mList.get(i).id);
                                    GalteRoApplication.getInstance().getMainActivityIssueCache().setDownloaded(mList.get(i).id, false);
                                }
                            }
                            // Tells the UI thread that all flagged issues are gone.
                            mLocal.obtainMessage(MSG_REMOVEFINISHED).sendToTarget();
                        }
                    }).start();

                }
            }
        });

        new Thread(new Runnable () {

            public void run() {
                // mList is assigned on this thread and read on the UI thread only after the
                // message below.
                mList = mFID.getFullIssueIDs();
                mLocal.obtainMessage(MSG_FULLISSUELISTCREATEFINISHED).sendToTarget();
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
        super.onDestroy();
    }

    public boolean handleMessage(Message msg) {

        boolean rt = false;
        if (msg.what == MSG_FULLISSUELISTCREATEFINISHED) {

            mLoadingText.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.VISIBLE);

            mRemovableIssuesListView.setAdapter(new FullIssueListAdapter(this, R.layout.delissue, mList));

            // All false at first, so nothing is removed until the user ticks rows.
            mToRemove = new boolean[mList.size()];
            Arrays.fill(mToRemove, false);

            rt = true;
        } else if (MSG_REMOVEFINISHED == msg.what) {
            // Refreshed because issues' downloaded state has changed.
            GalteRoApplication.getInstance().invalidateOptionsMenuForAllActivities();
            finish();
        }

        // True only for the list message; the removal message finishes the activity and returns
        // false.
        return rt;
    }

    /**
     * idx must be below mList.size(), and this only works after the list message has created
     * mToRemove.
     */
    public void setRemovableState(int idx, boolean toRemove) {
        mToRemove[idx] = toRemove;
    }

}
