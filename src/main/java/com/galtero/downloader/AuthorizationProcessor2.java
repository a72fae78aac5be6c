/*
 * Checks whether the user may read one issue or the whole publication by downloading the server's
 * login responses, parsing their XML and reporting the outcome to a listener on the main thread.
 * The issue constructor downloads the issue-level response, and also the publication-level one in
 * the same download group when a stored issue authorization string exists; the publication
 * constructor downloads only the publication-level response. ParallelDownloader callbacks, matched
 * through mAuthDLGroup, gather the response bodies into a DownloadUserObject. When every awaited
 * response has arrived, an AuthDataThread parses them with AuthorizationResponseHandler into
 * per-issue readers, coupons, settings and missing field names. It stores the results through
 * AuthorizationDB2 and the application, then posts the result, and shutdown stops both stages.
 */
package com.galtero.downloader;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Each constructor starts its download at once and no method starts another, so an instance serves
 * a single check; shutdown ends it early.
 */
public class AuthorizationProcessor2 implements IOnDownloadToMemoryCompleteListener {

    /**
     * Group id of the pending download, or -1 when none is pending; download callbacks carrying
     * any other groupId are ignored, which is how shutdown and completion keep later callbacks
     * from being handled.
     */
    private int                                 mAuthDLGroup;
    private ParallelDownloader                  mPD;
    /**
     * Request URL builder: init seeds it with the authorization base URL, and the issue
     * constructor clears and rebuilds it for the publication request.
     */
    private StringBuilder                       mAuthBaseURL;
    /**
     * Kept so shutdown can interrupt the worker while it runs.
     */
    private Thread                              mAuthDataThread;

    /**
     * Kind of credential that granted access; toString gives the query-parameter prefix that is
     * joined to the credential value for the application cookie string, e.g. AUTH_READERID with
     * reader id abc gives reader_id=abc.
     */
    public enum AuthorizationIDType {

        AUTH_READERID, AUTH_COUPONID;

        @Override
        public String toString() {
            return equals(AUTH_COUPONID) ? "coupon=" : (equals(AUTH_READERID) ? "reader_id=" : super.toString());
        }

    }

    /**
     * Outcomes are posted by AuthDataThread on the main thread; onAuthorizationNetworkError can
     * also be called directly from the download callbacks.
     */
    public interface IOnAuthorizationProcessListener {

        /**
         * Called for a publication check that passes, either because the response was empty or
         * because it held readers or coupons.
         */
        void onMagazineAuthorizationSuccess();

        /**
         * Called for an issue check when the issue id has a reader or coupon entry; the
         * publication response is preferred over the issue response when both have one.
         */
        void onAuthorizationSuccess(AuthorizationIDType authIDType, String authString);

        /**
         * Called when a needed response failed to download, was empty, or did not parse into a
         * result.
         */
        void onAuthorizationNetworkError();

        /**
         * Called for an issue check whose response has no readers, coupons, settings or missing
         * fields, after the stored issue authorization is cleared.
         */
        void onIssueFreeAccess();

        /**
         * Called when no reader or coupon was granted or the server named missing fields; the list
         * holds the trimmed text of each missing element and can be empty.
         */
        void onInvalidLoginData(List<String> missingFields);
    }

    /**
     * One reader entry; mRemainingViews is -1 when the server sends unlimited.
     */
    private class Reader {

        public String mReaderID;
        public int    mRemainingViews;
    }

    /**
     * mId comes from the id attribute and mCouponID from coupon_id, which is the credential value
     * used for the cookie; mRemainingViews is -1 for unlimited.
     */
    private class Coupon {

        public String mId;
        public String mCouponID;
        public int    mRemainingViews;
    }

    /**
     * Preview parameters from a settings element; storePreviewSettings later writes them under
     * their issue id.
     */
    private class Settings {

        public int    mPreviewNumPages;
        public int    mPreviewBegin;
        public String mRegistrationUrl;
        public String mAllowedPayments;
    }

    /**
     * Parse result of one response; each SparseArray is keyed by issue id, so a later element for
     * the same issue replaces the earlier one.
     */
    private class AuthorizationResponse {

        public SparseArray<Reader>  mReaders         = new SparseArray<AuthorizationProcessor2.Reader>();
        public SparseArray<Coupon>  mCoupons         = new SparseArray<AuthorizationProcessor2.Coupon>();
        public SparseArray<Settings> mSettings        = new SparseArray<AuthorizationProcessor2.Settings>();
        public ArrayList<String>    mMissingFieldNames = new ArrayList<String>();
    }

    /**
     * SAX handler: the current reader, coupon or settings object is filled from its start-tag
     * attributes and filed under mIssueId at its end tag. Objects are stored into the result
     * created on the auth element, so child elements are expected inside it.
     */
    private class AuthorizationResponseHandler extends AbstractInterruptibleXMLHandler {

        private AuthorizationResponse mResult;
        private Reader                mReader;
        private Coupon                mCoupon;
        private Settings              mSettings;
        // -1 means no issue_id attribute was seen for the current element
        private int                   mIssueId = -1;
        /**
         * One shared exception instance, thrown when an end tag arrives without its start tag
         * having created the object.
         */
        private IllegalArgumentException mIllegalXMLException = new IllegalArgumentException("Invalid iLogin.php or iLogin_pub.php response");
        /**
         * True only between a missing start tag and its end tag, while characters gathers that
         * element's text into mMissingFieldName.
         */
        private boolean               mIsMissingFieldNameProcessed = false;
        private StringBuilder         mMissingFieldName = new StringBuilder();
        /**
         * Issue id used for readers and coupons that have no issue_id attribute: the requested
         * issue id for issue responses, -1 for publication responses.
         */
        private int                   mDefaultIssueId;

        public AuthorizationResponseHandler(int defaultIssueId) {

            mDefaultIssueId = defaultIssueId;
        }

        /**
         * Returns null if no auth element was seen.
         */
        public AuthorizationResponse getAuthorizationPreferences() {

            return mResult;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("auth")) {

                // A new auth element starts a fresh result and drops anything gathered before it.
                mResult = new AuthorizationResponse();
            } else if (localName.equals("settings")) {

                mSettings = new Settings();

                String attrName;
                String attrValue;

                // Attributes are matched by local name and unknown ones are ignored; numeric
                // values must be decimal integers for Integer.parseInt.
                for (int i = 0, j = attributes.getLength(); i < j; i++) {

                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);

                    if (attrName.equals("preview_pages")) {

                        mSettings.mPreviewNumPages = Integer.parseInt(attrValue);
                    } else if (attrName.equals("preview_begin")) {

                        mSettings.mPreviewBegin = Integer.parseInt(attrValue);
                    } else if (attrName.equals("reg_url")) {

                        mSettings.mRegistrationUrl = attrValue.trim();
                    } else if (attrName.equals("allowed_payments")) {

                        mSettings.mAllowedPayments = attrValue.trim();
                    } else if (attrName.equals("issue_id")) {

                        // issue_id goes to the shared mIssueId, not into Settings, and endElement
                        // uses it as the map key.
                        mIssueId = Integer.parseInt(attrValue);
                    }
                }

            } else if (localName.equals("reader")) {

                mReader = new Reader();

                String attrName;
                String attrValue;

                for (int i = 0, j = attributes.getLength(); i < j; i++) {

                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);

                    if (attrName.equals("id")) {

                        mReader.mReaderID = attrValue.trim();
                    } else if (attrName.equals("remaining_views")) {

                        String value = attrValue.trim();
                        // For example, remaining_views=" unlimited " trims to unlimited and stores
                        // -1, while "5" stores 5.
                        mReader.mRemainingViews = value.equals("unlimited") ? -1 : Integer.parseInt(value);
                    } else if (attrName.equals("issue_id")) {

                        mIssueId = Integer.parseInt(attrValue);
                    }
                }
            } else if (localName.equals("coupon")) {

                mCoupon = new Coupon();

                String attrName;
                String attrValue;

                for (int i = 0, j = attributes.getLength(); i < j; i++) {

                    attrName = attributes.getLocalName(i);
                    attrValue = attributes.getValue(i);

                    if (attrName.equals("id")) {

                        mCoupon.mId = attrValue.trim();
                    } else if (attrName.equals("coupon_id")) {

                        mCoupon.mCouponID = attrValue.trim();
                    } else if (attrName.equals("remaining_views")) {

                        String value = attrValue.trim();
                        mCoupon.mRemainingViews = value.equals("unlimited") ? -1 : Integer.parseInt(value);
                    } else if (attrName.equals("issue_id")) {

                        mIssueId = Integer.parseInt(attrValue);
                    }
                }
            } else if (localName.equals("missing")) {

                mIsMissingFieldNameProcessed = true;
                // Clearing the buffer keeps text from an earlier missing element out of this one.
                mMissingFieldName.setLength(0);
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            // Each branch files the current object and resets mIssueId to -1, so the next element
            // does not inherit this element's issue id.
            if (localName.equals("coupon")) {

                if (mCoupon == null) {

                    throw mIllegalXMLException;
                }

                // Example: in an issue response for issue 17, a reader with no issue_id is stored
                // under 17; in a publication response it is stored under -1.
                if (mIssueId == -1) {

                    mIssueId = mDefaultIssueId;
                }

                mResult.mCoupons.put(mIssueId, mCoupon);
                mCoupon = null;
                mIssueId = -1;
            } else if (localName.equals("reader")) {

                if (mReader == null) {

                    throw mIllegalXMLException;
                }

                if (mIssueId == -1) {

                    mIssueId = mDefaultIssueId;
                }

                mResult.mReaders.put(mIssueId, mReader);
                mReader = null;
                mIssueId = -1;
            } else if (localName.equals("settings")) {

                if (mSettings == null) {

                    throw mIllegalXMLException;
                }

                // Unlike readers and coupons, settings get no default, so settings without
                // issue_id are stored under key -1 in both kinds of response.
                mResult.mSettings.put(mIssueId, mSettings);
                mSettings = null;
                mIssueId = -1;
            } else if (localName.equals("missing")) {

                mIsMissingFieldNameProcessed = false;
                // Trimmed so whitespace around the text in the XML does not end up in the field
                // name.
                mResult.mMissingFieldNames.add(mMissingFieldName.toString().trim());
            }

            super.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {

            // SAX may deliver one text node in several chunks, so text is appended rather than
            // assigned.
            if (mIsMissingFieldNameProcessed) {

                mMissingFieldName.append(ch, start, length);
            }

            super.characters(ch, start, length);
        }
    }

    /**
     * Passed to ParallelDownloader as the user object and returned as dmi.user in each callback;
     * one instance is shared by both URLs of a group.
     */
    private class DownloadUserObject {

        public IOnAuthorizationProcessListener mCallback;
        public int                             mIssueId;
        public boolean                         mIsBothPubAndIssueAuth;
        /**
         * Downloads still awaited: 1 for a single request, 2 for a group, decremented by each
         * completion or error callback.
         */
        public int                             mCount;
        /**
         * URL of the publication request in a group; callbacks compare dmi.url with it to tell the
         * two responses apart.
         */
        private String                         mPubAuthURL;
        /**
         * Response bodies held until every request of the group has reported.
         */
        private String                         mRespXMLPub                = null;
        private String                         mRespXMLIssue;
        /**
         * Issue authorization string read from AuthorizationDB2 and passed to the worker for
         * storage; null when no string was stored and in publication checks.
         */
        private String                         mIssueAuthorizationString;

        public DownloadUserObject(int issueId, IOnAuthorizationProcessListener callback) {

            mIssueId = issueId;
            mCallback = callback;
            mIsBothPubAndIssueAuth = false;
            mCount = 1;
        }

        public DownloadUserObject(IOnAuthorizationProcessListener callback) {

            // -1 marks a publication check; AuthDataThread uses this value to choose magazine
            // clearing and onMagazineAuthorizationSuccess.
            mIssueId = -1;
            mCallback = callback;
            mIsBothPubAndIssueAuth = false;
            mCount = 1;
        }
    }

    /**
     * Starts an issue check. Without a stored issue authorization string only iLogin.php is
     * downloaded; with one, iLogin.php and iLogin_pub.php are downloaded as one group, each with
     * the string appended.
     */
    public AuthorizationProcessor2(int issueId, IOnAuthorizationProcessListener callback) {

        Resources r = GalteRoApplication.getInstance().getResources();
        DownloadUserObject obj = new DownloadUserObject(issueId, callback);
        // init must run first: it creates mAuthBaseURL and registers this listener before any
        // download is queued.
        init();

        mAuthBaseURL.append("iLogin.php?id_issue=");
        mAuthBaseURL.append(issueId);

        // check subscription end date
        int enableAmazonInAppPurchasingFlag = r.getInteger(R.integer.enableAmazonInAppPurchasing);
        if (enableAmazonInAppPurchasingFlag != 0) {
            // When the Amazon purchasing resource flag is nonzero, subscription end dates are
            // checked before the request is sent.
            GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper().checkSubscriptionsEndDate();
        }

        String authString = AuthorizationDB2.getIssueAuthorizationString(issueId);

        if (authString != null) {

            // Appended as it is, right after the issue id, so the stored string must already carry
            // any separator it needs.
            mAuthBaseURL.append(authString);
            obj.mIsBothPubAndIssueAuth = true;
            obj.mIssueAuthorizationString = authString;
        }

        if (!obj.mIsBothPubAndIssueAuth) {

            if (enableAmazonInAppPurchasingFlag != 0) {
                mAuthDLGroup = mPD.downloadToMemoryWithSpecialAmazonAuthFlag(mAuthBaseURL.toString(), obj);
            } else {
                mAuthDLGroup = mPD.downloadToMemory(mAuthBaseURL.toString(), obj);
            }
        } else { // both

            ArrayList<String> urls = new ArrayList<String>(2);
            // One callback is expected for each of the two URLs.
            obj.mCount = 2;
            // iLogin.php should be first
            urls.add(mAuthBaseURL.toString());

            // Cleared and rebuilt because the builder still holds the issue URL.
            mAuthBaseURL.setLength(0);
            mAuthBaseURL.append(r.getString(R.string.AUTHORIZATIONBASE_URL));
            mAuthBaseURL.append("iLogin_pub.php?id_publication=");
            mAuthBaseURL.append(r.getString(R.string.magazine_id));

            if (authString != null) {

                mAuthBaseURL.append(authString);
            }

            // iLogin_pub should be sencond
            urls.add(mAuthBaseURL.toString());
            // Saved so the callbacks can recognise the publication response by its URL.
            obj.mPubAuthURL = mAuthBaseURL.toString();

            if (enableAmazonInAppPurchasingFlag != 0) {
                mAuthDLGroup = mPD.downloadGroupToMemoryWithSpecialAmazonAuthFlag(urls, obj);
            } else {
                mAuthDLGroup = mPD.downloadGroupToMemory(urls, obj);
            }
        }
    }

    /**
     * Starts a publication check that downloads only iLogin_pub.php, with the stored magazine
     * authorization string appended when there is one.
     */
    public AuthorizationProcessor2(IOnAuthorizationProcessListener callback) {

        Resources r = GalteRoApplication.getInstance().getResources();
        init();

        mAuthBaseURL.append("iLogin_pub.php?id_publication=");
        mAuthBaseURL.append(r.getString(R.string.magazine_id));

        // check subscription end date
        int enableAmazonInAppPurchasingFlag = r.getInteger(R.integer.enableAmazonInAppPurchasing);
        if (enableAmazonInAppPurchasingFlag != 0) {
            GalteRoApplication.getInstance().getDatabaseHelper().getIAPHelper().checkSubscriptionsEndDate();
        }

        String authString = AuthorizationDB2.getMagazineAuthorizationString();

        if (authString != null) {

            mAuthBaseURL.append(authString);
        }

        if (enableAmazonInAppPurchasingFlag != 0) {
            mAuthDLGroup = mPD.downloadToMemoryWithSpecialAmazonAuthFlag(mAuthBaseURL.toString(), new DownloadUserObject(callback));
        } else {
            mAuthDLGroup = mPD.downloadToMemory(mAuthBaseURL.toString(), new DownloadUserObject(callback));
        }
    }

    /**
     * Unregisters and resets the group id so late callbacks are ignored, then interrupts a running
     * worker; that also clears the worker's listener, so posted runnables that read mListener
     * report nothing.
     */
    public void shutdown() {

        mPD.removeMemoryDownloadListener(this);
        mAuthDLGroup = -1;

        if (mAuthDataThread != null && mAuthDataThread.isAlive()) {

            mAuthDataThread.interrupt();
            mAuthDataThread = null;
        }
    }

    /**
     * Setup shared by both constructors: no pending group, the application-wide downloader, this
     * object registered as listener, and the builder seeded with the base URL from resources.
     */
    private void init() {

        mAuthDLGroup = -1;
        mPD = GalteRoApplication.getParallelDownloaderInstance();
        mPD.addMemoryDownloadListener(this);
        mAuthBaseURL = new StringBuilder(GalteRoApplication.getInstance().getResources().getString(R.string.AUTHORIZATIONBASE_URL));
    }

    /**
     * Only errors for the group started by this object are handled.
     */
    @Override
    public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {

        if (mAuthDLGroup == dmi.groupId) {

            final DownloadUserObject obj = (DownloadUserObject) dmi.user;

            // Single download: the check ends here with a network error.
            if (!obj.mIsBothPubAndIssueAuth) {

                mAuthDLGroup = -1;
                mPD.removeMemoryDownloadListener(this);

                // here we don't handle overall error and return NETWORKERROR
                if ((obj != null) && (obj.mCallback != null)) { // sanity

                    obj.mCallback.onAuthorizationNetworkError();
                }
            } else {

                // Group download: this error counts as one finished request.
                obj.mCount--;

                if (obj.mCount == 0) {

                    mAuthDLGroup = -1;
                    mPD.removeMemoryDownloadListener(this);
                }

                // If this was the last report and the issue body already arrived, the worker still
                // runs with mRespXMLPub possibly null, so a failed publication download does not
                // block the issue result.
                if (obj.mCount == 0 && obj.mRespXMLIssue != null) {

                    mAuthDataThread = new AuthDataThread(obj.mIssueId, obj.mCallback, obj.mRespXMLPub, obj.mRespXMLIssue, obj.mIssueAuthorizationString);
                    mAuthDataThread.start();
                }

                // here we don't handle overall error and return non-fatal NETWORKERROR
                if ((obj != null) && (obj.mCallback != null) && (!dmi.url.equals(obj.mPubAuthURL))) { // sanity

                    obj.mCallback.onAuthorizationNetworkError();
                }
            }
        }
    }

    @Override
    public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        
        // Works like the error callback, but also keeps the response bodies.
        if (mAuthDLGroup == dmi.groupId) {

            final DownloadUserObject obj = (DownloadUserObject) dmi.user;

            if (!obj.mIsBothPubAndIssueAuth) {

                mAuthDLGroup = -1;
                mPD.removeMemoryDownloadListener(this);

                // A missing or empty body counts as a network error.
                if ((dmi.data != null) && (dmi.data.length != 0)) {

                    // A positive issue id means the body is an issue response; otherwise it is
                    // parsed as a publication response.
                    if (obj.mIssueId > 0) {

                        mAuthDataThread = new AuthDataThread(obj.mIssueId, obj.mCallback, null, new String(dmi.data), obj.mIssueAuthorizationString);
                    } else {

                        mAuthDataThread = new AuthDataThread(obj.mIssueId, obj.mCallback, new String(dmi.data), null, obj.mIssueAuthorizationString);
                    }

                    mAuthDataThread.start();
                } else {

                    if ((obj != null) && (obj.mCallback != null)) { // sanity

                        obj.mCallback.onAuthorizationNetworkError();
                    }
                }
            } else {

                // Decremented first, so mCount already counts this response when deciding whether
                // to start the worker.
                obj.mCount--;

                if (obj.mCount == 0) {

                    mAuthDLGroup = -1;
                    mPD.removeMemoryDownloadListener(this);
                }

                if ((dmi.data != null) && (dmi.data.length > 0)) {

                    if (dmi.url.equals(obj.mPubAuthURL)) { // publication download

                        obj.mRespXMLPub = new String(dmi.data);

                        // Cookies returned with the publication response are handed to the
                        // application when there is at least one.
                        if (dmi.cookies != null && dmi.cookies.size() > 0) {

                            GalteRoApplication.getInstance().setPublicationAuthCookies(dmi.cookies);
                        }

                    } else { // issue download

                        obj.mRespXMLIssue = new String(dmi.data);
                    }

                    // issue authorization and publication authorization should be both either processed or failed.
                    if (obj.mCount == 0) { // we have everything

                        // If the issue body came back empty earlier and the publication body
                        // arrives last, the worker starts with a null issue response and then
                        // posts onAuthorizationNetworkError as well.
                        mAuthDataThread = new AuthDataThread(obj.mIssueId, obj.mCallback, obj.mRespXMLPub, obj.mRespXMLIssue, obj.mIssueAuthorizationString);
                        mAuthDataThread.start();
                    }

                } else if (!dmi.url.equals(obj.mPubAuthURL)) { // error in downloading only issue-level auth fires an error callback

                    if ((obj != null) && (obj.mCallback != null)) { // sanity

                        obj.mCallback.onAuthorizationNetworkError();
                    }
                } else if (obj.mCount == 0 && obj.mRespXMLIssue != null) {

                    mAuthDataThread = new AuthDataThread(obj.mIssueId, obj.mCallback, obj.mRespXMLPub, obj.mRespXMLIssue, obj.mIssueAuthorizationString);
                    mAuthDataThread.start();
                }
            }
        }
    }

    /**
     * Parses the gathered responses off the main thread and posts the outcome to the main looper.
     */
    private class AuthDataThread extends Thread {

        private IOnAuthorizationProcessListener mListener;
        /**
         * Bound to the main looper, so listener calls run on the main thread whichever thread
         * created the worker.
         */
        private Handler                         mUIHandler = new Handler(Looper.getMainLooper());
        private int                             mIssueId;
        private String                          mPubXML;
        private String                          mIssueXML;
        private String                          mIssueAuthString;

        public AuthDataThread(int issueId, IOnAuthorizationProcessListener listener, String pubXML, String issueXML, String issueAuthString) {

            mIssueId = issueId;
            mListener = listener;
            mIssueXML = issueXML;
            mPubXML = pubXML;
            mIssueAuthString = issueAuthString;
        }

        /**
         * Clearing mListener makes posted runnables that read it do nothing;
         * InvalidLoginDataRunnable holds its own listener reference, taken when it was created.
         */
        @Override
        public void interrupt() {

            mListener = null;

            super.interrupt();
        }

        /**
         * Writes each settings entry through AuthorizationDB2 under its issue id key; a null
         * response is skipped.
         */
        private void storePreviewSettings(AuthorizationResponse authResp) {

            if (authResp != null) {

                int count = authResp.mSettings.size();

                Settings pvwSettings;

                for (int i = 0; i < count; i++) {

                    pvwSettings = authResp.mSettings.valueAt(i);
                    AuthorizationDB2.putAuthSettingsForPreview(authResp.mSettings.keyAt(i), pvwSettings.mPreviewBegin, pvwSettings.mPreviewNumPages,
                            pvwSettings.mRegistrationUrl, pvwSettings.mAllowedPayments);
                }
            }
        }

        // issue auth strings need to be stored no matter what
        private void storeIssueAuthStrings(AuthorizationResponse authResp, String authString) {

            // Every issue id that has a reader or a coupon gets mIssueAuthString stored raw; in a
            // publication check that string is null.
            if (authResp == null) {

                return;
            }

            int n = authResp.mReaders.size();
            int curIssueId;

            if (n > 0) {

                for (int i = 0; i < n; i++) {

                    curIssueId = authResp.mReaders.keyAt(i);
                    AuthorizationDB2.setIssueAuthorizationStringRaw(curIssueId, mIssueAuthString);
                }
            }

            n = authResp.mCoupons.size();

            if (n > 0) {

                for (int i = 0; i < n; i++) {

                    curIssueId = authResp.mCoupons.keyAt(i);
                    AuthorizationDB2.setIssueAuthorizationStringRaw(curIssueId, mIssueAuthString);
                }
            }
        }

        /**
         * Parses both responses and checks the one that matches the request, the issue response
         * when mIssueId is positive and the publication response otherwise. A missing response
         * gives a network error and an empty one grants free access. No credentials, or any
         * missing fields, give invalid login data; otherwise the results are stored and success is
         * posted.
         */
        @Override
        public void run() {

            AuthorizationResponse authRespPub = null;
            AuthorizationResponse authRespIssue = null;

            if (mPubXML != null) {

                // Publication elements without issue_id are keyed by -1.
                AuthorizationResponseHandler xmlHandler = new AuthorizationResponseHandler(-1);

                try {

                    // A SAXException leaves the response null; if that is the checked response,
                    // the run ends in a network error.
                    android.util.Xml.parse(mPubXML, xmlHandler);
                    authRespPub = xmlHandler.getAuthorizationPreferences();
                } catch (SAXException e) {

                }
            }

            if (mIssueXML != null) {

                AuthorizationResponseHandler xmlHandler = new AuthorizationResponseHandler(mIssueId);

                try {

                    android.util.Xml.parse(mIssueXML, xmlHandler);
                    authRespIssue = xmlHandler.getAuthorizationPreferences();
                } catch (SAXException e) {

                }
            }

            if ((mIssueId > 0 ? authRespIssue : authRespPub) != null) {

                AuthorizationResponse checkAuthResp;

                if (mIssueId > 0) {

                    checkAuthResp = authRespIssue;
                } else {

                    checkAuthResp = authRespPub;
                }

                // An auth element with no children means nothing is required, e.g. an empty auth
                // for issue 17 clears the stored issue data and posts onIssueFreeAccess.
                if (checkAuthResp != null && checkAuthResp.mMissingFieldNames.size() == 0 && checkAuthResp.mSettings.size() == 0 &&
                    checkAuthResp.mReaders.size() == 0 && checkAuthResp.mCoupons.size() == 0) {

                    // Only exactly -1 selects the magazine path here, while checkAuthResp was
                    // chosen by mIssueId > 0.
                    if (mIssueId == -1) {

                        AuthorizationDB2.clearMagazine();

                        mUIHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (mListener != null) {

                                    mListener.onMagazineAuthorizationSuccess();
                                }

                                mListener = null;
                            }
                        });
                    } else {

                        AuthorizationDB2.clearIssue(mIssueId);

                        mUIHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (mListener != null) {

                                    mListener.onIssueFreeAccess();
                                }

                                mListener = null;
                            }
                        });
                    }

                } else {

                    // store settings
                    storePreviewSettings(authRespPub);
                    // Preview settings from both responses are stored before access is decided, so
                    // they are kept even when the login data is rejected.
                    storePreviewSettings(authRespIssue);

                    // Access fails when neither readers nor coupons were granted or when the
                    // server named missing fields, e.g. one reader together with one missing
                    // element still fails.
                    if ((checkAuthResp.mReaders.size() == 0 && checkAuthResp.mCoupons.size() == 0) || (checkAuthResp.mMissingFieldNames.size() > 0)) {

                        if (mIssueId == -1) {

                            AuthorizationDB2.clearMagazine();
                        } else {

                            AuthorizationDB2.clearIssue(mIssueId);
                        }

                        mUIHandler.post(new InvalidLoginDataRunnable(mListener, checkAuthResp.mMissingFieldNames));
                        // Posted after the result runnable; the main looper runs posts in order,
                        // so the listener is cleared only after it has been notified.
                        mUIHandler.post(new ClearCallbackRunnable());
                    } else {

                        // store issue group authorization
                        if (authRespPub != null) {

                            // Each issue id with a reader or coupon in the publication response is
                            // recorded as an authorized issue group, readers and coupons in
                            // separate calls.
                            if (authRespPub.mReaders.size() > 0) {
                                AuthorizationDB2.setAuthorizedIssueGroup(getSparseArrayKeys(authRespPub.mReaders));
                            }

                            if (authRespPub.mCoupons.size() > 0) {
                                AuthorizationDB2.setAuthorizedIssueGroup(getSparseArrayKeys(authRespPub.mCoupons));
                            }
                        }

                        storeIssueAuthStrings(authRespPub, mIssueAuthString);

                        if (mIssueId > 0) {

                            // authRespIssue is non-null here, because it is the checked response
                            // that passed the null test.
                            storeIssueAuthStrings(authRespIssue, mIssueAuthString);

                            // check if we're viewing a current issue snd have auth data
                            boolean isIssueCookieExists = false;

                            if (authRespPub != null) {

                                // Access to the current issue needs an entry keyed by mIssueId in
                                // either response; entries for other issues do not count.
                                isIssueCookieExists = authRespPub.mReaders.indexOfKey(mIssueId) >= 0 || authRespPub.mCoupons.indexOfKey(mIssueId) >= 0;
                            }

                            if (!isIssueCookieExists) {
                                isIssueCookieExists = authRespIssue.mReaders.indexOfKey(mIssueId) >= 0 || authRespIssue.mCoupons.indexOfKey(mIssueId) >= 0;
                            }

                            if (!isIssueCookieExists) {

                                // The missing field list is empty on this path, since a non-empty
                                // list was handled earlier, so the listener gets an empty list.
                                mUIHandler.post(new InvalidLoginDataRunnable(mListener, authRespIssue.mMissingFieldNames));
                                mUIHandler.post(new ClearCallbackRunnable());

                            } else {

                                // store constants as current authorization type and current authorization data string
                                AuthorizationIDType retAuthType = null;
                                String retAuthDataString = null;

                                if (authRespPub != null) {

                                    // The publication response is consulted first, and readers
                                    // before coupons; e.g. if both responses hold a reader for the
                                    // issue, the publication reader id is returned.
                                    if (authRespPub.mReaders.indexOfKey(mIssueId) >= 0) {
                                        retAuthType = AuthorizationIDType.AUTH_READERID;
                                        retAuthDataString = authRespPub.mReaders.get(mIssueId).mReaderID;
                                    } else if (authRespPub.mCoupons.indexOfKey(mIssueId) >= 0) {
                                        retAuthType = AuthorizationIDType.AUTH_COUPONID;
                                        retAuthDataString = authRespPub.mCoupons.get(mIssueId).mCouponID;
                                    }
                                }

                                if (retAuthType == null && authRespIssue != null) {

                                    if (authRespIssue.mReaders.indexOfKey(mIssueId) >= 0) {
                                        retAuthType = AuthorizationIDType.AUTH_READERID;
                                        retAuthDataString = authRespIssue.mReaders.get(mIssueId).mReaderID;
                                    } else if (authRespIssue.mCoupons.indexOfKey(mIssueId) >= 0) {
                                        retAuthType = AuthorizationIDType.AUTH_COUPONID;
                                        retAuthDataString = authRespIssue.mCoupons.get(mIssueId).mCouponID;
                                    }
                                }

                                // save cookie string
                                if (retAuthType != null && retAuthDataString != null) {

                                    // The cookie string is the enum prefix followed by the value,
                                    // e.g. coupon= followed by the coupon_id.
                                    GalteRoApplication.getInstance().setCookieString(new StringBuilder().append(retAuthType.toString()).append(retAuthDataString)
                                                                                              .toString());
                                } else {

                                    // Reached when the matched entry had no id or coupon_id
                                    // attribute; success is still posted, with a null string.
                                    GalteRoApplication.getInstance().setCookieString(null);
                                }

                                mUIHandler.post(new AuthSuccessRunnable(retAuthType, retAuthDataString));
                                mUIHandler.post(new ClearCallbackRunnable());
                            }
                        } else {

                            // Publication check with credentials: magazine success is posted and
                            // no cookie string is set.
                            mUIHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    if (mListener != null) {

                                        mListener.onMagazineAuthorizationSuccess();
                                    }

                                    mListener = null;
                                }
                            });
                        }
                    }
                }
            } else {

                // The checked response is missing because its parse failed, it had no auth
                // element, or its body never arrived.
                mUIHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (mListener != null) {

                            mListener.onAuthorizationNetworkError();
                        }

                        mListener = null;
                    }
                });
            }
        }

        /**
         * Returns SparseArray keys as array of ints
         * @param sparseArray containing logins or coupons
         * @return array of issue ids
         */
        private int[] getSparseArrayKeys(SparseArray<?> sparseArray) {
            int size = sparseArray.size();
            int[] retArray = new int[size];

            for (int i = 0; i < size; i++) {
                retArray[i] = sparseArray.keyAt(i);
            }

            return retArray;
        }

        /**
         * Calls the worker's current mListener, so it does nothing after an interrupt.
         */
        public class AuthSuccessRunnable implements Runnable {

            private String             mAuthString;
            private AuthorizationIDType mAuthIDType;

            public AuthSuccessRunnable(AuthorizationIDType retAuthType, String retAuthDataString) {

                mAuthIDType = retAuthType;
                mAuthString = retAuthDataString;
            }

            @Override
            public void run() {

                if (mListener != null) {

                    mListener.onAuthorizationSuccess(mAuthIDType, mAuthString);
                }
            }
        }

        /**
         * Drops the worker's listener reference once the outcome runnable before it has run.
         */
        private class ClearCallbackRunnable implements Runnable {

            @Override
            public void run() {

                mListener = null;
            }
        }

        /**
         * Captures the listener when constructed, so a later interrupt does not stop this call.
         */
        private class InvalidLoginDataRunnable implements Runnable {

            private List<String>                    mMissingFields;
            private IOnAuthorizationProcessListener mCallback;

            public InvalidLoginDataRunnable(IOnAuthorizationProcessListener callback, List<String> missingFields) {

                mMissingFields = missingFields;
                mCallback = callback;
            }

            @Override
            public void run() {

                if (mCallback != null) {

                    mCallback.onInvalidLoginData(mMissingFields);
                }
            }
        }
    }
}
