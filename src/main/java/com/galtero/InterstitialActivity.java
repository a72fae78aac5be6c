/*
 * Shows one downloaded page image with tappable link hotspots before the caller continues, and
 * returns the page index to the caller once that image has been displayed. onCreate reads the
 * intent extras, sizes the media deck, registers with the shared ParallelDownloader and starts the
 * image download. The completion callback then decodes the file, installs the bitmap, builds one
 * LinkActivator per link and sets interstitialView. The close button and Back report RESULT_OK
 * only when that flag is set, and onDestroy cancels any pending download group and detaches the
 * listener.
 */
package com.galtero;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.mediadeck.MediaDeck;
import com.jalrevo.theactuary.R;

import java.util.List;

public class InterstitialActivity extends ManagedActivity implements IMediaDeckContainer, IOnDownloadCompleteListener {

         
    /**
     * These keys serve both the incoming intent and the result intent: the page index arrives
     * under the first key and is sent back under it on RESULT_OK.
     */
    public static final String EXTRAS_KEY_PAGEINDEX="InterstitialActivity_key_pageIndex";
    public static final String EXTRAS_KEY_PAGE     ="InterstitialActivity_key_Interstitial";
    public static final String EXTRAS_KEY_ISSUEID       ="InterstitialActivity_key_Issue_Id";
    public static final String EXTRAS_KEY_SETCOVERINTERSTITIALFLAG ="InterstitialActivity_key_setCoverInterstitialFlagOnExit";

    
    
    private final String LOG_TAG="InterstitialActivity";
    private PageViewLayout interstitialLayout;
    private Page           interstitial;
    private Button         continueButton;

    private int            orientation;
    private MediaDeck deck;


    private ParallelDownloader pd;
    /**
     * -1 means no download is pending. It holds the group id returned by pd.download, is reset on
     * completion or error, and onDestroy checks it before removing the group.
     */
    private int imageLoadGroup=-1;    

    /**
     * Becomes true only after the image and links are installed, and it decides whether closing
     * returns RESULT_OK.
     */
    private boolean interstitialView=false;
    private boolean setCoverInterstitialFlagOnExit;
    private int issueId;
    private int pageIndex;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial);

        // Canceled is the default, so finishing early reports canceled: on a missing page extra, a
        // download error, or closing before the image arrives.
        setResult(RESULT_CANCELED);        

        // init display helper
        DisplayHelper.getInstance().init(this);        
        DisplayMetrics dm =DisplayHelper.getInstance().getDisplayMetrics();  
        // For example, 1280x800 gives landscape, and a square 800x800 display gives portrait.
        orientation = (dm.widthPixels > dm.heightPixels) ?
            Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        // Must follow the orientation calculation, because initDeck sizes the deck from it.
        initDeck();
        
        GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);

        pd=GalteRoApplication.getParallelDownloaderInstance();
        // Registered before pd.download is called below, so the completion callback for that group
        // reaches this activity.
        pd.addListener(this);


        
        
        Bundle extras=getIntent().getExtras();

        // restore index if it exists
         pageIndex = extras.getInt(EXTRAS_KEY_PAGEINDEX);
         setCoverInterstitialFlagOnExit=  extras.containsKey(EXTRAS_KEY_SETCOVERINTERSTITIALFLAG) ? extras.getBoolean(EXTRAS_KEY_SETCOVERINTERSTITIALFLAG) : false;
         issueId =extras.containsKey(EXTRAS_KEY_ISSUEID) ? extras.getInt(EXTRAS_KEY_ISSUEID) : 0;                
        
        
        // Without the page extra the activity finishes at once, and imageLoadGroup stays -1, so
        // onDestroy skips removeGroup.
        if(extras.containsKey(EXTRAS_KEY_PAGE)){
            // interstitial page was passed in
            interstitial = extras.getParcelable(EXTRAS_KEY_PAGE);

            continueButton=(Button) findViewById(R.id.interstitialCloseButton);
            continueButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {  
                    // Same result logic as onBackPressed.
                    if (interstitialView){
                        //===activity has cached interstitial view======
                        Intent result=new Intent();
                        result.putExtra(EXTRAS_KEY_PAGEINDEX, pageIndex);
                        setResult(RESULT_OK, result);
                    }

                    finish();
                }   
            });
            
            interstitialLayout = (PageViewLayout) findViewById(R.id.interstitialLayout);
            // The returned group id is compared with dsi.groupId in both download callbacks.
            imageLoadGroup=pd.download(interstitial.getLargeUrl(), true, issueId);
        }else{
            // was called w/o proper params
            finish();
        }
     }

    
    @Override
    protected void onDestroy() {
        WebAction.resetOpenInBrowserDialog();
        
        GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
        // Cancels the download only if it is still pending, so nothing is removed after it
        // completed or failed.
        if (imageLoadGroup!=-1)
            pd.removeGroup(imageLoadGroup);
        imageLoadGroup=-1;
        pd.removeListener(this);
        
        // This runs whether or not the image was ever shown, as long as the caller passed the
        // flag.
        if (setCoverInterstitialFlagOnExit){
            //issue was downloaded in parallel with interstitial,
            //so this is a signal that it can be opened
            FullIssueDownloadProcessor.getInstance(). setCoverInterstitialShownFlag(issueId);
        }
        
        super.onDestroy();
    }
    
    
    @Override
    public void onBackPressed() {
        if (interstitialView){
            //===activity has cached interstitial view======
            Intent result=new Intent();
            result.putExtra(EXTRAS_KEY_PAGEINDEX, pageIndex);
            setResult(RESULT_OK, result);
        }
        super.onBackPressed();
    }
    
    @Override
    public MediaDeck getDeck() {
        return deck;
    }

    @Override
    public void showMediaDeck() {
        deck.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMediaDeck(float screenSize) {
        // screenSize is a fraction of the display. For example, in landscape with a 1280-pixel
        // width, 0.4 gives a right-aligned deck 512 pixels wide; in portrait it sets the height
        // instead and aligns the deck to the bottom.
        RelativeLayout.LayoutParams dlp;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlp = new RelativeLayout.LayoutParams((int) (DisplayHelper.getInstance()
                    .getDisplayWidth() * screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
            dlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            dlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    (int) (DisplayHelper.getInstance()
                            .getDisplayHeight() * screenSize));
            dlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(dlp);

        deck.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Starts the deck at half the screen. For example, a 1280-pixel portrait height gives a
     * 640-pixel deck at the bottom. The inner layout is passed as its brother view.
     */
    private void initDeck() {
        deck = (MediaDeck) findViewById(R.id.interstitialdeck);

        RelativeLayout.LayoutParams dlp;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dlp = new RelativeLayout.LayoutParams(
                    DisplayHelper.getInstance().getDisplayWidth() / 2,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            dlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            dlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DisplayHelper
                    .getInstance().getDisplayHeight() / 2);
            dlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(dlp);
        deck.setBrotherView(findViewById(R.id.interstitialInnerLayout));
    }    
    

    
    
    
    
    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        
        // The downloader is shared across the app, so callbacks for other groups are ignored.
        if (imageLoadGroup==dsi.groupId){
            imageLoadGroup=-1;
            // Only one download is awaited, so the listener is dropped as soon as it arrives.
            pd.removeListener(this);
            
            // Decode the downloaded interstitial image.
            Bitmap intImage = BitmapHelper.loadFromFile(dsi.local, null);
            
            interstitialLayout.getImageLayer().setSrc(intImage); 
            

            List<Link>  intLinks=interstitial.getLinksAsList();
            // With no links, only the image is shown.
            if (intLinks!=null && intLinks.size()>0){
                RectF linkRect;
                Link link;
                
                LinksLayerViewgroup linkView=interstitialLayout.getLinksLayer();
                
                // A NullPointerException from the size getters is logged, and the links are still
                // added.
                try{
                    linkView.setBounds(interstitial.getLargeViewWidth(), interstitial.getLargeViewHeight());
                }catch(NullPointerException e ){
                    Log.e(LOG_TAG, " interstitial can't be shown");
                }
                


                Action action;
                for(int i=0;i<intLinks.size();i++){
                    link=intLinks.get(i);
                    linkRect=new RectF(link.getX1(),link.getY1(),link.getX2(),link.getY2());
                    
                    // Float.MIN_VALUE is the smallest positive float, so this tests for an exact
                    // zero. A link such as (0,0,0,0) is stretched to (0,0,width,height) and covers
                    // the whole page.
                    if (Math.abs(linkRect.right)<Float.MIN_VALUE&&Math.abs(linkRect.bottom)<Float.MIN_VALUE){
                        linkRect.right =interstitial.getLargeViewWidth();
                        linkRect.bottom=interstitial.getLargeViewHeight();                        
                    }
                    
                    // type 4 is a link to another page
                    if (link.getType() == 4){                    
                        action=new GotoPageAction(this,link);
                        int pageNumber = ((PageLink)link).getPageNumber();
                        ((GotoPageAction)action).setPageNumber(pageNumber);
                        
                    }else{
                        action=link.getDefaultAction(this);
                    }
                    
                    LinkActivator linkActivator=new LinkActivator(action,link,linkRect);
                   
                    linkView.addLink(linkActivator);                   
                }
            }
            // Forces a redraw with the new bitmap and link layer.
            interstitialLayout.invalidate();
            
            // From here on, close and Back return RESULT_OK with the page index.
            interstitialView=true;
            
            // Reported only after the image has loaded successfully.
            StatsCollector.getInstance().reportInterstitial(interstitial);
        }
    }

    /**
     * The missing SD card notice is ignored, and the activity stays open without an image.
     */
    @Override
    public void onNoSDCardListener() {
        
    }

    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // The result stays RESULT_CANCELED, because interstitialView is still false.
        if (imageLoadGroup==dsi.groupId){
            imageLoadGroup=-1;
            finish();// if we can't load interstitial image - there's no reason left to show it
        }        
    }
}
