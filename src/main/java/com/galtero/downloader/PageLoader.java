package com.galtero.downloader;

import com.galtero.structure.Page;

import java.util.ArrayList;
import java.util.LinkedList;

public class PageLoader 
{
  /**
   * Page type as thumb data
   */
  public final static int LOAD_THUMBIMAGE = 0x00000001;
  
  /**
   * Page type as large image
   */
  public final static int LOAD_IMAGE = 0x00000002;
  
  /**
   * Page type as PDF
   */
  public final static int LOAD_PDF = 0x00000004;
  
  /**
   * Page type as HTML and other resources associated with the page
   */
  public final static int LOAD_CONTENT = 0x00000008;
  
  /**
   * Page type as audio (music)
   */
  public final static int LOAD_MEDIA = 0x00000010;
  
  /**
   * Load interstitials
   */
  public final static int LOAD_INTERSTITIALS = 0x00000020;
  
  /**
   * Permanently for all pages
   */
  public final static int LOAD_PERMANENTLY = 0x00008000;

  public static interface IOnPageLoadCompleteListener {
    public void onPageLoadComplete (int pageId, Page page);
  }
  
  public PageLoader (int magazineId, int issueId) {
    
  }
  
  /*
   * Start loading of pages 
   * 
   * @param pageNo -- sequental page id 
   * @param loadMask -- type of loading (thumbnail, full image, and so on)
   */
  public void start (int pageNo, int loadMask) {
    
  }

  /*
   * Stop loading: clears the page queue and the listeners
   * 
   * @param pageNo -- sequental page id
   */
  public void stop (int pageNo) {
    pageNumbersQueue.clear ();
    pageLoadListeners.clear ();
  }
  
  /*
   * Stop all the loading tasks 
   */
  public void stopAll () {
    
  }

  /*
   * Add listener to the all page loading operations
   */
  public void addPageLoadListener (IOnPageLoadCompleteListener l) {
    
  }
  
  public void removePageLoadListener (IOnPageLoadCompleteListener l) {
    
 }
  
  private LinkedList<Integer> pageNumbersQueue = new LinkedList<Integer> ();
  private ArrayList<IOnPageLoadCompleteListener> pageLoadListeners = new ArrayList<IOnPageLoadCompleteListener> ();
}
