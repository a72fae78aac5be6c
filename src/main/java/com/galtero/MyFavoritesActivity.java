/*
 * Shows the current magazine's saved favorite pages with thumbnails, lets the user jump back to
 * one, and lets the user delete ticked ones. onCreate reads the favorites table into a list and a
 * map from thumbnail URL to list index, then asks the shared ParallelDownloader for all thumbnails
 * as one group. Each download callback for that group lowers favoritesThumbsCount, and at zero
 * setFavoritesView builds the adapter, so the list and edit menu do nothing until every thumbnail
 * has finished or failed. Tapping a row runs an authorization check for that issue, and on success
 * or free access returns the issue id and page number as the result.
 */
package com.galtero;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galtero.downloader.AuthorizationProcessor2;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.MyFavorite;
import com.galtero.ui.adapter.MyFavoriteAdapter;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyFavoritesActivity extends ManagedActivity implements IOnDownloadCompleteListener  {
    /**
     * Key of the int extra read in onCreate; returnToPageActivity writes the same literal
     * "issueId" into its result.
     */
    public static final String ISSUEID_KEY = "issueId";


    // ----------------------------- Internal class variables  -----------------------------------------
    private ListView lv;
    private TextView loadingText;
    private Button deleteBtn;

    /**
     * Rows in query order (issueid, then pagenum ascending); a list position equals the adapter
     * row position used by the click listener.
     */
    private ArrayList<MyFavorite> favorites;
    /**
     * If two favorites share a thumbnail URL, the later index overwrites the earlier one.
     */
    private HashMap<String, Integer> favoriteThumbToIndex;
    private MyFavoriteAdapter adapter;

    private ParallelDownloader pd;
    /**
     * -1 means no thumbnail group is active; onDestroy checks this before touching pd.
     */
    private int favGroup = -1;

    /**
     * Thumbnails still outstanding; both success and error callbacks lower it.
     */
    private int favoritesThumbsCount;

    // ----------------------------- Input intent variables --------------------------------------------
    private int issueId, magazineId;

    // ----------------------------- Support class variables  ------------------------------------------
    private AuthorizationProcessor2 mAuthProc;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_favorites);

        // Paired with the unregister call in onDestroy.
        GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);

        // initialization
        lv = (ListView) findViewById(R.id.my_favorite_list);
        loadingText = (TextView) findViewById(R.id.myFavoritesLoading);
        deleteBtn = (Button) findViewById(R.id.my_favorite_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteMyFavorite();
            }
        });

        Bundle extras = getIntent().getExtras();
        IssueListPartialDownloader.Magazine magazine = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();

        // The launching intent must carry extras, since getExtras() result is used without a
        // check.
        issueId = extras.getInt(ISSUEID_KEY);
        magazine.getIssueByID(issueId);
        // The magazine_id string resource must parse as an int, or parseInt throws here.
        magazineId = Integer.parseInt(getResources().getString(R.string.magazine_id));

        adapter = null;

        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();

        favorites = new ArrayList<MyFavorite>();
        favoriteThumbToIndex = new HashMap<String, Integer>();

        try {
            // Column indexes follow this array: 0 issueid, 1 pagenum, 2 pagename, 3 note, 4 url;
            // the constructor below takes them in order 0,1,2,4,3.
            Cursor cursor = db.query("favorites", new String[]{"issueid", "pagenum","pagename", "note", "url"}, "mid="+magazineId, null, null, null, "issueid,pagenum ASC");

            while (cursor.moveToNext()) {
                IssueListPartialDownloader.Magazine.Issue issue = magazine.getIssueByID(cursor.getInt(0));
                MyFavorite f = new MyFavorite(issue.getIssueId(), issue.getIssueName(), cursor.getInt(1), cursor.getString(2), cursor.getString(4), cursor.getString(3));
                favorites.add(f);
                favoriteThumbToIndex.put(f.getThumb(), favorites.size()-1);
            }
        } catch (Exception e) {
            // Any failure keeps the favorites read so far and continues with them.
            Log.e(getClass().getName(), "Can't load list of favorite. ERROR: "+e.getMessage());
        }


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                final MyFavorite f = favorites.get(pos);

                 // Kept in mAuthProc so onDestroy can shut it down; every callback clears it.
                 mAuthProc = new AuthorizationProcessor2(f.getIssueId(), new AuthorizationProcessor2.IOnAuthorizationProcessListener() {

                 public void onMagazineAuthorizationSuccess() {
                     mAuthProc = null;
                 }

                 public void onIssueFreeAccess() {
                     mAuthProc = null;
                     // Only free access and authorization success leave the screen; the other
                     // outcomes stay here.
                     returnToPageActivity(f);
                 }

                 public void onInvalidLoginData(List<String> missingFieldList) {
                     mAuthProc = null;
                 }

                 public void onAuthorizationSuccess(com.galtero.downloader.AuthorizationProcessor2.AuthorizationIDType authDataType, String authData) {
                     mAuthProc = null;
                     returnToPageActivity(f);
                 }

                 public void onAuthorizationNetworkError() {
                     mAuthProc = null;
                 }

             });
            }
        });

        favoritesThumbsCount = favorites.size();
        if (favoritesThumbsCount>0) {
            ArrayList<String> favoriteUrls = new ArrayList<String>();
            for (MyFavorite e : favorites) {
                favoriteUrls.add(e.getThumb());
            }

            pd = ParallelDownloader.getInstance(); // singleton

            pd.addListener(this);

            // The returned group id is matched against dsi.groupId in both download callbacks.
            favGroup = pd.downloadGroup(favoriteUrls, true, issueId);
        } else {
            // With no favorites nothing downloads, favGroup stays -1 and adapter stays null, so
            // the edit menu and delete button have no effect.
            loadingText.setText(R.string.empty);
        }
    }


    private void returnToPageActivity(MyFavorite fav) {
        Intent data = new Intent();

        data.putExtra("issueId", fav.getIssueId());
        data.putExtra("pageNum", fav.getPageNumber());

        // The caller gets RESULT_OK with issueId and pageNum only when a favorite was chosen.
        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    public void onDestroy() {

		if (mAuthProc != null) {
	        mAuthProc.shutdown();
	        mAuthProc =null;
		}

		// Skipped when setFavoritesView already ran, since it removed the listener and reset
		// favGroup.
		if (favGroup!=-1) {
            pd.removeListener(this);
            pd.removeGroup(favGroup);
            favGroup = -1;
        }
        GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
        super.onDestroy();
    }

    public void onNoSDCardListener() {

    }

    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // Failures count like successes, so the list still appears; a failed favorite just has no
        // thumbnail image set.
        if (favGroup==dsi.groupId) {
            favoritesThumbsCount--;
            if (favoritesThumbsCount==0) {
                setFavoritesView();
            }
        }
    }

    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        if (favGroup==dsi.groupId) {
            // dsi.url has to be a key of favoriteThumbToIndex, because a missing key would unbox
            // null.
            int favIndex = favoriteThumbToIndex.get(dsi.url);
            MyFavorite f = favorites.get(favIndex);

            // Thumbnail is loaded from the downloaded local file at 80 px wide.
            f.setThumbImage(scaleToWidth(dsi.local, 80));

            favoritesThumbsCount--;
            favoriteThumbToIndex.remove(dsi.local);
            if (favoritesThumbsCount==0) {
                setFavoritesView();
            }
        }
    }

    private void setFavoritesView() {

        // Detaching and resetting favGroup makes later events from the shared downloader be
        // ignored.
        pd.removeListener(this);
        favGroup=-1;
        loadingText.setVisibility(View.GONE);

        adapter = new MyFavoriteAdapter(MyFavoritesActivity.this, favorites);
        lv.setAdapter(adapter);
    }

    private static Bitmap scaleToWidth(String fileName, int width) {
        return BitmapHelper.loadFromFile(fileName,null,width,-1,false);
    }

    // for Options button on phone

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // Item id 0 is the one handled in onOptionsItemSelected.
        menu.add(0, 0, 0, getString(R.string.edit));

        return result;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                if (adapter != null) {
                    // Toggles the delete button and the adapter's edit mode together; before the
                    // adapter exists the menu does nothing.
                    deleteBtn.setVisibility(deleteBtn.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
                    adapter.setEditMode(!adapter.isEditMode());
                    adapter.notifyDataSetChanged();
                }
                break;
        }

        return true;
    }


    private void deleteMyFavorite() {
        if (favorites == null || adapter == null || favorites.size() <= 0) {
            return;
        }

        // Example: magazineId 5 with ticked favorites (2,1) then (3,7) in the list gives "mid=5
        // and ((issueid=3 and pagenum=7) or (issueid=2 and pagenum=1))", later items first because
        // of the backward loop.
        StringBuffer whereClause = new StringBuffer("mid");
        whereClause.append('=');
        whereClause.append(String.valueOf(magazineId));
        whereClause.append(" and (");

        boolean added = false;
        // Walking backward lets remove(i) run without shifting indices still to be visited.
        for(int i = favorites.size()-1; i >= 0; i--) {
            MyFavorite f = favorites.get(i);
            if (f.isCheck()) {
                if (added) {
                    whereClause.append(" or ");
                } else {
                    added = true;
                }
                whereClause.append("(issueid=").append(f.getIssueId()).append(" and pagenum=").append(f.getPageNumber()).append(')');
                favorites.remove(i);
            }
        }
        whereClause.append(')');

        // With nothing ticked the clause would end in "and ()", so the database is only touched
        // when at least one term was added.
        if (added) {
            SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
            db.delete("favorites", whereClause.toString(), null);
            // The removed rows left the list inside the loop, so the adapter just redraws the
            // shorter list.
            adapter.notifyDataSetChanged();
        }
    }

}
