/*
 * Lists the audio and video items of one issue and hands a tapped item to an external player.
 * onCreate reads the issue id and filter flags from the launching intent, starts a
 * MediaLinksDownloader and registers this activity as its listener. The downloader later calls
 * either onMediaListReceived or onMediaListReceiveFail. A tap prefers a locally cached copy over
 * the web address, starts the player for a result and reports a play event. onActivityResult then
 * reports the matching pause, using the link kept in forReporting. Touch dispatch counts move
 * events so that a short tap reveals the page navigator.
 */
package com.galtero;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.FileCache;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.MediaData;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.MediaAdapter;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaListActivity  extends      ManagedActivity 
                                implements MediaLinksDownloader.IOnMediaDataLoadFinishListener{
    private static final boolean DEBUG = false;
    protected static final String TAG = "MediaListActivity";
    
    /**
     * onCreate loads only when the extras hold an issue id and at least one of the two flag keys;
     * otherwise it shows an error.
     */
    public static final String EXTRAS_ISSUEID     ="MediaListActivity_issueid_key";
    public static final String EXTRAS_ONLYVIDEO   ="MediaListActivity_viewonlyvideo_key";
    public static final String EXTRAS_ONLYAUDIO   ="MediaListActivity_viewonlyaudio_key";
    
    /**
     * These request codes let onActivityResult tell a returning video player from an audio player,
     * so it reports the matching pause.
     */
    public static final int    REQUESTCODE_PLAY_VIDEO =411;
    public static final int    REQUESTCODE_PLAY_AUDIO =412;
    
    private MediaLinksDownloader mediaLoader;
    private ListView mediaListView;
    private TextView errorView;
    private PageNavigator pageNavigator;
    
    private boolean selectOnlyVideo;
    private boolean selectOnlyAudio;
    private int issueId;
    
    /**
     * Link of the last item started. The click handler sets it and onActivityResult reads it. It
     * stays null until the first tap.
     */
    private Link forReporting;    
    /**
     * Number of ACTION_MOVE events since the last ACTION_DOWN.
     */
    private int motionCounter;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.media_list);
        
        mediaListView=(ListView) findViewById(R.id.media_list);
        errorView=(TextView) findViewById(R.id.mediaListErrorView);

        
        DisplayHelper dh=DisplayHelper.getInstance();
        // Orientation comes from the display size, not the configuration. For example, 800 high by
        // 480 wide counts as portrait, while a square display counts as landscape.
        int orientation= (dh.getDisplayHeight()>dh.getDisplayWidth())?
                            Configuration.ORIENTATION_PORTRAIT:
                            Configuration.ORIENTATION_LANDSCAPE;
        
        
        // onDestroy undoes this registration.
        GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);

        boolean isAnimated = true;
        
        // The navigator animates only when the autohide integer for the current orientation
        // exceeds 100. For example, a portrait value of 3000 enables animation and 0 disables it.
        if ((orientation == Configuration.ORIENTATION_PORTRAIT && 
                getResources().getInteger(R.integer.portrait_menu_autohide) > 100)
                || (orientation == Configuration.ORIENTATION_LANDSCAPE && 
                        getResources().getInteger(R.integer.landscape_menu_autohide) > 100)){
            isAnimated = true;
        }else{
            isAnimated = false;
        }
        
        pageNavigator =  (PageNavigator) findViewById(R.id.medialist_buttons);
        pageNavigator.setAnimated(orientation, isAnimated );

        Bundle extras=getIntent().getExtras();
        
        if (extras.containsKey(EXTRAS_ISSUEID) && (extras.containsKey(EXTRAS_ONLYAUDIO) ||  extras.containsKey(EXTRAS_ONLYVIDEO))){
            issueId = extras.getInt(EXTRAS_ISSUEID); 
            // A flag key that is absent reads as false. When both flags are false, every item
            // passes the filter in onMediaListReceived.
            selectOnlyVideo=extras.getBoolean(EXTRAS_ONLYVIDEO);
            selectOnlyAudio=extras.getBoolean(EXTRAS_ONLYAUDIO);
            
            
            // The downloader is bound to this issue, and its results arrive through the listener
            // methods below.
            mediaLoader=new MediaLinksDownloader(issueId);
            mediaLoader.addListener(this);
            
            
            // start getting media links
            mediaLoader.start();
            
        }else{
            showError("Internal application error");
        }
        
    }

    public int getIssueId() {
        return issueId;
    }

    @Override
    protected void onDestroy() {
        // mediaLoader is null when onCreate took the error path, so there is nothing to stop then.
        if (mediaLoader!=null){
            mediaLoader.removeListener(this);
            mediaLoader.shutdown();
            mediaLoader=null;
        }
        
        // Detaching the adapter drops the MediaAdapter and its click listener, both of which refer
        // to this activity.
        mediaListView.setAdapter(null);
        mediaListView=null;
        errorView=null;
        
        GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
        super.onDestroy();
    }

    public PageNavigator getPageNavigator() {
        return pageNavigator;
    }

    @Override
    public void finish() {
        super.finish ();
    }
    
    
    
    /**
     * Replaces the list with a message. It is used for missing intent keys, a failed download and
     * an empty result.
     */
    private void showError(String msg){
        mediaListView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(msg);        
    }

    /*
     * ========self listener methods======================
     * 
     */
    
    @Override
    public void onMediaListReceiveFail() {        
        if (DEBUG) Log.d(TAG,"media list receive fail");
        showError("Getting media list failed");      
    }

    @Override
    public void onMediaListReceived(List<MediaLinksDownloader.MediaDescription> media) {
        if (DEBUG) Log.d(TAG,"got media list from mediaLoader, size="+media.size());
        
        if (media.size()!=0){
            
            Iterator<MediaLinksDownloader.MediaDescription> it=media.iterator();
            MediaLinksDownloader.MediaDescription src;
            MediaData        dst;
            List<MediaData> mediaDates=new ArrayList<MediaData>();
            // copy all media compliant to filter
            
            while (it.hasNext()){
                src=it.next();
                // With only the video flag set, only video items pass, and with only the audio
                // flag set, only audio items pass. With neither set, every item passes. With both
                // set, an item passes if it is video or audio.
                if (  (selectOnlyVideo&& src.isVideo()) ||
                       (src.isAudio()&& selectOnlyAudio ) || 
                       (!selectOnlyVideo&&!selectOnlyAudio ) 
                     ){
                    // Video items take their MP4 address and other items their general address.
                    // The sequential page is carried along.
                    dst= new MediaData(src.getName(),src.getSequentialPage(),src.isVideo()?src.getMp4Url():src.getUrl(),src.isVideo());
                    mediaDates.add(dst);
                }
            }
            mediaListView.setAdapter(new MediaAdapter(this,mediaDates,new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Each row's view carries that row's MediaData as its tag.
                    MediaData mediaData=(MediaData)v.getTag();
                    String webUrl=mediaData.getUrl();
                    
                    final Intent viewIntent=new Intent(android.content.Intent.ACTION_VIEW);
                    
                    GalteRoApplication mainApp=GalteRoApplication.getInstance();
                    FileCache pCache=mainApp.getFileCacheInstance();
                    FileCache.CachedFileInfo cfi=pCache.checkFile(webUrl);

                    Uri targetUri;
                    if (cfi==null){
                        // was not cached, play from web url
                        targetUri=Uri.parse(webUrl);
                    }else{
                        // was cached, use local 
                        targetUri=Uri.parse("file://"+cfi.getFileName());
                    }
                    
                    // The wildcard MIME type lets any installed player for that kind of media take
                    // the intent.
                    viewIntent.setDataAndType(targetUri,mediaData.isMovie()?"video/*":"audio/*");
                    startActivityForResult(viewIntent, mediaData.isMovie()?REQUESTCODE_PLAY_VIDEO:REQUESTCODE_PLAY_AUDIO); 
                    
                    if (mediaData.isMovie()){
                        // Each tap builds a new link and replaces the previous one, so a later
                        // onActivityResult reports against the most recently started item.
                        forReporting=new VideoMP4Link(issueId, -1);
                    }else{
                        forReporting=new AudioLink(issueId, -1);
                    }

                    forReporting.setUrl(webUrl);
                    
                    if (mediaData.isMovie()){
                        StatsCollector.getInstance().reportVideoPlay(forReporting.getPageId(),forReporting.getId());
                    }else{
                        StatsCollector.getInstance().reportAudioPlay(forReporting.getPageId(),forReporting.getId());
                    }
                }
                
            }));
        }else{
            showError("There's no audio/video data for this issue");
        }
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // With no item played yet, there is nothing to report.
        if (forReporting==null) return;
        switch(requestCode){
            case REQUESTCODE_PLAY_VIDEO:
                StatsCollector.getInstance().reportVideoPaused(forReporting.getPageId(),forReporting.getId());
                break;
            // Any other request code is ignored.
            case REQUESTCODE_PLAY_AUDIO:
                StatsCollector.getInstance().reportAudioPaused(forReporting.getPageId(),forReporting.getId());
        }       
    }
    
    
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event reaches the views first, so scrolling and row clicks work as usual. The
        // counting below only observes.
        boolean ret = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            motionCounter = 0;
          
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            motionCounter++;
        }

        // A touch with fewer than five move events counts as a tap and shows the navigator. For
        // example, DOWN, three MOVEs and UP gives a count of 3 and shows it, while a drag with ten
        // MOVEs does not.
        if (ev.getAction() == MotionEvent.ACTION_UP && motionCounter < 5) {
            pageNavigator.setVisibility(View.VISIBLE);
        }
        return ret;
    }
    
}
