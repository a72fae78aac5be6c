/*
 * Runs one worker thread of a parallel downloader. Its loop takes a Group from the shared blocking
 * queue, asks it for its next URL and puts it back at the tail, so one group's URLs are spread
 * over all workers sharing the queue. A URL already claimed by another worker is awaited through a
 * latch in the parent's locking table. The file cache is then consulted; otherwise the URL is
 * fetched over HttpURLConnection with limited retries, an optional HEAD probe for resuming a
 * partial file, and gzip or deflate decoding. The body goes into a cache file or a byte array, and
 * the outcome is posted to the parent's handler.
 */
package com.galtero.origin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.db.LocalPreferences;
import com.jalrevo.theactuary.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * This class provides multithreaded downloading of the URLs.
 */
class ParallelDownload extends Thread {
    private static final String LOG_TAG = "ParallelDownload";

    /**
     * Size of the per-thread read buffer, 65536 bytes. Reads keep filling it from the current
     * position, and it is only written out when full or when the stream ends, so writes go in 64
     * KiB blocks except the last.
     */
    private static final int HTTPREADBUFFERSIZE = 64 * 1024;

    /**
     * Passes through the connection loop for one URL. The counter drops after each pass that is
     * not interrupted, and a failed pass is retried while it stays above zero, so at most three
     * failing passes run, apart from a rejected resume, which adds one back.
     */
    private static final int CONNECTION_ATTEMPTS = 3;
    /** Timeout limit for connection to be established in milliseconds. */
    private static final int HTTPCONNECTIONTIMEOUT = 40 * 1000;
    /** Timeout limit for network data reading in milliseconds. */
    private static final int HTTPREADTIMEOUT = 40 * 1000;

    /** Reference to the parent ParallelDownloader instance. */
    private ParallelDownloader mParent;
    /** Reference to the list of groups where all the data is stored. */
    private LinkedBlockingQueue<Group> mGroups;
    /** Reference to the handler of the parent instance. */
    private Handler mParentHandler;
    /** Currently working group. */
    private Group mCurGroup;
    /** Auxiliary array to store all data received via HTTP. */
    private byte[] mHttpReadBuffer;
    /**
     * Set by checkGroupAndCancel from another thread. run polls it after connecting, after the
     * free-space check and in both read loops, and clears it when a new group is taken and after
     * acting on it.
     */
    private boolean mCancelCurrentUrl = false;
    /** auxiliary array used to handle URLs for history browsing */
    private String[] urlToCompare = new String[2];
    /**
     * A flag to show that two URLs for history browsing can be compared
     */
    private boolean urlsComparable = false;

    /**
     * Creates a thread instance and initializes it with all the necessary
     * parameters.
     * 
     * @param parent parent instance containing all the data
     * @param groupList set of groups to download
     */
    public ParallelDownload(ParallelDownloader parent,
                            LinkedBlockingQueue<Group> groupList) {
        // Keeps the queue shared with the other workers and the parent's handler, which receives
        // the result and error messages. The read buffer is allocated once here and reused for all
        // downloads of this thread.
        mGroups = groupList;
        mParentHandler = parent.getLocalHandler();
        mParent = parent;
        mCurGroup = null;
        mHttpReadBuffer = new byte[HTTPREADBUFFERSIZE];
    }

    /**
     * Records a URL in the two-slot urlToCompare array: the first call fills slot 0 and the second
     * slot 1, and once slot 1 is set the next call starts over in slot 0 and clears slot 1. For
     * example calls with A, B, C leave [A, null], [A, B], then [C, null]. A file download whose
     * URL matches either slot while urlsComparable is set is saved with an .html tail.
     */
    void setAdditionalInformation(String url) {
        if (urlToCompare[1] != null) {
            urlToCompare[0] = url;
            urlToCompare[1] = null;
        } else {
            if (urlToCompare[0] == null) {
                urlToCompare[0] = url;
            } else {
                urlToCompare[1] = url;
            }
        }
    }

    /**
     * Enables the .html tail check. run clears the flag again as soon as a file download's URL
     * matches neither stored URL, so it must be set again for later comparisons.
     */
    void setUrlsComparable(boolean flag) {
        urlsComparable = flag;
    }

    /**
     * Cancels the URL this thread is working on only if its current group has the given id. A call
     * made while no group is active has no effect, because mCurGroup is null then and the flag is
     * cleared when the next group is taken.
     */
    public void checkGroupAndCancel(int groupId) {
        if (mCurGroup != null) {
            synchronized (mCurGroup) {
                if (mCurGroup.getId() == groupId) {
                    mCancelCurrentUrl = true;
                }
            }
        }
    }

    @Override
    public void run() {
        String url = null;
        CountDownLatch urLatch = null;
        FileCache.CachedFileInfo cacheInfo = null;
        boolean isAwait = false;
        StringBuilder debugLog = new StringBuilder();
        InputStream httpStream = null;
        // Application-wide file cache, used here for the lookup, resume information, free-space
        // checks and storing finished files.
        FileCache cache = GalteRoApplication.getInstance()
                                                 .getFileCacheInstance();
        boolean storeInSD = false;
        String local = null;
        LocalPreferences lp = LocalPreferences.getInstance();
        // The SD card setting is read once when the thread starts, so a later change only affects
        // threads started afterwards.
        storeInSD = lp.isSDCardUsed();
        byte memoryData[] = null;
        // Table shared by the parent's workers, mapping a URL to a latch held by the worker that
        // downloads it. It is only read or changed inside blocks synchronized on the table itself.
        HashMap<String, CountDownLatch> urlLockingTable = mParent.getUrlLockingTable();
        List<ParallelDownloader.Cookie> cookies = null; // response cookies
        boolean outputError = false;
        // -1 stands for an unknown body length; it turns off the free-space check and the
        // completeness check below.
        int contentLength = -1;

        // Reused for each image check. Only the bounds are decoded, so no bitmap is allocated.
        BitmapFactory.Options testImageOptions = new BitmapFactory.Options();

        // Ends when the thread is interrupted, when an interrupt hits take, put or the latch wait,
        // or on the cases that break out: a missing SD card, lack of storage and output errors.
        main_loop: while (isInterrupted() == false) {
            // take the next group
            try {
                mCurGroup = mGroups.take();
            } catch (InterruptedException e) {
                break main_loop;
            }
            // Clears a cancel request aimed at the previous URL so it cannot stop this one.
            mCancelCurrentUrl = false;
            url = mCurGroup.getNextUrl();
            String cookieStr = mCurGroup.getCookieString(); // request cookies

            // A group that returns no URL is not put back, so it drops out of the queue here.
            if (url == null) {
                // hidden group, nothing to download
                continue;
            }
            try {
                // Re-queuing before the download lets other workers take this group's next URL
                // meanwhile, so one group's URLs download in parallel.
                mGroups.put(mCurGroup);
            } catch (InterruptedException e) {
                break main_loop;
            }
            boolean storeFile = false;
            boolean readFailed = false;

            if (storeInSD && !isExternalStoragePresent()) { // the absence
                // of SD Card, sending message
                if (mParentHandler != null) {
                    // The parent gets MSG_ERROR_NOSDCARD when the SD card setting is on but
                    // external storage is not mounted.
                    Message msg = mParentHandler.obtainMessage(
                                                               ParallelDownloader.MSG_ERROR_NOSDCARD,
                                                               0, 0,
                                                               null);
                    msg.sendToTarget();
                }

                // finishAll(-1) is called and the thread ends; no latch has been claimed yet for
                // this URL, so none needs releasing.
                GalteRoApplication.getInstance().finishAll(-1);

                break;
            }

            // avoiding double downloading of URLs
            isAwait = false;
            // Lookup and insert happen under one lock, so exactly one worker becomes the owner
            // (isAwait false) of a URL at a time, and every later worker gets the same latch and
            // waits.
            synchronized (urlLockingTable) {
                urLatch = urlLockingTable.get(url);
                if (urLatch != null) {
                    isAwait = true;
                } else {
                    urLatch = new CountDownLatch(1);
                    urlLockingTable.put(url, urLatch);
                }
            }
            // do we need to await availability?
            if (isAwait == true) {
                try {
                    // Waits until the owner counts the latch down. A waiting file download then
                    // checks the cache, while a memory load, which skips the cache, fetches the
                    // URL itself.
                    urLatch.await();
                } catch (InterruptedException e) {
                    break;
                }
            }

            cacheInfo = null;
            // checking cacheability
            if (mCurGroup.isLoadToMemory() == false) {
                // Only file downloads consult the cache; groups loaded to memory always go to the
                // network.
                cacheInfo = cache.checkFile(url);
                // A cached entry is reused unless it is only temporary while this group wants a
                // cacheable, persistent copy.
                if ((null != cacheInfo)
                    && (false == cacheInfo.getPersistentCacheFlag()) &&
                    mCurGroup.isCacheable() &&
                    (mCurGroup.isTemporaryCached() == false)) {
                    // a temporarily cached file is requested for the
                    // persistent cache, so it is downloaded again
                    cache.drop(cacheInfo);
                    cacheInfo = null;
                }
            }

            if (cacheInfo == null) { // we need to download the data
                // performing HTTP connection
                String contentTypeStr = null;
                String contentEncodingStr = null;
                // Decremented once per finished pass at the bottom of the retry loop.
                int connectionAttempt = CONNECTION_ATTEMPTS;
                // Reset per URL, so a result message carries only this URL's response cookies.
                cookies = null;

                while (true) { // loop for network connection attempts
                    // Per-pass state is reset here, so outputError and readFailed afterwards
                    // describe only the last pass.
                    outputError = false;
                    readFailed = false;
                    boolean connectionEstablished = false;
                    contentLength = -1;
                    RandomAccessFile outputFile = null;
                    // Reset per pass, so the completeness check compares only bytes received in
                    // the latest pass.
                    int currentFilePos = 0;
                    // testing connectivity
                    if (!mParent.getConnectivityMonitor().isConnected()) {
                        WifiManager wifiManager = (WifiManager)mParent.getParentContext().getSystemService(Context.WIFI_SERVICE);

                        // without connectivity the attempt fails unless in znook compatibility mode
                        if(mParent.getParentContext().getResources().getInteger(R.integer.znook_compatibility) != 1){
                        	// Without connectivity the request is still tried, but the preset
                        	// failure flag makes the inner loop give up instead of retrying with
                        	// pluses after a malformed URL or an I/O error. A successful response
                        	// resets the flag. When the integer resource equals 1, the flag is not
                        	// preset.
                        	readFailed = true;
                        }
                    }
                    HttpURLConnection httpURLConn = null;
                    boolean spacesReplacement = false;
                    boolean resumedDownload = false;
                    // Runs at most two passes, the raw URL and the one with pluses; a response or
                    // a second failure ends it.
                    while (true) { // loop for connecting to the URL
                        String tmpStr;
                        if (spacesReplacement) {
                            tmpStr = url.replaceAll(" ", "+").trim();
                        } else {
                            tmpStr = url.trim();
                        }
                        URL theUrl;
                        try {
                            theUrl = new URL(tmpStr);
                        } catch (MalformedURLException e) {
                            // The first malformed URL retries with pluses unless the attempt is
                            // already marked failed; a second one fails the attempt.
                            if (spacesReplacement == false) {
                                spacesReplacement = true;
                                if (!readFailed) {
                                    continue;
                                }
                                break;
                            }
                            readFailed = true;
                            break;
                        }
                        // Reset per pass, so an earlier probe cannot leave the GET in resume mode.
                        resumedDownload = false;
                        // sending the HEAD request
                        // resuming is only attempted for downloads into the cache
                        if (mCurGroup.isLoadToMemory() == false &&
                            cache.isResumeDownloadInfoExists(url)) { 
                            // Resume probe, only for file downloads with saved partial-data info.
                            // The HEAD request carries the cache's validation headers, and a 304
                            // reply means the partial file may be continued. Any other reply
                            // discards the resume info, while an I/O error leaves resumedDownload
                            // false but keeps the info.
                            try {
                                httpURLConn = (HttpURLConnection) theUrl.openConnection();
                                httpURLConn.setAllowUserInteraction(false);
                                httpURLConn.setConnectTimeout(HTTPCONNECTIONTIMEOUT);
                                httpURLConn.setReadTimeout(HTTPREADTIMEOUT);
                                // HEAD returns no body, so input is disabled.
                                httpURLConn.setDoInput(false);
                                httpURLConn.setDoOutput(false);
                                httpURLConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                                if ((cookieStr != null) && (cookieStr.equals("") == false)) {
                                    httpURLConn.setRequestProperty("Cookie", cookieStr);
                                }
                                httpURLConn.setRequestMethod("HEAD");
                                cache.setExpirationHeadersOnRequest(url, httpURLConn);
                                // The authorization agent string replaces the User-Agent entirely.
                                // Otherwise, when the group asks for it, the extra string is
                                // appended to the default agent, but only if getRequestProperty
                                // returns one.
                                if(mCurGroup.isChangeOfUserAgentRequiredForAuthorization()){
                                    String userAgentString = mParent.getAmazonAuthorizationAgentString();
                                    httpURLConn.setRequestProperty("User-Agent", userAgentString);
                                } else if(mCurGroup.isUserAgentChangeRequired()){
                                    String userAgentString = httpURLConn.getRequestProperty("User-Agent");
                                    if(userAgentString!=null){
                                        userAgentString += " "+mParent.getUserAgentAdditionalString();
                                        httpURLConn.setRequestProperty("User-Agent", userAgentString);
                                    }
                                }
                                httpURLConn.connect();
                                int responseCode = httpURLConn.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                    resumedDownload = true;
                                } else {
                                    resumedDownload = false;
                                }
                                if(resumedDownload == false) {
                                    cache.removeResumeDownloadInfo(url);
                                }
                                httpURLConn.disconnect();
                            } catch (IOException e) {
                                // NOP
                            }
                        }

                        // sending the GET request
                        try {
                            // The GET uses the same timeouts, encoding and cookie headers as the
                            // probe, plus the resume headers when the probe answered 304.
                            httpURLConn = (HttpURLConnection) theUrl.openConnection();
                            httpURLConn.setAllowUserInteraction(false);
                            httpURLConn.setConnectTimeout(HTTPCONNECTIONTIMEOUT);
                            httpURLConn.setReadTimeout(HTTPREADTIMEOUT);
                            httpURLConn.setDoInput(true);
                            httpURLConn.setDoOutput(false);
                            httpURLConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                            httpURLConn.setRequestMethod("GET");
                            
                            if ((cookieStr != null) && (cookieStr.equals("") == false)) {
                                httpURLConn.setRequestProperty("Cookie", cookieStr);
                            }
                            
                            // If request is being sent for reloading a
                            // partial download, use specified headers
                            if(resumedDownload) {
                                // Adds the cache's headers for continuing the partial file.
                                cache.setResumeDownloadHeadersOnRequest(url, httpURLConn);
                            }
                            
                            // Same User-Agent rule as for the HEAD probe.
                            if(mCurGroup.isChangeOfUserAgentRequiredForAuthorization()){
                                String userAgentString = mParent.getAmazonAuthorizationAgentString();
                                httpURLConn.setRequestProperty("User-Agent", userAgentString);
                            } else if(mCurGroup.isUserAgentChangeRequired()){
                                String userAgentString = httpURLConn.getRequestProperty("User-Agent");
                                if(userAgentString!=null){
                                    userAgentString += " "+mParent.getUserAgentAdditionalString();
                                    httpURLConn.setRequestProperty("User-Agent", userAgentString);
                                }
                            }
                            
                            httpURLConn.connect();
                            int responseCode = httpURLConn.getResponseCode();
                            // Cookies are taken before the status check, so they are reported even
                            // for an error response.
                            cookies = extractCookies(httpURLConn);
                            // Any status of 400 or above fails the attempt; lower codes are read
                            // as the body.
                            if (responseCode >= 400) {
                                readFailed = true;
                            } else {
                                readFailed = false;
                            }
                            contentTypeStr = httpURLConn.getContentType();
                            contentEncodingStr = httpURLConn.getContentEncoding();
                            // if normal HTTP response code
                            if (!readFailed) {
                                boolean wasResumed = resumedDownload;
                                // proceedHTTPResponse tells whether the response continues the
                                // partial file. If a resumed request comes back as not resumable,
                                // the resume info is dropped and the pass ends failed.
                                // connectionAttempt++ offsets the decrement at the bottom, so the
                                // following full download does not use up an attempt.
                                resumedDownload = cache.proceedHTTPResponse(url, httpURLConn);
                                if (wasResumed && !resumedDownload) {
                                    readFailed = true; 
                                    storeFile = false;
                                    connectionEstablished = false;
                                    connectionAttempt++;
                                    cache.removeResumeDownloadInfo(url);
                                    break;
                                }
                                
                                connectionEstablished = true;
                                // The header length feeds the free-space check and the
                                // completeness check. With gzip or deflate it is set to -1 below,
                                // because the header counts compressed bytes.
                                contentLength = httpURLConn.getContentLength();
                                contentEncodingStr = httpURLConn.getContentEncoding();
                                if ((contentEncodingStr != null)
                                    && !contentEncodingStr.equals("")) {
                                    if (contentEncodingStr.equals("gzip")) {
                                        httpStream = new GZIPInputStream(httpURLConn.getInputStream());
                                        // decoded length is unknown
                                        contentLength = -1;
                                    } else if (contentEncodingStr.equals("deflate")) {
                                        httpStream = new InflaterInputStream(httpURLConn.getInputStream());
                                        // decoded length is unknown
                                        contentLength = -1;
                                    } else {
                                        httpStream = httpURLConn.getInputStream();
                                    }
                                } else {
                                    httpStream = httpURLConn.getInputStream();
                                }
                                connectionEstablished = true;
                                break; // no more attempts -- data loading
                                // will be performed outside
                            }
                        } catch (IOException e) {
                            // A first I/O error retries once with pluses; a second one fails the
                            // attempt.
                            if (spacesReplacement) {
                                readFailed = true;
                            } else {
                                spacesReplacement = true;
                            }
                        }
                        if (!readFailed) {
                            continue; // retrying with spaces replaced by pluses
                        }
                        break;
                    }
                    // On failure, any opened stream and connection are released.
                    // connectionEstablished is cleared so the release at the bottom of the loop is
                    // skipped.
                    if (readFailed) {
                        if (httpStream != null) {
                            try {
                                httpStream.close();
                                httpStream = null;
                            } catch (IOException e) {
                            }
                        }
                        if (null != httpURLConn) {
                            httpURLConn.disconnect();
                            httpURLConn = null;
                        }
                        connectionEstablished = false;
                    } // end of failed connection handling
                    // A cancel that arrived while connecting: the stream is closed and the owner
                    // releases its latch and table entry so waiters proceed. The loop then moves
                    // to the next group without a result message for this URL.
                    if (mCancelCurrentUrl) {
                        mCancelCurrentUrl = false;
                        if (null != httpStream) {
                            try {
                                httpStream.close();
                                httpStream = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (null != httpURLConn) {
                                httpURLConn.disconnect();
                            }
                        }
                        if(!isAwait){ // if this is the first thread that loads the url
                            urLatch.countDown();
                            synchronized(urlLockingTable){
                                urlLockingTable.remove(url); // removing semaphore
                            }
                        }
                        continue main_loop;
                    }
                    // With a known length the cache checks free space, passing whether the file is
                    // persistent. If space is short, the parent gets MSG_INSUFFICIENTSTORAGE, the
                    // latch is released and this thread stops for good.
                    if (contentLength > 0) {
                        if (!cache.isFreeSpaceOnStorage(
                                                        contentLength,
                                                        (mCurGroup.isTemporaryCached() == false))) { // there is not enough free space on the flash-card
                            try {
                                httpStream.close();
                                httpStream = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (null != httpURLConn) {
                                httpURLConn.disconnect();
                            }
                            Message msg = mParentHandler.obtainMessage(ParallelDownloader.MSG_INSUFFICIENTSTORAGE);
                            msg.sendToTarget();
                            if(!isAwait){ // if this is the first thread that loads the url
                                urLatch.countDown();
                                synchronized(urlLockingTable){
                                    urlLockingTable.remove(url); // removing semaphore
                                }
                            }
                            break main_loop;
                        }
                    }

                    // Checked again because checkGroupAndCancel can run on another thread at any
                    // moment; handling matches the check above.
                    if (mCancelCurrentUrl == true) {
                        mCancelCurrentUrl = false;

                        try {
                            httpStream.close();
                            httpStream = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (null != httpURLConn) {
                            httpURLConn.disconnect();
                        }
                        if(!isAwait){ // if this is the first thread that loads the url
                            urLatch.countDown();
                            synchronized(urlLockingTable){
                                urlLockingTable.remove(url); // removing semaphore
                            }
                        }
                        continue main_loop;
                    }

                    if (!readFailed) {
                        storeFile = true;
                    }
                    if (storeFile) {
                        outputError = false;
                        // saving data to file
                        if (mCurGroup.isLoadToMemory() == false) { // loading data into the file
                            // The .html tail is used only while comparison is enabled and the URL
                            // matches a stored one; any other URL switches comparison off.
                            String tail = null;
                            if (urlsComparable) {
                            }
                            if (urlsComparable && ((urlToCompare[0] != null && urlToCompare[0].equals(url)) || (urlToCompare[1] != null &&
                                  urlToCompare[1].equals(url)))) {
                                tail = new String(".html");
                            } else {
                                tail = null;
                                urlsComparable = false;
                            }
                            // The persistent flag is the inverse of the group's temporary flag,
                            // and getFileName gives the path written below.
                            cacheInfo = cache.new CachedFileInfo(
                                                                 mCurGroup.getIssueId(),
                                                                 (mCurGroup.isTemporaryCached() == false),
                                                                 url,
                                                                 tail,
                                                                 mCurGroup.getLocalPathFragment(),
                                                                 mCurGroup.isUUID());
                            cacheInfo.setContentType(contentTypeStr);
                            cacheInfo.setContentEncoding(contentEncodingStr);
                            local = cacheInfo.getFileName();
                            
                            // An existing file is kept only when resuming, so the seek continues
                            // after the saved partial length; otherwise it is deleted and written
                            // from the start.
                            File oFile = new File(local);                            
                            if(oFile.exists()) {
                                if(!resumedDownload) {
                                    oFile.delete();
                                }
                            }
                            try {
                                outputFile = new RandomAccessFile(oFile, "rw");
                                
                                if(resumedDownload) {
                                    try {
                                        long partialLength = cache.getPartialLength(url);
                                        outputFile.seek(partialLength);
                                    } catch (IOException e) {
                                        readFailed = true;
                                        outputError = true; // disk I/O error
                                    }
                                }
                            } catch (IOException e) {
                                readFailed = true;
                                outputError = true; // disk I/O error
                            }

                            // read holds the byte count of the last call and bufferPosition the
                            // filled part of the buffer.
                            int read = 0;
                            int bufferPosition = 0;

                            // Each read fills the rest of the buffer, and a full buffer is written
                            // in one call. For example a 100 KiB body is written as one 65536-byte
                            // block when the buffer fills and a 36864-byte block when the stream
                            // ends.
                            while ((outputError == false) && (readFailed == false) && 
                                    (isInterrupted() == false) && (mCancelCurrentUrl == false)) {
                                read = -1;
                                try {
                                    read = httpStream.read(mHttpReadBuffer,
                                                        bufferPosition,
                                                        HTTPREADBUFFERSIZE
                                                                - bufferPosition);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    readFailed = true;
                                    // read stays -1, so the buffered part is saved below
                                }

                                if (read < 0) { // the end of stream reached
                                    if (bufferPosition > 0) {
                                        try {
                                            outputFile.write(mHttpReadBuffer, 0, bufferPosition);
                                        } catch (IOException e) {
                                            readFailed = true;
                                            outputError = true;
                                        }
                                    }
                                    break;
                                }
                                // On interruption the buffered bytes are written before leaving,
                                // so they are not lost from the partial file.
                                if (isInterrupted()) {
                                    if (bufferPosition > 0) {
                                        try {
                                            outputFile.write(mHttpReadBuffer, 0, bufferPosition);
                                        } catch (IOException e) {
                                            readFailed = true;
                                            outputError = true;
                                        }
                                    }
                                    break;
                                } // end of
                                // interruption's
                                // handling
                                bufferPosition += read;
                                currentFilePos += read;

                                if (bufferPosition == HTTPREADBUFFERSIZE) {
                                    try {
                                        outputFile.write(mHttpReadBuffer);
                                        bufferPosition = 0; // flushing all the data from buffer to disk
                                    } catch (IOException e) {
                                        readFailed = true;
                                        outputError = true;
                                    }
                                }
                            }
                            if (mCancelCurrentUrl == true) {
                            }
                            // A close failure counts as an output error as well as a failed read.
                            if (outputFile != null) {
                                try {
                                    outputFile.close();
                                } catch (Exception e) {
                                    // exception at
                                    // closing stream
                                    // -- there's a
                                    // failure
                                    readFailed = true;
                                    outputError = true;
                                }
                            }

                            // checking for error in download
                            if (contentLength >= 0) {
                                // A byte count that differs from the header length fails the
                                // download; for example a header of 5000 with 4000 bytes received.
                                // The partial data is then kept for resuming.
                                if (contentLength != currentFilePos) {
                                    readFailed = true;
                                }
                            }
                            // A cancel during reading also marks the download failed.
                            if(mCancelCurrentUrl){
                                readFailed = true;
                            }

                            // check that an image file can be decoded
                            if(!readFailed) { 
                                // Images are checked by decoding only their bounds. A negative
                                // width or height or a missing MIME type means the file cannot be
                                // decoded, so the file, its cache entry and its resume info are
                                // removed and a later pass starts from zero.
                                if(cacheInfo.getMimetype() != null &&
                                        cacheInfo.getMimetype().startsWith("image")) {
                                    testImageOptions.inJustDecodeBounds = true;
                                    testImageOptions.outWidth = -1;
                                    testImageOptions.outHeight = -1;
                                    testImageOptions.outMimeType = null;
                                    
                                    // The out fields are reset first, so values from an earlier
                                    // check cannot make a broken file pass.
                                    BitmapFactory.decodeFile(local, testImageOptions);              
                                    if(testImageOptions.outHeight < 0 ||
                                            testImageOptions.outWidth < 0 || 
                                            testImageOptions.outMimeType == null) {
                                    	Log.e(LOG_TAG, "Corrupted image file: URL '" + url + "',\nLocal '" + local + "'");                                	
                                        readFailed = true;
                                        cache.removeResumeDownloadInfo(url);
                                        cache.drop(cacheInfo);
                                        oFile.delete();
                                    }
                                }            
                            }
                            
                            // On success the size is refreshed, persistent files get the group's
                            // issue id, and only cacheable groups register the file and drop the
                            // resume info.
                            if(!readFailed) { // file was downloaded successfully  
                                cacheInfo.updateFileSize();
                                if(!mCurGroup.isTemporaryCached()) {
                                    cacheInfo.setIssueId(mCurGroup.getIssueId());
                                }
                                
                                if(mCurGroup.isCacheable()) { // store in cache and remove partial data info
                                    cache.storeFileInCache(cacheInfo);
                                    cache.removeResumeDownloadInfo(url);
                                }                               
                                
                            } else { // only partial data are available
                                // A failure records the current partial length so a later request
                                // can resume.
                                cache.updatePartialLength(url, local);
                            }

                        } else { // Loading the group into memory
                            debugLog.append("Content will be placed into RAM\n");
                            ByteArrayOutputStream memoryOutStream;
                            if (contentLength <= 0) {
                                memoryOutStream = new ByteArrayOutputStream();
                            } else {
                                // if the length is known, no additional copy
                                // is needed
                                memoryOutStream = new ByteArrayOutputStream(
                                        contentLength);
                            }
                            int read = 0;
                            int bufferPosition = 0;

                            // Same buffered loop as the file path, but full blocks go to
                            // memoryOutStream; end of stream or an interrupt keeps the buffered
                            // tail.
                            while (isInterrupted() == false && readFailed == false && mCancelCurrentUrl == false) {
                                read = -1;
                                try {
                                    read = httpStream.read(mHttpReadBuffer,
                                                           bufferPosition,
                                                           HTTPREADBUFFERSIZE
                                                                   - bufferPosition);
                                } catch (IOException e) {
                                    readFailed = true;
                                    // read stays -1, so the buffered part is kept below
                                } catch (NullPointerException e) {
                                    // no stream available
                                }
                                if (read < 0 || isInterrupted()) { // end of stream reached or interrupted
                                    if (bufferPosition > 0) {
                                        // in fact, there are
                                        // some data to be
                                        // written
                                        memoryOutStream
                                                      .write(mHttpReadBuffer,
                                                             0,
                                                             bufferPosition);
                                    }
                                    break;
                                } // end of
                                // interruption's
                                // handling
                                bufferPosition += read;
                                currentFilePos += read;

                                if (bufferPosition == HTTPREADBUFFERSIZE) {
                                    try {
                                        memoryOutStream.write(mHttpReadBuffer);
                                        bufferPosition = 0; // flushing all the data from buffer to memory
                                    } catch (IOException e) {
                                        readFailed = true;
                                    }
                                }
                            }
                            if (mCancelCurrentUrl == true) {
                            }
                            // Data is handed on only when reading succeeded, so a failed load
                            // reports null.
                            if(readFailed == false) {
                                memoryData = memoryOutStream.toByteArray();
                            } else {
                                memoryData = null;
                            }
                            if(memoryOutStream != null) {
                                try {
                                    memoryOutStream.close();
                                } catch (IOException e) {
                                    // NOP
                                }
                            }
                        }
                    }
                    // releasing the connection

                    if (!isInterrupted()) {
                        // The connection is released only if it was opened and the thread was not
                        // interrupted; an interrupt skips both release and retry and leaves the
                        // loop.
                        if (connectionEstablished == true) {
                            try {
                                httpStream.close();
                                httpStream = null;
                            } catch (IOException e) {
                            }
                            if (null != httpURLConn) {
                                httpURLConn.disconnect();
                            }
                        }
                        // With three attempts, passes that keep failing stop after the third. A
                        // successful pass also decrements but then ends the loop.
                        connectionAttempt--;
                        if (readFailed && connectionAttempt > 0) {
                            continue; // next connection attempt
                        } // end of reading failure processing
                    } // end of
                    // interruption'
                    // handling
                    break;
                } // end of loop for network connection attempts
            } else { // cache has been used
                // Cache hit: the stored file name is reported without any network access.
                local = cacheInfo.getFileName();
            }
            // processing error
            if (outputError == true) {
                // An output error is reported as a storage shortage when the known length does not
                // fit, otherwise as an unknown I/O error. The latch is then released and the
                // thread stops.
                if (contentLength > 0) {
                    // need to check for free space
                    if (!cache.isFreeSpaceOnStorage(
                                                    contentLength,
                                                    (mCurGroup.isTemporaryCached() == false))) { // there is not enough free space on the SD card
                        Message msg = mParentHandler.obtainMessage(ParallelDownloader.MSG_INSUFFICIENTSTORAGE);
                        msg.sendToTarget();
                    } else {
                        Message msg = mParentHandler.obtainMessage(ParallelDownloader.MSG_UNKNOWNIOERROR);
                        msg.sendToTarget();
                    }
                } else {
                    Message msg = mParentHandler.obtainMessage(ParallelDownloader.MSG_UNKNOWNIOERROR);
                    msg.sendToTarget();
                }
                if(!isAwait){ // if this is the first thread that loads the url
                    urLatch.countDown();
                    synchronized(urlLockingTable){
                        urlLockingTable.remove(url); // removing semaphore
                    }
                }
                break;
            }

            // A cancelled URL sends no result message. File loads send the local path on success
            // and memory loads send the bytes. Both failure messages carry 1 as arg1, and every
            // message carries the response cookies.
            if (mParentHandler != null && mCancelCurrentUrl == false) {
                // notifying the parent about the result
                if (mCurGroup.isLoadToMemory() == false) {
                    ParallelDownloader.DownloadStreamInfo dsi = new ParallelDownloader.DownloadStreamInfo();
                    dsi.url = url;
                    dsi.groupId = mCurGroup.getId();
                    dsi.user = mCurGroup.getUserObject();
                    dsi.cookies=cookies;
                    if (readFailed == false) {
                        dsi.local = local;
                        Message msg = mParentHandler.obtainMessage(ParallelDownloader.MSG_DOWNLOADCOMPLETED, 0, 0, dsi);
                        msg.sendToTarget();
                    } else {
                        dsi.local = null;
                        Message msg = mParentHandler.obtainMessage(ParallelDownloader.MSG_ERROR_DOWNLOAD, 1, 0, dsi);
                        msg.sendToTarget();
                    }
                } else {
                    // informing about loading of the document directly into the
                    // memory
                    ParallelDownloader.DownloadMemoryInfo dmi = new ParallelDownloader.DownloadMemoryInfo();
                    dmi.url = url;
                    dmi.groupId = mCurGroup.getId();
                    dmi.user = mCurGroup.getUserObject();
                    dmi.cookies=cookies;
                    if (readFailed == false) { // no error reading the data
                        dmi.data = memoryData;
                        Message msg = mParentHandler.obtainMessage(
                                                                   ParallelDownloader.MSG_DOWNLOADTOMEMORYCOMPLETED,
                                                                   0, 0,
                                                                   dmi);
                        msg.sendToTarget();
                    } else { // error reading the data
                        dmi.data = null;
                        Message msg = mParentHandler.obtainMessage(
                                                                   ParallelDownloader.MSG_DOWNLOADTOMEMORYFAILED,
                                                                   1, 0,
                                                                   dmi);
                        msg.sendToTarget();
                    }
                }
            }

            debugLog.length();
            // Clearing mCurGroup makes later cancel calls ignore this finished group. The owner
            // then opens its latch and removes the table entry, so waiting workers continue and a
            // later request for the URL makes a new claim.
            mCurGroup = null;
            mCancelCurrentUrl = false;
            if(!isAwait){ // if this is the first thread that loads the url
                urLatch.countDown();
                synchronized(urlLockingTable){
                    urlLockingTable.remove(url); // removing semaphore
                }
            }
        } // end of the main working cycle

        debugLog.length();
        // The buffer is dropped once the thread leaves its loop.
        mHttpReadBuffer = null;
    }

    /**
     * Only MEDIA_MOUNTED counts as present; a card that is mounted read-only or not mounted gives
     * false.
     */
    private boolean isExternalStoragePresent(){ // returns true if SD Card is present
        String ext_sdcard_stateStr = null;

        ext_sdcard_stateStr = Environment.getExternalStorageState();

        if ( android.os.Environment.MEDIA_MOUNTED.equals(ext_sdcard_stateStr)) {// we can read and write the media
            return true;
        }
        return false;
    }

    /**
     * Builds Cookie objects from the Set-Cookie headers. Each header is split on ';', the first
     * part must be name=value, and later parts are scanned for expires and path. For example
     * 'sid=a=b; path=/x; secure' gives name sid, value a=b and path /x, and the valueless secure
     * is skipped. Returns null when there is no such header or no valid cookie.
     */
    private List<ParallelDownloader.Cookie> extractCookies(HttpURLConnection hhCurHttpURLConn) throws IOException {
        List<String>cookieList=hhCurHttpURLConn.getHeaderFields().get("Set-Cookie");
        List<ParallelDownloader.Cookie>cookies=null;
        if(cookieList!=null){
            Iterator<String> cookieIt=cookieList.iterator();
            ParallelDownloader.Cookie nextCookie=null;
            while(cookieIt.hasNext()){
                String next=cookieIt.next();
                String[] cookieSplitted=next.split(";");
                nextCookie=null;
                for(int i=0;i<cookieSplitted.length;i++){
                    String cookieElement=cookieSplitted[i];
                    // split at the first '=' only, keeping empty values
                    String[] cookieElementSplitted=cookieElement.split("=", 2);
                    if(i==0){
                        if(cookieElementSplitted.length<2){
                            // no name-value pair, the cookie is ignored
                            break;
                        }
                        nextCookie=new ParallelDownloader.Cookie();
                        nextCookie.mCookieName=cookieElementSplitted[0].trim(); 
                        nextCookie.mCookieValue=cookieElementSplitted[1].trim();
                    }else{
                        if(cookieElementSplitted.length<2){
                            // attribute without value, not interesting for us
                            continue;
                        }
                        // Attribute names are compared case-sensitively after trimming, so only
                        // lowercase expires and path are picked up.
                        if(cookieElementSplitted[0].trim().startsWith("expires")){
                            try{
                                // Parsed with the Date(String) constructor and stored as
                                // milliseconds since the epoch.
                                Date expDate=new Date(cookieElementSplitted[1].trim());
                                nextCookie.mExpirationTime=expDate.getTime();
                            }catch(IllegalArgumentException e){
                                // unparsable expiration date is ignored
                            }
                        }else{
                            if(cookieElementSplitted[0].trim().startsWith("path")){
                                nextCookie.mPath=cookieElementSplitted[1].trim();
                            }else{
                                //other information not interesting for us
                            }
                        }
                    }
                }
                // The list is created only when the first valid cookie appears, so it stays null
                // otherwise.
                if(nextCookie!=null){
                    if(cookies==null){
                        cookies = new ArrayList<ParallelDownloader.Cookie>();
                    }
                    cookies.add(nextCookie);
                }
            }
        }

        return cookies;
    }
}
