/*
 * Signs a reader in to a single issue or the whole publication, and falls back to a
 * server-described form when AuthorizationProcessor2 rejects the login data. A constructor starts
 * the check. On invalid login data the form XML is downloaded into memory and parsed on a
 * background thread, and any help graphic and state or country value lists are fetched through the
 * shared ParallelDownloader. decodeFormData waits until both kinds of download are finished, then
 * a login dialog is built on the main thread; it can lead on to the print subscriber form. Each
 * result reaches the caller's listener through a Handler on the main looper.
 */
package com.galtero.downloader;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.ui.DialogFrameDrawable;
import com.jalrevo.theactuary.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Registered as both a file-download and an in-memory-download listener on a downloader that is
 * shared, so each callback compares group ids to pick out its own downloads.
 */
public class TwoWayAuthorizationProcessor implements IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener
{
    private static final String TAG = "TwoWayAuthorizationProcessor";
    
    /**
     * Callbacks are posted to the main thread. onFormDataLoad hands over a dialog that has been
     * built, but this class never calls show on it. After the error, no-data and completion
     * callbacks the listener reference is cleared, so each of those ends the flow.
     */
    public interface IOnRequestAuthorizationFormatCompleteListener {
        public void onFormDataError();
        public void onFormDataLoad(Dialog authorizationDialog);
        public void onNoFormDataProvided();
        
        public void onIssuePrintToDigAuthorizationCompleted(int issueId);
        public void onPublicationPrintToDigAuthorizationCompleted();
    }
    
    /**
     * Group id of the pending form XML download, or -1 when none is pending; each memory callback
     * is matched against it before anything is done.
     */
    private int mFormDataXMLGroupId = -1;
    /**
     * Group id of the pending state or country value-list downloads, or -1 when none are pending.
     */
    private int mSelDataGroupId = -1;
    /**
     * Group id of the pending help graphic file download, or -1 when none is pending.
     */
    private int mFileGroupId = -1;

    /**
     * Parsed form, written by the background parse thread and read when the print subscriber
     * dialog is created; set to null once a completion callback has run.
     */
    private PrintToDigitalFormDescription mFormDataResult;
    private Resources mAppResources;
    /**
     * Set only in the onInvalidLoginData handlers, so every download callback below depends on
     * that path having run first.
     */
    private ParallelDownloader mPD;
    /**
     * Stays null until the help graphic is resolved: then it holds the local file path after the
     * download, or an empty string when the form names no graphic. decodeFormData treats null as
     * still waiting.
     */
    private String mHelpGraphicsFilename;
    /**
     * Holds the selection URLs still pending and their downloaded bodies; its URL list shrinks to
     * empty as each download arrives.
     */
    private SelectionLoadData mSelLoadData;
    
    /**
     * Background worker for parsing; set back to null when its work ends.
     */
    private Thread mBkThread;

    private IOnRequestAuthorizationFormatCompleteListener mOnRequestAuthorizationFormatCompleteListener;
    /**
     * Bound to the main looper, so dialog building and every listener call run on the UI thread
     * even when they are posted from parser threads or download callbacks.
     */
    private Handler mCallbackHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Travels as the user object through the downloads, so each later stage knows whether it is
     * authorizing one issue or the publication.
     */
    private class InternalData
    {
        public int mIssueId;                                /* -1 for publication */
        /**
         * Picks which AuthorizationDB2 setter and which AuthorizationProcessor2 constructor the
         * form uses, and which completion callback fires.
         */
        public boolean mIsPublicationLevelAuthorize; 
    }
    
    /**
     * SAX handler for the print subscriber form. Four fields track the currently open print2dig,
     * sectionAry, section and field elements. An element opened in the wrong place, or nested in
     * itself, throws EX, and the caller reports that as a format error.
     */
    private class AuthorizationFormXMLHandler extends AbstractInterruptibleXMLHandler {
        /**
         * Created once per handler and thrown for every structural error, so the message is the
         * same whatever the cause.
         */
        private final SAXException EX = new SAXException("Invalid authorization response");
        private PrintToDigitalFormDescription mResult;
        private PrintToDigitalFormDescription.SectionAry mSectionAry;
        private ArrayList<PrintToDigitalFormDescription.SectionAry.Field> mSection;
        private PrintToDigitalFormDescription.SectionAry.Field mField;
        
        private TwoWayAuthorizationProcessor mParent;

        public AuthorizationFormXMLHandler(TwoWayAuthorizationProcessor parent) {
            mParent = parent;
        }

        /**
         * Must be called after parsing has finished
         */
        public PrintToDigitalFormDescription getPrintToDigitalFormDescription() {
            return mResult;
        }

        @Override
        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            int nAttrs = attributes.getLength();
            
            // The root element creates the result. buttonText, submitText and formHeader are
            // mandatory; helpGraphic and formDesc may be absent and then stay null.
            if (localName.equals("print2dig")) {
                mResult = new PrintToDigitalFormDescription();
                
                for (int i = 0; i < nAttrs; i++) {
                    String attName = attributes.getLocalName(i);
                    String attValue = attributes.getValue(i);
                    
                    if (attName.equals("buttonText")) {
                        mResult.mButtonText = attValue.trim();
                    } else if (attName.equals("submitText")) {
                        mResult.mSubmitText = attValue.trim();
                    } else if (attName.equals("helpGraphic")) {
                        mResult.mHelpGraphicURL = attValue.trim();
                    } else if (attName.equals("formHeader")) {
                        mResult.mFormHeader = attValue.trim();
                    } else if (attName.equals("formDesc")) {
                        mResult.mFormDescription = attValue.trim();
                    }
                }
                
                if ((mResult.mButtonText == null) || (mResult.mSubmitText == null) || (mResult.mFormHeader == null)) {
                    throw EX;
                }
            } else if (localName.equals("sectionAry")) {
                // A sectionAry needs an open root and may not be nested inside another sectionAry.
                if ((mResult == null) || (mSectionAry != null)) {
                    throw EX;
                }
                
                // SectionAry is a non-static inner class, so it has to be created through the
                // result instance, and each Field through its SectionAry.
                mSectionAry = mResult.new SectionAry();
                
                /*
                 * Attributes parse
                 */
                for (int i = 0; i < nAttrs; i++) {
                    String attName = attributes.getLocalName(i);
                    String attValue = attributes.getValue(i);
                    
                    if (attName.equals("required")) {
                        mSectionAry.mRequired = attValue.trim();
                    } else if (attName.equals("divider_style")) {
                        mSectionAry.mDividerStyle = attValue.trim();
                    } else if (attName.equals("divider_text")) {
                        mSectionAry.mDividerText = attValue.trim();
                    }
                }
                
                /*
                 * Check if we have required fields in sectionAry element
                 */
                if ((mSectionAry.mRequired != null) && (mSectionAry.mDividerStyle != null)) {
                    // A sectionAry without required or divider_style is still tracked as open, so
                    // its sections and fields are parsed into it, but it is never added to the
                    // result and is discarded.
                    mResult.mSectionAryList.add(mSectionAry);
                }
            } else if (localName.equals("section")) {
                // A section must sit directly inside an open sectionAry. It is added to the list
                // at once, so even an empty section gets its own divider pass in the dialog.
                if ((mResult == null) || (mSectionAry == null) || (mSection != null)) {
                    throw EX;
                }

                mSection = new ArrayList<PrintToDigitalFormDescription.SectionAry.Field>();
                mSectionAry.mSectionList.add(mSection);
            } else if (localName.equals("field")) {
                // A field must sit inside an open section and may not nest in another field.
                if ((mResult == null) || (mSectionAry == null) || (mSection == null) || (mField != null)) {
                    throw EX;
                }
                
                
                /*
                 * Might be State or Country selection field
                 */
                if (attributes.getValue("", "name").equalsIgnoreCase("state")) {
                    mField = mSectionAry.new StateSelectionField ();
                } else if (attributes.getValue("", "name").equalsIgnoreCase("country")) {
                    mField = mSectionAry.new CountrySelectionField();                    
                } else {
                    mField = mSectionAry.new Field();
                }
                
                for (int i = 0; i < nAttrs; i++) {
                    String attName = attributes.getLocalName(i);
                    String attValue = attributes.getValue(i);
                    
                    if (attName.equals("label")) {
                        mField.mLabel = attValue.trim();
                    } else if (attName.equals("name")) {
                        mField.mFieldName = attValue.trim();
                    } else if (attName.equals("input_type")) {
                        mField.mInputType = attValue.trim();
                    } else if (attName.equals("required")) {
                        // Any nonzero integer marks the field required: "1" or "2" give true, and
                        // "0" gives false.
                        int requiredValue = Integer.parseInt(attValue.trim());
                        mField.mIsRequired = (requiredValue != 0);
                    } else if (attName.equals("values_xml")) {
                        // values_xml is kept only on state and country fields; on a plain field it
                        // is dropped.
                        if (mField instanceof PrintToDigitalFormDescription.SectionAry.SelectionField) {
                            ((PrintToDigitalFormDescription.SectionAry.SelectionField)mField).mValuesXMLURL = attValue.trim();
                        }
                    }
                }
                
                // A field without label, name or input_type is parsed but left out of the section.
                if ((mField.mLabel != null) && (mField.mFieldName != null) && (mField.mInputType != null)) {
                    mSection.add (mField);
                }
            }
        }

        @Override
        public void endElement (String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            
            // Each closing tag checks that its element was opened, then clears the matching slot
            // so that the next sibling can open. The root keeps its result for
            // getPrintToDigitalFormDescription.
            if (localName.equals("print2dig")) {
                if (mResult == null) {
                    throw EX;
                }
            } else if (localName.equals("sectionAry")) {
                if (mSectionAry == null) {
                    throw EX;
                }
                mSectionAry = null;
            } else if (localName.equals("section")) {
                if (mSection == null) {
                    throw EX;
                }
                mSection = null;
            } else if (localName.equals("field")) {
                if (mField == null) {
                    throw EX;
                }
                mField = null;
            }
        }
    }
    
    /**
     * In-memory form: a list of sectionAry groups, each holding sections, each section a list of
     * fields, all in document order. mHelpGraphic is filled in later by decodeFormData, not by the
     * parser.
     */
    private class PrintToDigitalFormDescription
    {
        public String mButtonText;
        public String mFormHeader;
        public String mFormDescription;
        public String mSubmitText;
        public String mHelpGraphicURL;
        public ArrayList<SectionAry> mSectionAryList;

        public Bitmap mHelpGraphic;

        /**
         * mRequired is kept as a string and only checked for presence. mDividerStyle decides
         * whether a divider is drawn after each section.
         */
        public class SectionAry
        {
            public String mRequired;
            public String mDividerStyle;
            public String mDividerText;

            public ArrayList<ArrayList<Field>> mSectionList;
            
            public class Field
            {
                public String mLabel;
                public String mFieldName;
                public String mInputType;
                public boolean mIsRequired;
            }
            
            /**
             * Select field whose choices come from a separate XML document at mValuesXMLURL; that
             * document is downloaded and parsed before the dialog is built.
             */
            public abstract class SelectionField extends Field
            {
                public String mValuesXMLURL;
            }
            
            public class StateSelectionField extends SelectionField
            {
                /**
                 * Filled in by decodeFormData from the parsed values XML; the spinner adapter
                 * reads it at position minus one.
                 */
                public ArrayList<StateXMLHanlder.State> mStates;
            }
            
            public class CountrySelectionField extends SelectionField
            {
                /**
                 * Filled in the same way as mStates, from the country values XML.
                 */
                public ArrayList<CountryXMLHandler.Country> mCountries;                
            }
            
            public SectionAry()
            {
                mSectionList = new ArrayList<ArrayList<Field>>();
            }
        }
        
        public PrintToDigitalFormDescription()
        {
            mSectionAryList = new ArrayList<PrintToDigitalFormDescription.SectionAry>();
        }
    }
    
    /**
     * SAX handler for an authorization response. An auth element must open first. Each settings or
     * reader element gathers its attributes into a ContentValues, which is written with replace
     * when the element closes. The text inside each missing element is collected as a parameter
     * name.
     */
    private class AuthorizationXMLHandler extends AbstractInterruptibleXMLHandler {
        private final SAXException EX = new SAXException("Invalid authorization response");
        /**
         * Thrown in place of SQLiteException, so the caller sees every failure as a SAXException.
         */
        private final SAXException EX2 = new SAXException("Database error");
        
        /**
         * The flags record which element is open; a settings or reader element that closes without
         * its flag set throws EX.
         */
        private boolean mIsValidResponse = false;
        private boolean mIsSettingsProcessed = false;
        private boolean mIsReaderProcessed = false;
        private boolean mIsMissingParamNameProcessed = false;
        
        private SQLiteDatabase mDB;
        /**
         * Shared by settings rows and reader rows, and cleared after each write, so attributes
         * never carry over from one row to the next.
         */
        private ContentValues mCv;
        
        private ArrayList<String> mMissingParams;
        private StringBuilder mMissingBuf;
        
        /**
         * Meaningful only after parsing; the list is empty when no missing element appeared.
         */
        public boolean hasMissingParameters() { return mMissingParams.size() > 0; }
        public ArrayList<String> getMissingParameters() { return mMissingParams; }
        
        public AuthorizationXMLHandler(SQLiteDatabase db) {
            mDB = db;
            mCv = new ContentValues();
            mMissingParams = new ArrayList<String>();
            mMissingBuf = new StringBuilder();
        }
        
        @Override
        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            int nAttrs = attributes.getLength();
            
            if (localName.equals("auth")) {
                // Marks the response as valid; a settings, reader or missing element before it
                // throws EX.
                mIsValidResponse = true;
            } else if (localName.equals("settings")) {
                if (!mIsValidResponse) {
                    throw EX;
                }
                
                mIsSettingsProcessed = true;
                
                for (int i = 0; i < nAttrs; i++) {
                    String attName = attributes.getLocalName(i);
                    String attValue = attributes.getValue(i);
                    
                    // Attributes map to previewdata columns: issue_id to _ID, preview_pages to
                    // pvnum, preview_begin to pvstart, reg_url to regurl, and allowed_payments to
                    // pmtype. Other attributes are ignored.
                    if (attName.equals("issue_id")) {
                        mCv.put("_ID", Integer.valueOf(Integer.parseInt(attValue)));
                    } else if (attName.equals("preview_pages")) {
                        mCv.put("pvnum", Integer.valueOf(Integer.parseInt(attValue)));
                    } else if (attName.equals("preview_begin")) {
                        mCv.put("pvstart", Integer.valueOf(Integer.parseInt(attValue)));
                    } else if (attName.equals("reg_url")) {
                        mCv.put("regurl", attValue);
                    } else if (attName.equals("allowed_payments")) {
                        mCv.put("pmtype", attValue);
                    }
                }
            } else if (localName.equals("reader")) {
                if (!mIsValidResponse) {
                    throw EX;
                }
                
                mIsReaderProcessed = true;
                
                for (int i = 0; i < nAttrs; i++) {
                    String attName = attributes.getLocalName(i);
                    String attValue = attributes.getValue(i);
                    
                    // Reader attributes map to readerids columns. A remaining_views of "unlimited"
                    // is stored as -1, and any other value as its integer, so "5" gives 5.
                    if (attName.equals("id")) {
                        mCv.put("readerid", Integer.valueOf(Integer.parseInt(attValue)));
                    } else if (attName.equals("remaining_views")) {
                        if (attValue.equals("unlimited")) {
                            mCv.put("rv", Integer.valueOf(-1));
                        } else {
                            mCv.put("rv", Integer.valueOf(Integer.parseInt(attValue)));
                        }
                    } else if (attName.equals("issue_id")) {
                        mCv.put("_ID", Integer.valueOf(Integer.parseInt(attValue)));
                    }
                    
                }
            } else if (localName.equals("missing")) {
                if (!mIsValidResponse) {
                    throw EX;
                }
                
                mIsMissingParamNameProcessed = true;
                // Reset here because one builder serves every missing element.
                mMissingBuf.setLength(0);
            }
        }

        @Override
        public void endElement (String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            
            if (localName.equals("auth")) {
                if (!mIsValidResponse) {
                    throw EX;
                }
            } else if (localName.equals("settings")) {
                if (!mIsValidResponse || !mIsSettingsProcessed) {
                    throw EX;
                }
                
                try {
                    // replace is SQLite's INSERT OR REPLACE: a row that clashes on a unique key is
                    // overwritten instead of making the insert fail.
                    mDB.replace("previewdata", null, mCv);
                } catch (SQLiteException e) {
                    throw EX2;
                }

                mIsSettingsProcessed = false;
                mCv.clear();
            } else if (localName.equals("reader")) {
                if (!mIsValidResponse || !mIsReaderProcessed) {
                    throw EX;
                }
                
                try {
                    mDB.replace("readerids", null, mCv);
                } catch (SQLiteException e) {
                    throw EX2;
                }

                mIsReaderProcessed = false;
                mCv.clear();
            } else if (localName.equals("missing")) {
                // Text can arrive split over several characters calls, so it is joined first and
                // trimmed only here: "\n zip \n" becomes "zip".
                mMissingParams.add(mMissingBuf.toString().trim());
                mIsMissingParamNameProcessed = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            
            // Only text inside a missing element is kept; text anywhere else in the response is
            // ignored.
            if (mIsMissingParamNameProcessed) {
                mMissingBuf.append(new String (ch, start, length));
            }
        }
    }
    
    /**
     * Tracks the value-list downloads for one form. mUrls holds the full URLs still pending, mData
     * maps each finished URL to its body, and mFields maps the same URL to the field that receives
     * the parsed list.
     */
    private class SelectionLoadData
    {
        public ArrayList<String> mUrls;
        public HashMap<String, String> mData;
        public HashMap<String, PrintToDigitalFormDescription.SectionAry.Field> mFields;
        /**
         * Set just before the group download starts, so the last completion can resume with the
         * right issue or publication.
         */
        public InternalData mPrintToDigInternalData;
        
        public SelectionLoadData()
        {
            mUrls = new ArrayList<String>();
            mData = new HashMap<String, String>();
            mFields = new HashMap<String, PrintToDigitalFormDescription.SectionAry.Field>();
            mPrintToDigInternalData = null;
        }
    }
    
    /**
     * Builds the print subscriber dialog from the parsed form and is posted to the main handler.
     * Each input view is tagged with its Field, so the OK listener can read the fields back
     * without a separate map.
     */
    private class Print2DigDialogCreator implements Runnable
    {
        private Dialog mPrint2DigDialog;
        private LinearLayout mVariableFieldsLayout;
        private LayoutInflater mLayoutInflater;
        private ImageView mHelpView;
        private Button mHelpButton;
        private Button mCancelButton;
        private Button mOkButton;
        
        private PrintToDigitalFormDescription mFormDescription;
        private InternalData mPrintToDigInternals;
        
        /**
         * Cancelling leaves the completion listener in place; nothing is reported to the caller
         * from here.
         */
        private View.OnClickListener mCancelButtonListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mPrint2DigDialog.cancel();
            }
        };
        
        /**
         * Posted through the fields layout so that enabling and disabling run on the UI thread;
         * one switch covers the layout and all three buttons.
         */
        private class Print2DigStateSwitchRunnable implements Runnable
        {
            private boolean mIsEnabled;
            
            public Print2DigStateSwitchRunnable(boolean isEnabled)
            {
                mIsEnabled = isEnabled;
            }
            
            @Override
            public void run() {
                mVariableFieldsLayout.setEnabled(mIsEnabled);
                mHelpButton.setEnabled(mIsEnabled);
                mCancelButton.setEnabled(mIsEnabled);
                mOkButton.setEnabled(mIsEnabled);
            }
        }
        
        /**
         * Submits the form. It gathers the filled fields into query parameters, stores them
         * through AuthorizationDB2, starts AuthorizationProcessor2 with itself as the listener,
         * and then reacts to the outcome.
         */
        private class Print2DigDialogOkListener implements View.OnClickListener, AuthorizationProcessor2.IOnAuthorizationProcessListener
        {
            private static final boolean enableRequiredFieldsValidation = false;
            /**
             * The views added by the dialog builder, in form order, each tagged with its Field.
             */
            private ArrayList<View> mViewsToCheck;

            public Print2DigDialogOkListener(ArrayList<View> viewsToCheck)
            {
                mViewsToCheck = viewsToCheck;
            }
            
            @Override
            public void onClick(View v) {
                // Empty text fields and unselected spinners are left out rather than sent with
                // empty values.
                Iterator<View> viewIt = mViewsToCheck.iterator();
                HashMap<String, String> userAuthData = new HashMap<String, String>();
                
                while (viewIt.hasNext()) {
                    View vw = viewIt.next();
                    
                    PrintToDigitalFormDescription.SectionAry.Field field = (PrintToDigitalFormDescription.SectionAry.Field)vw.getTag();
                    
                    if (field.mInputType.equalsIgnoreCase("text")) {
                        String inputText = ((EditText)vw).getText().toString().trim();
                        boolean isVerified = inputText != null && !inputText.equals("");
                        
                        if (isVerified) {
                            userAuthData.put(field.mFieldName, inputText);
                        }
                    } else if (field.mInputType.equalsIgnoreCase("select")) {
                        int selectionIndex = ((Spinner)vw).getSelectedItemPosition();
                        // Position 0 is the prompt row the adapters add and -1 means no selection,
                        // so neither counts as a choice.
                        boolean isVerified = selectionIndex != 0 && selectionIndex != -1;
                        
                        if (isVerified) {
                            if (field.mFieldName.equalsIgnoreCase("state")) {
                                PrintToDigitalFormDescription.SectionAry.StateSelectionField stateField = (PrintToDigitalFormDescription.SectionAry.StateSelectionField)field;
                                // Spinner positions are shifted by the prompt row, so position 3
                                // maps to mStates index 2; the state's abbreviation is what gets
                                // sent.
                                userAuthData.put(field.mFieldName, stateField.mStates.get(selectionIndex - 1).getAbbreviation());
                            } else if (field.mFieldName.equalsIgnoreCase("country")) {
                                PrintToDigitalFormDescription.SectionAry.CountrySelectionField countryField = (PrintToDigitalFormDescription.SectionAry.CountrySelectionField)field;
                                // Same shift for countries; the ISO code is what gets sent.
                                userAuthData.put(field.mFieldName, countryField.mCountries.get(selectionIndex - 1).getIsoCode());
                            }
                        }
                    }
                }
                
                // Parameters follow HashMap iteration order, which is unspecified, so their order
                // in the string can vary.
                Set<String> userAuthDataKeySet = userAuthData.keySet();
                Iterator<String> userAuthDataKeySetIt = userAuthDataKeySet.iterator();
                String encValue = null;
                StringBuilder authLineBuilder = new StringBuilder();
                
                // A zip field holding "12 345" and a state chosen at position 1 give
                // "&print2dig=1" plus "&zip=12+345" and "&state=" followed by the first state's
                // abbreviation, in map order.
                authLineBuilder.append("&print2dig=1");
                while (userAuthDataKeySetIt.hasNext()) {
                    String paramName = userAuthDataKeySetIt.next();
                    String paramValue = userAuthData.get(paramName);

                    authLineBuilder.append('&');
                    authLineBuilder.append(paramName);
                    authLineBuilder.append('=');

                    try {
                        encValue = URLEncoder.encode(paramValue, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    authLineBuilder.append(encValue);
                }
                
                // Inputs are disabled before the request starts. Only the failure callbacks enable
                // them again; on success the dialog is dismissed instead.
                mVariableFieldsLayout.post(new Print2DigStateSwitchRunnable(false));

                // The string is stored through AuthorizationDB2 before the processor is created,
                // and the outcome comes back through this listener's callbacks.
                if (mPrintToDigInternals.mIsPublicationLevelAuthorize) {
                    AuthorizationDB2.setMagazineAuthorizationString(authLineBuilder.toString());
                    
                    new AuthorizationProcessor2(this);
                } else {
                    AuthorizationDB2.setIssuePrintToDigAuthorizationString(mPrintToDigInternals.mIssueId, authLineBuilder.toString());
                                            
                    new AuthorizationProcessor2(mPrintToDigInternals.mIssueId, this);
                }
            }
            
            /**
             * Empties the text fields and returns the spinners to the prompt row, so no entered
             * values remain in the views.
             */
            private void clearFields()
            {
                Iterator<View> it = mViewsToCheck.iterator();
                
                while (it.hasNext()) {
                    View vw = it.next();
                    
                    PrintToDigitalFormDescription.SectionAry.Field field = (PrintToDigitalFormDescription.SectionAry.Field)vw.getTag();
                    
                    if (field.mInputType.equalsIgnoreCase("text")) {
                        ((EditText)vw).setText("");
                    } else if (field.mInputType.equalsIgnoreCase("select")) {
                        ((Spinner)vw).setSelection(0);
                    }
                }
            }
            
            /**
             * Clears any required text field that holds only whitespace and turns its hint red;
             * emptying the text is what makes the hint visible.
             */
            private void markEmptyRequiredFields()
            {
                Iterator<View> it = mViewsToCheck.iterator();
                
                while (it.hasNext()) {
                    View vw = it.next();
                    
                    PrintToDigitalFormDescription.SectionAry.Field field = (PrintToDigitalFormDescription.SectionAry.Field)vw.getTag();
                    
                    if (field.mInputType.equalsIgnoreCase("text")) {
                        if (field.mIsRequired) {
                            EditText textInputView = (EditText)vw;
                            String inputText = textInputView.getText().toString().trim();
                        
                            if (inputText == null || inputText.equals("")) {
                                textInputView.setText("");
                                textInputView.setHintTextColor(mAppResources.getColor(R.color.bg_red));
                            }
                        }
                    }
                }
            }
            
            @Override
            public void onMagazineAuthorizationSuccess() {
                openIssue();
            }
            
            @Override
            public void onAuthorizationSuccess(AuthorizationProcessor2.AuthorizationIDType authDataType, String authData) {
                openIssue();
            }
            
            @Override
            public void onIssueFreeAccess() {
                openIssue();                
            }
            
            /**
             * Shared success path for all three success callbacks: clears the inputs, posts the
             * issue or publication completion callback, and dismisses the dialog.
             */
            private void openIssue()
            {
                clearFields(); 
                if (mPrintToDigInternals.mIsPublicationLevelAuthorize) {
                    callOnPublicationPrintToDigAuthorizationCompleted();
                } else {
                    callOnIssuePrintToDigAuthorizationCompleted(mPrintToDigInternals.mIssueId);
                }
                
                mPrint2DigDialog.dismiss();
            }
            
            @Override
            public void onInvalidLoginData(List<String> missingFieldList) {
                // binarySearch below needs a sorted list, so this sort has to stay ahead of the
                // loop; the list passed in is sorted in place.
                Collections.sort(missingFieldList);
                mVariableFieldsLayout.post(new Print2DigStateSwitchRunnable(true));
                
                Iterator<View> it = mViewsToCheck.iterator();
                while (it.hasNext()) {
                    View vw = it.next();
                    
                    PrintToDigitalFormDescription.SectionAry.Field field = (PrintToDigitalFormDescription.SectionAry.Field)vw.getTag();
                    
                    // Only text fields are highlighted; a state or country named in the missing
                    // list is not marked.
                    if (field.mInputType.equalsIgnoreCase("text")) {
                        if (Collections.binarySearch(missingFieldList, field.mFieldName) >= 0) {
                            EditText textInputView = (EditText)vw;
                            textInputView.setText("");
                            textInputView.setHintTextColor(mAppResources.getColor(R.color.bg_red));
                        }
                    }
                }
            }
            
            @Override
            public void onAuthorizationNetworkError() {
                mVariableFieldsLayout.post(new Print2DigStateSwitchRunnable(true));
            }
        }
        
        public Print2DigDialogCreator(InternalData iData, PrintToDigitalFormDescription formDescription)
        {
            mPrintToDigInternals = iData;
            mFormDescription = formDescription;
        }
        
        /*
         * Invoked in main thread
         */
        @Override
        public void run() {
            GalteRoApplication app = GalteRoApplication.getInstance();
            PrintToDigitalFormDescription.SectionAry.Field field;
            ArrayList<View> inputViews = null;
            Spinner selectionField;
            EditText textField;
            View divider;
            TextView divText;
            
            // The dialog uses the last activity on the stack as its context and the authdlg2
            // layout.
            mPrint2DigDialog = new Dialog(app.getLastActivityOnStack());
            mPrint2DigDialog.setContentView(R.layout.authdlg2);
            mPrint2DigDialog.getWindow().setBackgroundDrawable(new DialogFrameDrawable());
            
            mLayoutInflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            mHelpView = (ImageView)mPrint2DigDialog.findViewById(R.id.authdlg2_helpview);
            mVariableFieldsLayout = (LinearLayout)mPrint2DigDialog.findViewById(R.id.authdlg2_inputfieldslayout);
            mHelpButton = (Button)mPrint2DigDialog.findViewById(R.id.authdlg2_header_helpbutton);
            
            // With a help bitmap, the help button shows the image over the form and tapping the
            // image hides it again; without one, the help button is hidden.
            if (mFormDescription.mHelpGraphic != null ) {
                mHelpView.setImageBitmap(mFormDescription.mHelpGraphic);
                mHelpView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        mHelpView.setVisibility(View.GONE);
                    }
                });
                mHelpButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        mHelpView.setVisibility(View.VISIBLE);
                        mHelpView.bringToFront();
                    }
                });
            } else {
                mHelpButton.setVisibility(View.GONE);
            }
            
            mCancelButton = (Button)mPrint2DigDialog.findViewById(R.id.authdlg2_cancelbutton);
            mCancelButton.setOnClickListener(mCancelButtonListener);
            mOkButton = (Button)mPrint2DigDialog.findViewById(R.id.authdlg2_okbutton);
            
            // Walks sectionAry, then section, then field in parse order, so views appear in the
            // layout in document order, each section followed by its divider.
            int sectionAryCount = mFormDescription.mSectionAryList.size();
            
            if (sectionAryCount > 0) {
                for (int i = 0; i < sectionAryCount; i++) {
                    PrintToDigitalFormDescription.SectionAry sectionAry = mFormDescription.mSectionAryList.get(i);
                    
                    int sectionCount = sectionAry.mSectionList.size();
                    
                    if (sectionCount > 0) {
                        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
                            ArrayList<PrintToDigitalFormDescription.SectionAry.Field> section = sectionAry.mSectionList.get(sectionIndex);

                            divider = null;
                            
                            int fieldCount = section.size();
                            
                            if (fieldCount > 0) {
                                for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                                    field = section.get(fieldIndex);
                                    
                                    if (field != null) {
                                        // Created on the first real field, so a form without
                                        // fields leaves it null.
                                        if (inputViews == null) {
                                            inputViews = new ArrayList<View>();
                                        }
                                        
                                        if (field.mInputType.equalsIgnoreCase("text")) {
                                            textField = (EditText)mLayoutInflater.inflate(R.layout.authdlg2text, null);
                                            textField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                    LinearLayout.LayoutParams.WRAP_CONTENT));

                                            // A required field gets an asterisk after its label in
                                            // the hint, so "Zip" becomes "Zip *".
                                            textField.setHint(field.mIsRequired ? (field.mLabel + " *") : field.mLabel); 
                                            textField.setTag(field);
                                            
                                            mVariableFieldsLayout.addView(textField);
                                            inputViews.add(textField);
                                        } else if (field.mInputType.equals("select")) {
                                            selectionField = (Spinner)mLayoutInflater.inflate(R.layout.authdlg2sel, null);
                                            
                                            // A select field not named state or country has no
                                            // adapter, so it is left out of both the dialog and
                                            // the submitted data.
                                            boolean isAddField = true;
                                            
                                            if (field.mFieldName.equalsIgnoreCase("state")) {
                                                selectionField.setAdapter(new StateSpinnerAdapter((PrintToDigitalFormDescription.SectionAry.StateSelectionField)field, mLayoutInflater));
                                            } else if (field.mFieldName.equalsIgnoreCase("country")) {
                                                selectionField.setAdapter(new CountrySpinnerAdapter((PrintToDigitalFormDescription.SectionAry.CountrySelectionField)field, mLayoutInflater));                                                
                                            } else {
                                                isAddField = false;
                                            }
                                            
                                            if (isAddField) { 
                                                selectionField.setTag(field);
                                                
                                                mVariableFieldsLayout.addView(selectionField);
                                                inputViews.add(selectionField);
                                            }
                                        }
                                    }
                                }
                            }
                            
                            // With divider style "hr", every section gets a divider after it; any
                            // other style draws none.
                            if (sectionAry.mDividerStyle.equals("hr")) {
                                View left, right;
                                
                                divider = mLayoutInflater.inflate(R.layout.authdlg2divider, null);
                                
                                // With no divider text, or for the last section, the text stays
                                // hidden and the two lines split the width equally with 6 pixel
                                // margins. Otherwise the text shows between them, so it never
                                // appears after the final section.
                                if ((sectionAry.mDividerText == null) || (sectionAry.mDividerText.length() == 0) || (sectionIndex == sectionCount - 1)) {
                                    left = divider.findViewById(R.id.dividerLeftLine);
                                    right = divider.findViewById(R.id.dividerRightLine);
                                    
                                    LinearLayout.LayoutParams lp, rp;
                                    lp = (LinearLayout.LayoutParams)left.getLayoutParams();
                                    rp = (LinearLayout.LayoutParams)right.getLayoutParams();
                                    rp.weight = 0.5f;
                                    lp.weight = 0.5f;
                                    rp.bottomMargin = 6;
                                    rp.topMargin = 6;

                                    lp.bottomMargin = 6;
                                    lp.topMargin = 6;
                                    
                                    left.setLayoutParams(lp);
                                    right.setLayoutParams(rp);
                                } else {
                                    divText = (TextView)divider.findViewById(R.id.dividerText);
                                    divText.setVisibility(View.VISIBLE);
                                    divText.setText(sectionAry.mDividerText);
                                }
                            }
                            
                            if (divider != null) {
                                mVariableFieldsLayout.addView(divider);
                            }
                        }
                    }
                }
            }
            
            // The OK listener needs the finished view list, so it is attached only after every
            // field view exists.
            mOkButton.setOnClickListener(new Print2DigDialogOkListener(inputViews));
            
            // The dialog goes to the caller through the main handler, and the listener reference
            // is kept because completion is reported later.
            callOnRequestAuthorizationFormatSuccess(mPrint2DigDialog);
        }
    }
    
    /**
     * Shows the field label as a prompt at position 0 and the states after it, so getCount is one
     * more than the list: 3 states give 4 rows, and position 2 shows mStates index 1.
     */
    private class StateSpinnerAdapter extends BaseAdapter
    {
        private PrintToDigitalFormDescription.SectionAry.StateSelectionField mField;
        private LayoutInflater mLayoutInflater;
        
        public StateSpinnerAdapter(PrintToDigitalFormDescription.SectionAry.StateSelectionField field, LayoutInflater layoutInflater)
        {
            mField = field;
            mLayoutInflater = layoutInflater;
        }
        
        @Override
        public int getCount() {
            return mField.mStates.size() + 1;
        }

        @Override
        public StateXMLHanlder.State getItem(int position) {
            return (position == 0) ? null : mField.mStates.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            
            if (convertView == null) {
                // Reuses convertView when one is given. BaseAdapter's getDropDownView falls back
                // to getView, so the drop-down rows use this same simple_spinner_item view.
                tv = (TextView)mLayoutInflater.inflate(android.R.layout.simple_spinner_item, null);
            } else {
                tv = (TextView)convertView;
            }
            
            tv.setText((position == 0) ? mField.mLabel : mField.mStates.get(position - 1).getPrintableName());
            
            return tv;
        }
        
    }
    
    /**
     * Same layout as StateSpinnerAdapter but over the country list; getItem returns null for the
     * prompt row.
     */
    private class CountrySpinnerAdapter extends BaseAdapter
    {
        private PrintToDigitalFormDescription.SectionAry.CountrySelectionField mField;
        private LayoutInflater mLayoutInflater;
        
        public CountrySpinnerAdapter(PrintToDigitalFormDescription.SectionAry.CountrySelectionField field, LayoutInflater layoutInflater)
        {
            mField = field;
            mLayoutInflater = layoutInflater;
        }
        
        @Override
        public int getCount() {
            return mField.mCountries.size() + 1;
        }

        @Override
        public CountryXMLHandler.Country getItem(int position) {
            return (position == 0) ? null : mField.mCountries.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            
            if (convertView == null) {
                tv = (TextView)mLayoutInflater.inflate(android.R.layout.simple_spinner_item, null);
            } else {
                tv = (TextView)convertView;
            }
            
            tv.setText((position == 0) ? mField.mLabel : mField.mCountries.get(position - 1).getPrintableName());
            
            return tv;
        }
        
    }
    
    /**
     * Builds the login and password dialog on the main thread. mIsUsePrint2Dig is true only when
     * it is posted from decodeFormData, after form data, help graphic and value lists are ready;
     * it decides whether the print subscriber button is offered.
     */
    private class LoginPasswordDialogCreator implements Runnable
    {
        private Dialog mLoginPasswordDialog;
        private LinearLayout mDialogLayout;
        private Button mCancelButton;
        private Button mSignInButton;
        private Button mPrintSubButton;
        private EditText mLoginEditText;
        private EditText mPasswordEditText;

        private boolean mIsPublicationLevelAuthorization;
        private boolean mIsUsePrint2Dig;
        private int mIssueId;
        
        /**
         * Empties both fields before cancelling, so no typed password is left in the views.
         */
        private View.OnClickListener mCancelListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                clearInput();
                mLoginPasswordDialog.cancel();
            }
        };
        
        /**
         * Switches to the print subscriber form: this dialog is cancelled and the form dialog is
         * posted with mFormDataResult and the same issue or publication target.
         */
        private View.OnClickListener mAlreadyPrintSubscriberListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                clearInput();
                mLoginPasswordDialog.cancel();
                InternalData iData = new InternalData();
                iData.mIsPublicationLevelAuthorize = mIsPublicationLevelAuthorization;
                iData.mIssueId = mIssueId;
                mCallbackHandler.post(new Print2DigDialogCreator(iData, mFormDataResult));                                
            }
        };
        
        public LoginPasswordDialogCreator(boolean isUsePrint2Dig, boolean isPubLevelAuthorization, int issueId) 
        {
            mIsPublicationLevelAuthorization = isPubLevelAuthorization;
            mIssueId = issueId;
            mIsUsePrint2Dig = isUsePrint2Dig;
        }
        
        /**
         * Sends the sign-in request and receives its outcome; each callback first re-enables input
         * through postInputEnable.
         */
        private class SignInListener implements View.OnClickListener, AuthorizationProcessor2.IOnAuthorizationProcessListener
        {
            @Override
            public void onClick(View v) {
                String loginStr = mLoginEditText.getText().toString();
                String pwdStr = mPasswordEditText.getText().toString();
                
                if (loginStr != null) {
                    loginStr = loginStr.trim();
                }
                
                if (pwdStr != null) {
                    pwdStr = pwdStr.trim();
                }
                
                boolean isLoginEmpty, isPwdEmpty;
                
                isLoginEmpty = loginStr == null || loginStr.equals("");
                isPwdEmpty = pwdStr == null || pwdStr.equals("");
                
                // Both values must be non-empty after trimming. Otherwise each empty field is
                // reset to "" and no request is made.
                if (!isLoginEmpty && !isPwdEmpty) {
                    mDialogLayout.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            setInputEnabled(false);
                        }
                    });
                    
                    // For the publication, login and password are URL-encoded into query text, so
                    // "a@b" becomes "a%40b"; if UTF-8 encoding throws, the raw trimmed values are
                    // used. For an issue they go unencoded to setIssueAuthorizationString.
                    if (mIsPublicationLevelAuthorization) {
                        String encLogin = loginStr;
                        String encPwd = pwdStr;
                        
                        try {
                            encLogin = URLEncoder.encode(loginStr, "UTF-8");
                            encPwd = URLEncoder.encode(pwdStr, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        
                        AuthorizationDB2.setMagazineAuthorizationString(
                                new StringBuilder ("&reader_login=")
                                    .append(encLogin)
                                    .append("&reader_password=")
                                    .append(encPwd).toString());
                        
                        new AuthorizationProcessor2(this);
                    } else {
                        AuthorizationDB2.setIssueAuthorizationString(mIssueId, loginStr, pwdStr);
                        new AuthorizationProcessor2(mIssueId, this);
                    }
                } else {
                    if (isLoginEmpty) {
                        mLoginEditText.setText("");
                    }
                    
                    if (isPwdEmpty) {
                        mPasswordEditText.setText("");
                    }
                }
            }
            
            /**
             * Posting through the dialog layout makes the enable call run on the UI thread.
             */
            private void postInputEnable()
            {
                mDialogLayout.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        setInputEnabled (true);
                    }
                });
            }
            
            /**
             * Clears the inputs, posts the matching completion callback, and dismisses the login
             * dialog.
             */
            private void openIssue()
            {
                clearInput();
                
                if (mIsPublicationLevelAuthorization) {
                    callOnPublicationPrintToDigAuthorizationCompleted();
                } else {
                    callOnIssuePrintToDigAuthorizationCompleted(mIssueId);
                }
                
                mLoginPasswordDialog.dismiss();
            }
            
            @Override
            public void onIssueFreeAccess() {
                postInputEnable();
                openIssue();
            }

            @Override
            public void onAuthorizationSuccess(AuthorizationProcessor2.AuthorizationIDType authDataType, String authData) {
                postInputEnable();
                openIssue();
            }
            
            @Override
            public void onMagazineAuthorizationSuccess() {
                postInputEnable();
                openIssue();
            }

            /**
             * Rejected credentials only re-enable the form, leaving the typed values in place for
             * correction.
             */
            @Override
            public void onInvalidLoginData(List<String> missingFieldList) {
                postInputEnable();
            }

            @Override
            public void onAuthorizationNetworkError() {
                postInputEnable();
            }
        }
        
        private void clearInput()
        {
            mLoginEditText.setText("");
            mPasswordEditText.setText("");            
        }
        
        /**
         * Covers all three buttons and both edit fields; they stay disabled while a sign-in
         * request is in flight.
         */
        private void setInputEnabled(boolean enabled)
        {
            mCancelButton.setEnabled(enabled);
            mSignInButton.setEnabled(enabled);
            mPrintSubButton.setEnabled(enabled);
            mLoginEditText.setEnabled(enabled);
            mPasswordEditText.setEnabled(enabled);
        }
        
        @Override
        public void run() {
            GalteRoApplication app = GalteRoApplication.getInstance();
            
            // Uses the authdlg1 layout; login and password are reset to empty each time the dialog
            // is built.
            mLoginPasswordDialog = new Dialog (app.getLastActivityOnStack()); 
            mLoginPasswordDialog.setContentView(R.layout.authdlg1);
            mLoginPasswordDialog.setTitle(R.string.authdlg_header1);
            mLoginPasswordDialog.getWindow().setBackgroundDrawable(new DialogFrameDrawable());
            
            mDialogLayout = (LinearLayout)mLoginPasswordDialog.findViewById(R.id.authdlg1_mainLayout);
            mCancelButton = (Button)mLoginPasswordDialog.findViewById(R.id.authdlg1_cancel);
            mSignInButton = (Button)mLoginPasswordDialog.findViewById(R.id.authdlg1_signin);
            mPrintSubButton = (Button)mLoginPasswordDialog.findViewById(R.id.authdlg1_printsubscriber);
            mLoginEditText = (EditText)mLoginPasswordDialog.findViewById(R.id.authdlg1_login);
            mLoginEditText.setText("");
            mPasswordEditText = (EditText)mLoginPasswordDialog.findViewById(R.id.authdlg1_password); 
            mPasswordEditText.setText("");
            
            mCancelButton.setOnClickListener(mCancelListener);
            
            // The print subscriber button is shown and wired only when form data was loaded;
            // otherwise it is hidden and its listener removed.
            if (mIsUsePrint2Dig) {
                mPrintSubButton.setOnClickListener(mAlreadyPrintSubscriberListener);
                mPrintSubButton.setVisibility(View.VISIBLE);
            } else {
                mPrintSubButton.setOnClickListener(null);
                mPrintSubButton.setVisibility(View.GONE);
            }
            
            mSignInButton.setOnClickListener(new SignInListener());
            
            callOnRequestAuthorizationFormatSuccess(mLoginPasswordDialog);
        }
    }    
    
    /**
     * Like the other ending callbacks, this one fires at most once: the listener is set to null
     * after it runs, so any later result is dropped.
     */
    private void callOnRequestAuthorizationFormatError()
    {
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mOnRequestAuthorizationFormatCompleteListener != null) {
                    mOnRequestAuthorizationFormatCompleteListener.onFormDataError();
                    mOnRequestAuthorizationFormatCompleteListener = null;
                }
            }
        });
    }
    
    /**
     * Unlike the other notifiers, this one keeps the listener, because the dialog it hands over
     * later reports completion through the same listener.
     */
    private void callOnRequestAuthorizationFormatSuccess(final Dialog authDialog)
    {
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mOnRequestAuthorizationFormatCompleteListener != null) {
                    mOnRequestAuthorizationFormatCompleteListener.onFormDataLoad(authDialog);
                }
            }
        });
    }
    
    /**
     * Also drops the parsed form, which ends the flow for this processor.
     */
    private void callOnPublicationPrintToDigAuthorizationCompleted()
    {
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mOnRequestAuthorizationFormatCompleteListener != null) {
                    mOnRequestAuthorizationFormatCompleteListener.onPublicationPrintToDigAuthorizationCompleted();
                    mOnRequestAuthorizationFormatCompleteListener = null;
                    mFormDataResult = null;
                }                
            }
        });
    }
    
    private void callOnIssuePrintToDigAuthorizationCompleted(final int issueId)
    {
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mOnRequestAuthorizationFormatCompleteListener != null) {
                    mOnRequestAuthorizationFormatCompleteListener.onIssuePrintToDigAuthorizationCompleted(issueId);
                    mOnRequestAuthorizationFormatCompleteListener = null;
                    mFormDataResult = null;
                }                
            }
        });    
    }
    
    /**
     * Used when the form XML parses but yields no result or no added sectionAry.
     */
    private void callOnRequestAuthorizationFormatNoFormData()
    {
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mOnRequestAuthorizationFormatCompleteListener != null) {
                    mOnRequestAuthorizationFormatCompleteListener.onNoFormDataProvided();
                    mOnRequestAuthorizationFormatCompleteListener = null;
                }
            }
        });
    }
    
    /**
     * Has the same effect as callOnRequestAuthorizationFormatError; it is used when
     * AuthorizationProcessor2 reports a network error.
     */
    private void callOnFormDataError()
    {
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (mOnRequestAuthorizationFormatCompleteListener != null) {
                    mOnRequestAuthorizationFormatCompleteListener.onFormDataError();
                    mOnRequestAuthorizationFormatCompleteListener = null;
                }                
            }
        });
    }
    
    /**
     * Starts the check at once. The result arrives on IssueLevelAuthListener, which downloads the
     * form only when the login data is invalid.
     */
    public TwoWayAuthorizationProcessor(int issueId,
            IOnRequestAuthorizationFormatCompleteListener compListener)
    {
        mOnRequestAuthorizationFormatCompleteListener = compListener;
        new AuthorizationProcessor2(issueId, new IssueLevelAuthListener(issueId));
    }
    
    /**
     * Publication-level variant; the result arrives on PublicationLevelAuthListener.
     */
    public TwoWayAuthorizationProcessor(IOnRequestAuthorizationFormatCompleteListener compListener)
    {
        mOnRequestAuthorizationFormatCompleteListener = compListener;
        new AuthorizationProcessor2(new PublicationLevelAuthListener());        
    }

    /**
     * No action is taken here.
     */
    @Override
    public void onNoSDCardListener() {
    	
    }
    
    /**
     * Only the help graphic download reaches this callback. On error both download listeners are
     * dropped and the caller gets a format error, so value-list downloads still running no longer
     * report to this object.
     */
    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        if (mFileGroupId == dsi.groupId) {
            Log.e(TAG, "onErrorDownloadListener(...) for '" + dsi.url + "'");
            mPD.removeListener(this);
            mPD.removeMemoryDownloadListener(this);
            mFileGroupId = -1;
            callOnRequestAuthorizationFormatError();
        }
    }

    /**
     * Stores the graphic's local path and tries decodeFormData; the InternalData comes back as the
     * download's user object.
     */
    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        if (mFileGroupId == dsi.groupId) {
            mPD.removeListener(this);
            mFileGroupId = -1;
            mHelpGraphicsFilename = dsi.local;
            decodeFormData((InternalData)dsi.user);
        }
    }    
    
    /**
     * A failed form or value-list download ends the flow with a format error and unregisters both
     * listeners.
     */
    @Override
    public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        if (mFormDataXMLGroupId == dmi.groupId) {
            mPD.removeListener(this);
            mPD.removeMemoryDownloadListener(this);
            mFormDataXMLGroupId = -1;
            Log.e(TAG, "onDownloadCompleteListener(...) for mFormDataXMLGroupId, url '" + dmi.url + "'");
            callOnRequestAuthorizationFormatError();
        } else if (mSelDataGroupId == dmi.groupId) {
            mPD.removeListener(this);
            mPD.removeMemoryDownloadListener(this);
            mSelDataGroupId = -1;
            Log.e(TAG, "onDownloadCompleteListener(...) for mSelDataGroupId, url '" + dmi.url + "'");
            callOnRequestAuthorizationFormatError();
        }
    }    
    
    @Override
    public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
        if (mFormDataXMLGroupId == dmi.groupId) {
            final InternalData iData = (InternalData)dmi.user;
            
            // Only the memory listener is removed here. The file listener stays registered for the
            // help graphic, and the memory listener is added again below if value lists must be
            // fetched.
            mPD.removeMemoryDownloadListener(this);
            mFormDataXMLGroupId = -1;
            
            // An empty body means there is no form, so the plain login dialog is shown without the
            // print subscriber button.
            if (dmi.data == null || dmi.data.length == 0) {
                mCallbackHandler.post(new LoginPasswordDialogCreator(false, iData.mIsPublicationLevelAuthorize, iData.mIssueId));
            } else {
                // new String decodes the bytes with the platform default charset.
                final String xmlData = new String (dmi.data);
                
                // Parsing and URL building run off the main thread; results reach the UI only
                // through mCallbackHandler posts.
                mBkThread = new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        final String EMPTY_STR = "";
                        
                        AuthorizationFormXMLHandler handler = new AuthorizationFormXMLHandler(TwoWayAuthorizationProcessor.this);
                        
                        try {
                            Xml.parse (xmlData, handler);
                        } catch (SAXException e) {
                            callOnRequestAuthorizationFormatError();
                            
                            return;
                        }
                        
                        mFormDataResult = handler.getPrintToDigitalFormDescription();
                        String helpGraphicsUrl = null;
                        
                        mSelLoadData = new SelectionLoadData();
                        
                        if (mFormDataResult != null && mFormDataResult.mSectionAryList.size() != 0) {
                            if (mFormDataResult.mHelpGraphicURL != null) {
                                // Relative paths are joined to the base URL resource, while
                                // anything starting with "http" is used as it is; "img/help.png"
                                // becomes the base URL followed by "img/help.png".
                                if (!mFormDataResult.mHelpGraphicURL.startsWith("http")) {
                                    helpGraphicsUrl = new StringBuilder(EMPTY_STR)
                                        .append(mAppResources.getString(R.string.PRINTTODIG_OBTAINFORMDATA_BASEURL))
                                        .append(mFormDataResult.mHelpGraphicURL).toString();
                                } else {
                                    helpGraphicsUrl = mFormDataResult.mHelpGraphicURL;
                                }
                            }
                            
                            for (int i = 0; i < mFormDataResult.mSectionAryList.size(); i++) {
                                PrintToDigitalFormDescription.SectionAry sectionAry = mFormDataResult.mSectionAryList.get(i);
                                
                                if (sectionAry != null) {
                                    for (int j = 0; j < sectionAry.mSectionList.size(); j++) {
                                        ArrayList<PrintToDigitalFormDescription.SectionAry.Field> section = sectionAry.mSectionList.get(j);
                                        
                                        if (section != null) {
                                            for (int k = 0; k < section.size(); k++) {
                                                PrintToDigitalFormDescription.SectionAry.Field field = section.get(k);
                                                
                                                if (field != null) {
                                                    // Collects the values_xml URLs of select fields that
                                                    // are state or country instances; each URL is made
                                                    // absolute the same way as the help graphic URL.
                                                    if (field.mInputType.equals("select")
                                                            && field instanceof PrintToDigitalFormDescription.SectionAry.SelectionField) {
                                                        if (((PrintToDigitalFormDescription.SectionAry.SelectionField)field).mValuesXMLURL != null) {
                                                            PrintToDigitalFormDescription.SectionAry.SelectionField selField = (PrintToDigitalFormDescription.SectionAry.SelectionField)field;
                                                        
                                                            if (!mSelLoadData.mUrls.contains(selField.mValuesXMLURL)) {
                                                                String fullUrl = selField.mValuesXMLURL;
                                                                
                                                                if (!fullUrl.startsWith("http")) {
                                                                    fullUrl = new StringBuilder(EMPTY_STR).append(mAppResources.getString(R.string.PRINTTODIG_OBTAINFORMDATA_BASEURL)).append(fullUrl).toString();
                                                                }
                                                                
                                                                mSelLoadData.mUrls.add(fullUrl);
                                                                // mFields is keyed by the same full URL placed in
                                                                // mUrls, so the body later stored under dmi.url can
                                                                // be matched to its field.
                                                                mSelLoadData.mFields.put(fullUrl, field);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            
                            mBkThread = null;
                            
                            // An empty filename marks the graphic as resolved, which lets
                            // decodeFormData go ahead without one.
                            if (helpGraphicsUrl == null) {
                                mHelpGraphicsFilename = EMPTY_STR;
                            }
                            
                            // With nothing to download, decoding starts at once; otherwise
                            // whichever download finishes last triggers it.
                            if (helpGraphicsUrl == null && mSelLoadData.mUrls.size() == 0) {
                                decodeFormData(iData);
                            }
                            
                            if (helpGraphicsUrl != null) {
                                // The InternalData rides along as the download's user object and
                                // comes back in onDownloadCompleteListener.
                                mFileGroupId = mPD.download(helpGraphicsUrl, true, -1, iData);
                            }
                            
                            if (mSelLoadData.mUrls.size() > 0) {
                                mSelLoadData.mPrintToDigInternalData = iData;
                                mPD.addMemoryDownloadListener(TwoWayAuthorizationProcessor.this);
                                // All value lists download as one group, and mSelLoadData comes
                                // back as the user object of each completion.
                                mSelDataGroupId = mPD.downloadGroupToMemory(mSelLoadData.mUrls, mSelLoadData);
                            }
                        } else {
                            callOnRequestAuthorizationFormatNoFormData();
                        }
                    }
                });
                
                mBkThread.start();
            }
        } else if (mSelDataGroupId == dmi.groupId) {
            // Each completion removes its URL from the pending list and stores the body. Once the
            // list is empty, after the second of two lists for example, decoding is attempted.
            SelectionLoadData loadData = (SelectionLoadData)dmi.user;
            String data = new String (dmi.data);
            
            loadData.mUrls.remove(dmi.url);
            loadData.mData.put(dmi.url, data);
            
            if (loadData.mUrls.size() == 0) {
                mPD.removeMemoryDownloadListener(this);
                mSelDataGroupId = -1;
                
                decodeFormData(loadData.mPrintToDigInternalData);
            }
        }
    }
    
    /**
     * Reached from both download paths; it continues only when mHelpGraphicsFilename is non-null
     * and no selection URL is pending. With a graphic and two lists, the calls made before the
     * last download finishes do nothing, and the last one starts the thread.
     */
    private void decodeFormData(final InternalData iData)
    {
        if (mHelpGraphicsFilename != null && mSelLoadData.mUrls.size() == 0) {
            mBkThread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    // An empty filename means there is no graphic, so mHelpGraphic stays null and
                    // the dialog hides its help button.
                    if (mHelpGraphicsFilename.length() > 0) {
                        mFormDataResult.mHelpGraphic = BitmapHelper.loadFromFile(mHelpGraphicsFilename, null);
                    }
                    
                    if (mSelLoadData.mData.size() > 0) {
                        Set<String> urlSet = mSelLoadData.mData.keySet();
                        Iterator<String> urlSetIterator = urlSet.iterator();
                        String xmlUrl;
                        String xmlData;
                        PrintToDigitalFormDescription.SectionAry.Field destField;
                        
                        while (urlSetIterator.hasNext()) {
                            xmlUrl = urlSetIterator.next();
                            xmlData = mSelLoadData.mData.get(xmlUrl);
                            destField = mSelLoadData.mFields.get(xmlUrl);
                            
                            // The field name picks the parser. The cast relies on the form parser
                            // having made each state or country field the matching subclass.
                            if (destField.mFieldName.equalsIgnoreCase("state")) {
                                StateXMLHanlder stateXMLHandler = new StateXMLHanlder();
                                PrintToDigitalFormDescription.SectionAry.StateSelectionField stateSelField = (PrintToDigitalFormDescription.SectionAry.StateSelectionField)destField;
                                
                                try {
                                    Xml.parse(xmlData, stateXMLHandler);
                                } catch (SAXException e) {
                                    // A bad values document reports a format error, and the login
                                    // dialog is never posted.
                                    callOnRequestAuthorizationFormatError();
                                    
                                    return;
                                }
                                
                                stateSelField.mStates = stateXMLHandler.getElements();
                            } else if (destField.mFieldName.equalsIgnoreCase("country")) {
                                CountryXMLHandler countryXMLHandler = new CountryXMLHandler();
                                PrintToDigitalFormDescription.SectionAry.CountrySelectionField countrySelField = (PrintToDigitalFormDescription.SectionAry.CountrySelectionField)destField;
                                
                                try {
                                    Xml.parse(xmlData, countryXMLHandler);
                                } catch (SAXException e) {
                                    callOnRequestAuthorizationFormatError();
                                    
                                    return;
                                }
                                
                                countrySelField.mCountries = countryXMLHandler.getResult();
                            }
                        }
                    }
                    
                    mBkThread = null;                    
                    // The form data is complete, so the login dialog is offered with the print
                    // subscriber button.
                    mCallbackHandler.post(new LoginPasswordDialogCreator(true, iData.mIsPublicationLevelAuthorize, iData.mIssueId));
                }
            });
            
            mBkThread.start();
        }
    }
    
    /**
     * Receives the result of the check started by the publication constructor. Success or free
     * access completes at once; invalid login data starts the form download; a network error
     * reports a form data error.
     */
    private class PublicationLevelAuthListener implements AuthorizationProcessor2.IOnAuthorizationProcessListener {

        @Override
        public void onMagazineAuthorizationSuccess() {
            callOnPublicationPrintToDigAuthorizationCompleted();            
        }

        /**
         * No action is taken for this callback at publication level.
         */
        @Override
        public void onAuthorizationSuccess(AuthorizationProcessor2.AuthorizationIDType authDataType,
                String authData) {
            
        }

        @Override
        public void onIssueFreeAccess() {
            callOnPublicationPrintToDigAuthorizationCompleted();
        }

        @Override
        public void onInvalidLoginData(List<String> missingFieldList) {
            // The downloader and resources are fetched here, the only place they are set, and this
            // object registers for both kinds of download before the request starts.
            mPD = GalteRoApplication.getParallelDownloaderInstance();
            mPD.addListener(TwoWayAuthorizationProcessor.this);
            mPD.addMemoryDownloadListener(TwoWayAuthorizationProcessor.this);
            
            mAppResources = GalteRoApplication.getInstance().getResources();
            StringBuilder urlb = new StringBuilder(mAppResources.getString(R.string.PRINTTODIG_OBTAINFORMDATA_BASEURL));
            InternalData iData = new InternalData();
            iData.mIsPublicationLevelAuthorize = true;
            iData.mIssueId = -1;
            
            // The form URL is the base URL resource plus "print2dig.php?id_publication=" and the
            // magazine_id resource.
            urlb.append("print2dig.php?id_publication=");
            urlb.append(mAppResources.getString(R.string.magazine_id));
            mFormDataXMLGroupId = mPD.downloadToMemory(urlb.toString(), iData);
        }

        @Override
        public void onAuthorizationNetworkError() {
            callOnFormDataError();
        }
    }
    
    /**
     * Receives the result of the check started by the issue constructor, and keeps the issue id
     * for the completion callback and the form URL.
     */
    private class IssueLevelAuthListener implements AuthorizationProcessor2.IOnAuthorizationProcessListener
    {
        private int mIssueId;
        
        public IssueLevelAuthListener(int issueId)
        {
            mIssueId = issueId;
        }
        
        /**
         * No action is taken for this callback at issue level.
         */
        @Override
        public void onMagazineAuthorizationSuccess() {
        }
        
        @Override
        public void onIssueFreeAccess() {
            callOnIssuePrintToDigAuthorizationCompleted(mIssueId);
        }

        @Override
        public void onAuthorizationSuccess(AuthorizationProcessor2.AuthorizationIDType authDataType,
                String authData) {
            callOnIssuePrintToDigAuthorizationCompleted(mIssueId);
        }

        @Override
        public void onInvalidLoginData(List<String> missingFieldList) {
            mPD = GalteRoApplication.getParallelDownloaderInstance();
            mPD.addListener(TwoWayAuthorizationProcessor.this);
            mPD.addMemoryDownloadListener(TwoWayAuthorizationProcessor.this);
            
            mAppResources = GalteRoApplication.getInstance().getResources();
            StringBuilder urlb = new StringBuilder(mAppResources.getString(R.string.PRINTTODIG_OBTAINFORMDATA_BASEURL));
            InternalData iData = new InternalData();
            iData.mIssueId = mIssueId;
            iData.mIsPublicationLevelAuthorize = false;
            
            // Same request keyed by the issue: issue 42 gives the base URL plus
            // "print2dig.php?id_issue=42".
            urlb.append("print2dig.php?id_issue=");
            urlb.append(mIssueId);
            mFormDataXMLGroupId = mPD.downloadToMemory(urlb.toString(), iData);
        }

        @Override
        public void onAuthorizationNetworkError() {
            callOnFormDataError();
        }
    }
}
