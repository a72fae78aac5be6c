/*
 * Turns option-menu selections into navigation: each known menu item id opens a screen, a system
 * share, email or browser intent, or a dialog, and any other id goes back to the activity's own
 * handler. Every branch takes the current issue id from the shared ToolBarState singleton, so that
 * state must hold "issueId" before a menu is shown. The two private helpers do the email and
 * website work and do nothing unless the id is positive.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import com.galtero.HelpActivity;
import com.galtero.MediaListActivity;
import com.galtero.GalteRoApplication;
import com.galtero.MyFavoritesActivity;
import com.galtero.PageActivity;
import com.galtero.SearchActivity;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.action.WishlistDialog;
import com.galtero.ui.toolbar.ToolBarState;
import com.jalrevo.theactuary.R;

public class OptionMenuAction {
    
    /**
     * Returns true when an item is handled here and false for mi_moreactions. For any unlisted id
     * it returns whatever the activity's onOptionsItemSelected returns.
     */
    public static boolean action(Activity parentActivity, MenuItem item)
    {
        ToolBarState state = ToolBarState.getInstance();
        Object oIssueId = state.get("issueId"); 
        state.get("pageNum"); 
        // A missing id becomes 0. The email and website helpers then do nothing, but the other
        // branches still pass 0 on to the screens they open.
        int issueId = (oIssueId == null) ? 0 : (Integer) oIssueId;
        
        boolean rt = true;
        switch (item.getItemId()) {
        case R.id.mi_my_favorites:
            Intent intent = new Intent(parentActivity, MyFavoritesActivity.class);
            intent.putExtra("issueId", issueId);
            parentActivity.startActivityForResult(intent, PageActivity.REQUESTISSUE_CODE);
            break;
        case R.id.mi_search:
            intent = new Intent(parentActivity, SearchActivity.class);
            intent.putExtra(SearchActivity.BUNDLE_KEY_ISSUEID, issueId);
            // Both search arrays are cast straight from the toolbar state, so they arrive as null
            // extras when the state holds none.
            intent.putExtra(SearchActivity.BUNDLE_KEY_SEARCH_NAMES, (String[])state.get(SearchActivity.BUNDLE_KEY_SEARCH_NAMES));
            intent.putExtra(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS, (String[])state.get(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS));
            parentActivity.startActivityForResult(intent, PageActivity.RESUESTSEARCH_CODE);
            break;
        case R.id.mi_share:
            // The share subject is the issue's publication name plus " Android App", and the body
            // is the app's market URL string resource.
            Issue issue = IssueDownload.loadIssueFromDB(issueId);
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, parentActivity.getString(R.string.APP_MARKET_URL));
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, issue.getPublicationName() + " Android App");
            parentActivity.startActivityForResult(share, 1);
            GalteRoApplication.getStatsCollectorInstance().reportShareEvent();
            break;
        case R.id.mi_publisher_website:
            openPublisherSite(parentActivity, issueId);
            break;
        case R.id.mi_contacts_us:
            openEmailClient(parentActivity, issueId);
            break;
        case R.id.mi_moreactions:
            // Returning false leaves the item unhandled, so normal menu processing carries on for
            // it.
            rt = false;
            break;
        case R.id.mi_audio:
            intent = new Intent(parentActivity, MediaListActivity.class);
            intent.putExtra("MediaListActivity_issueid_key", issueId);
            intent.putExtra("MediaListActivity_viewonlyaudio_key", true);
            parentActivity.startActivity(intent);
            break;
        case R.id.mi_video:
            intent = new Intent(parentActivity, MediaListActivity.class);
            intent.putExtra("MediaListActivity_issueid_key", issueId);
            intent.putExtra("MediaListActivity_viewonlyvideo_key", true);
            parentActivity.startActivity(intent);
            break;
        case R.id.mi_help:
            intent = new Intent(parentActivity, HelpActivity.class);
            intent.putExtra("issue_id", issueId);
            intent.putExtra("thermostats_report", true);
            parentActivity.startActivity(intent);
            break;
        case R.id.global_wishlist:
             final WishlistDialog dlg = new WishlistDialog(parentActivity, issueId, 10, null);
            dlg.show();
            break;

        // Any id not listed above is handed back to the activity, and its result becomes the
        // return value.
        default:
            rt = parentActivity.onOptionsItemSelected(item);
            break;
        }
        
        return rt;
    }
    
    private static void openEmailClient(Activity activity, int issueId){
        if (issueId > 0) {
            Issue issue = IssueDownload.loadIssueFromDB(issueId);
            String mailString = issue.getPublisherMail();

            String[] mails = mailString.split("\\,\\s");
            if (mails == null || mails.length == 1) {
                mails = new String[] { mailString };
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the targets to mail apps, and the chooser below
            // makes the user pick one.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, mails);
            i.putExtra(Intent.EXTRA_SUBJECT, "");
            i.putExtra(Intent.EXTRA_TEXT, "");
            activity.startActivityForResult(Intent.createChooser(i,
                    "Select email application."), 1);
        }
    }
    
    private static void openPublisherSite(Activity activity, int issueId){
        if (issueId > 0) {
            final IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
            String publisherSite = localIssue.getPublicationURL();
            if (!publisherSite.startsWith("http://") && !publisherSite.startsWith("https://")) {
                publisherSite = "http://" + publisherSite;
            }
            // The catch covers a failed launch, for example when no app can view the URL, and only
            // logs the page that could not be opened.
            try {
                final Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(publisherSite));
                website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivityForResult(website, 1);
            } catch (Exception e) {
                Log.e(activity.getClass().getName(), "Can't load page: \"" + publisherSite + "\"");
            }
        }
    }
}
