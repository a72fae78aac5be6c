/*
 * Fetches the authorization settings for one issue from a server and turns the XML reply into an
 * AuthorizationPreferences value that is handed to registered listeners. start builds the request
 * URL, registers this object with the shared ParallelDownloader and keeps the group id it returns.
 * The downloader's error and completion callbacks are matched against that id. On completion the
 * downloaded file is SAX-parsed by the inner handler, and listeners get either the parsed value or
 * a failure call. AuthorizationPreferences can also be moved between components as a Parcel or
 * stored as a byte array.
 */
package com.galtero.downloader;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AuthorizationProcessor implements IOnDownloadCompleteListener {
	
	/**
	 * Value object filled field by field by AuthorizationPreferencesHandler, which, as a nested
	 * class of the same outer class, writes the private fields directly.
	 */
	public static class AuthorizationPreferences implements Parcelable {
		
		public static final Parcelable.Creator<AuthorizationPreferences> CREATOR = new Parcelable.Creator<AuthorizationPreferences>() {
	        public AuthorizationPreferences createFromParcel(Parcel in) {
	            return new AuthorizationPreferences(in);
	        }

	        public AuthorizationPreferences[] newArray(int size) {
	            return new AuthorizationPreferences[size];
	        }
	    };
		
		/**
		 * Stays true until the handler sees a settings, reader or coupon element, so a reply
		 * holding only an auth element yields an empty but non-null result.
		 */
		private boolean mIsEmpty = true;
		private boolean mHasReader = false;
		private boolean mHasCoupon = false;
		private int mPreviewPages;
		private int mPreviewBegin;
		private String mRegUrl;
		private String mAllowedPayments;
		private String mId;
		private String mRemainingViews;
		private String mCouponId;
		
		/**
		 * Reads in exactly the order writeToParcel writes: three booleans as one array, two ints,
		 * then five strings. Both methods must change together.
		 */
		private AuthorizationPreferences(Parcel in) {
			boolean[] inb = new boolean[3];
			in.readBooleanArray(inb);
			mIsEmpty = inb[0];
			mHasReader = inb[1];
			mHasCoupon = inb[2];
			mPreviewPages = in.readInt();
			mPreviewBegin = in.readInt();
			mRegUrl = in.readString();
			mAllowedPayments = in.readString();
			mId = in.readString();
			mRemainingViews = in.readString();
			mCouponId = in.readString();
		}
		
		public AuthorizationPreferences() { }
		
		/**
		 * Mirrors asByteArray field for field and expects the ObjectOutputStream header it writes.
		 * Empty strings become null again because asByteArray stores null as "", so a real empty
		 * value also comes back as null. Truncated or foreign bytes raise IOException.
		 */
		public AuthorizationPreferences(byte[] binaryForm) throws IOException {
			ByteArrayInputStream bis = new ByteArrayInputStream(binaryForm);
			ObjectInputStream ois = new ObjectInputStream(bis);
			mIsEmpty = ois.readBoolean();
			mHasReader = ois.readBoolean();
			mHasCoupon = ois.readBoolean();
			mPreviewPages = ois.readInt();
			mPreviewBegin = ois.readInt();
			mRegUrl = ois.readUTF();
			if (mRegUrl.length() == 0) mRegUrl = null;
			mAllowedPayments = ois.readUTF();
			if (mAllowedPayments.length() == 0) mAllowedPayments = null;
			mId = ois.readUTF();
			if (mId.length() == 0) mId = null;
			mRemainingViews = ois.readUTF();
			if (mRemainingViews.length() == 0) mRemainingViews = null;
			mCouponId = ois.readUTF();
			if (mCouponId.length() == 0) mCouponId = null;
			ois.close();
			bis.close();
		}
		
		public int getPreviewPages() {
			return mPreviewPages;
		}
		
		public int getPreviewBegin() {
			return mPreviewBegin;
		}
		
		public String getRegUrl() {
			return mRegUrl;
		}
		
		public String getAllowedPayments() {
			return mAllowedPayments;
		}
		
		public boolean isEmpty() {
			return mIsEmpty;
		}
		
		public boolean hasReader() {
			return mHasReader;
		}
		
		public boolean hasCoupon() {
			return mHasCoupon;
		}
		
		/**
		 * Both reader and coupon elements set mId, so either flag allows the read.
		 */
		public String getId() throws IllegalStateException {
			if (!mHasReader && !mHasCoupon) throw new IllegalStateException("Request for id to response without reader/coupon data");
			return mId;
		}
		
		/**
		 * Set by reader and coupon elements alike, hence the same guard as getId.
		 */
		public String getRemainingViews() throws IllegalStateException {
			if (!mHasReader && !mHasCoupon) throw new IllegalStateException("Request for remaining views to response without reader/coupon data");
			return mRemainingViews;
		}
		
		public String getCouponId() throws IllegalStateException {
			if (!mHasCoupon) throw new IllegalStateException("Request for coupon id to no-coupon response");
			return mCouponId;
		}
		
		/**
		 * Case-insensitive prefix test on the trimmed value. For example " PayPal,card " becomes
		 * "paypal,card" and gives true, "card" gives false, and null gives false.
		 */
		public boolean validPaimentOption() {
			boolean rt = false;
			if (mAllowedPayments != null) {
				String c = mAllowedPayments.trim().toLowerCase();
				if (c.startsWith("paypal") || c.startsWith("all")) rt = true;
			}
			return rt;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeBooleanArray(new boolean[]{mIsEmpty, mHasReader, mHasCoupon});
			dest.writeInt(mPreviewPages);
			dest.writeInt(mPreviewBegin);
			dest.writeString(mRegUrl);
			dest.writeString(mAllowedPayments);
			dest.writeString(mId);
			dest.writeString(mRemainingViews);
			dest.writeString(mCouponId);
		}
		
		/**
		 * writeUTF cannot take null, so missing strings are written as "". The ObjectOutputStream
		 * is flushed before toByteArray so its buffered block data reaches bos.
		 */
		public byte[] asByteArray() throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeBoolean(mIsEmpty);
			oos.writeBoolean(mHasReader);
			oos.writeBoolean(mHasCoupon);
			oos.writeInt(mPreviewPages);
			oos.writeInt(mPreviewBegin);
			oos.writeUTF(mRegUrl == null ? "" : mRegUrl);
			oos.writeUTF(mAllowedPayments == null ? "" : mAllowedPayments);
			oos.writeUTF(mId == null ? "" : mId);
			oos.writeUTF(mRemainingViews == null ? "" : mRemainingViews);
			oos.writeUTF(mCouponId == null ? "" : mCouponId);
			oos.flush();
			bos.flush();
			byte[] rt = bos.toByteArray();
			oos.close();
			bos.close();
			return rt;
		}
		
		/**
		 * Compares every field, strings ignoring case. A null string matches only another null,
		 * and any non-AuthorizationPreferences argument or null gives false.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean rt = true;
			if (obj != null && obj instanceof AuthorizationPreferences) {
				AuthorizationPreferences op = (AuthorizationPreferences)obj;
				rt = rt && op.mIsEmpty == mIsEmpty;
				rt = rt && op.mHasReader == mHasReader;
				rt = rt && op.mHasCoupon == mHasCoupon;
				rt = rt && op.mPreviewPages == mPreviewPages;
				rt = rt && op.mPreviewBegin == mPreviewBegin;
				rt = rt && ((op.mRegUrl != null && op.mRegUrl.equalsIgnoreCase(mRegUrl)) || op.mRegUrl == null && mRegUrl == null);
				rt = rt && ((op.mAllowedPayments != null && op.mAllowedPayments.equalsIgnoreCase(mAllowedPayments)) || op.mAllowedPayments == null && mAllowedPayments == null);
				rt = rt && ((op.mId != null && op.mId.equalsIgnoreCase(mId)) || op.mId == null && mId == null);
				rt = rt && ((op.mRemainingViews != null && op.mRemainingViews.equalsIgnoreCase(mRemainingViews)) || op.mRemainingViews == null && mRemainingViews == null);
				rt = rt && ((op.mCouponId != null && op.mCouponId.equalsIgnoreCase(mCouponId)) || op.mCouponId == null && mCouponId == null);
			}else{
				rt = false;
			}
			return rt;
		}
		
	}
	
	/**
	 * Both calls carry the issue id given to the AuthorizationProcessor constructor.
	 */
	public interface IOnAuthPreferencesLoadListener {
		public void onAuthPreferencesLoad(int issueId, AuthorizationPreferences ap);
		public void onAuthPreferencesLoadFails(int issueId);
	}
	
	/**
	 * Builds the result from start tags only and expects an auth element before settings, reader
	 * or coupon. Any of those first would dereference a null mResult, and the resulting exception
	 * makes onDownloadCompleteListener report failure. A second auth element starts a new result.
	 */
	private class AuthorizationPreferencesHandler extends DefaultHandler {

		private AuthorizationPreferences mResult = null;

		public AuthorizationPreferences getAuthorizationPreferences() {
			return mResult;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(final String uri, final String localName,
				final String qName, final Attributes attributes)
				throws SAXException {

			super.startElement(uri, localName, qName, attributes);

			if (localName.equals("auth")) {

				mResult = new AuthorizationPreferences();

			} else if (localName.equals("settings")) {

				mResult.mIsEmpty = false;

				String attrName, attrValue;
				int i, j = attributes.getLength();
				for (i = 0; i < j; i++) {
					attrName = attributes.getLocalName(i);
					attrValue = attributes.getValue(i);
					if (attrName.equals("preview_pages")) {
						// A non-numeric attribute throws NumberFormatException, which ends the
						// parse as a failure.
						mResult.mPreviewPages = Integer.parseInt(attrValue);
					} else if (attrName.equals("preview_begin")) {
						mResult.mPreviewBegin = Integer.parseInt(attrValue);
					} else if (attrName.equals("reg_url")) {
						mResult.mRegUrl = attrValue.trim();
					} else if (attrName.equals("allowed_payments")) {
						mResult.mAllowedPayments = attrValue.trim();
					}
				}

			} else if (localName.equals("reader")) {

				mResult.mIsEmpty = false;
				mResult.mHasReader = true;

				String attrName, attrValue;
				int i, j = attributes.getLength();
				for (i = 0; i < j; i++) {
					attrName = attributes.getLocalName(i);
					attrValue = attributes.getValue(i);
					// The reader and coupon branches both write mId and mRemainingViews, so the
					// element that comes later in the document decides their values.
					if (attrName.equals("id")) {
						mResult.mId = attrValue.trim();
					} else if (attrName.equals("remaining_views")) {
						mResult.mRemainingViews = attrValue.trim();
					}
				}

			} else if (localName.equals("coupon")) {

				mResult.mIsEmpty = false;
				mResult.mHasCoupon = true;
				String attrName, attrValue;
				int i, j = attributes.getLength();
				for (i = 0; i < j; i++) {
					attrName = attributes.getLocalName(i);
					attrValue = attributes.getValue(i);
					if (attrName.equals("id")) {
						mResult.mId = attrValue.trim();
					} else if (attrName.equals("coupon_id")) {
						mResult.mCouponId = attrValue.trim();
					} else if (attrName.equals("remaining_views")) {
						mResult.mRemainingViews = attrValue.trim();
					}
				}

			}
		}
		
		@Override
		public void endElement(final String uri, final String localName,
				final String qName) throws SAXException {
			super.endElement(uri, localName, qName);
		}
		
	}
	
	/**
	 * Appended to Config.getAuthBaseUrl() in start.
	 */
	private static final String LOADAUTHPREFS_URL = "iLogin.php";
	
	private final String LOG_TAG = getClass().getName();
	
	private ArrayList<IOnAuthPreferencesLoadListener> mListeners = new ArrayList<IOnAuthPreferencesLoadListener>();
	
	private int mIssueId;
	
	private String mUPwd;
	private String mUName;
	
	private int mGroupId;
	/**
	 * Shared downloader taken once per instance. stop sets it to null, so start and the download
	 * callbacks must not run after stop.
	 */
	private ParallelDownloader mPD = GalteRoApplication.getParallelDownloaderInstance();
	
	/**
	 * No credentials are sent, so start adds only the issue parameter.
	 */
	public AuthorizationProcessor(int issueId) { 
		mIssueId = issueId;
		mUPwd = mUName = null;
	}
	
	public AuthorizationProcessor(int issueId, String uName, String uPwd) {
		mIssueId = issueId;
		mUName = uName;
		mUPwd = uPwd;
	}

	/**
	 * Example: issue 42 with user name "a b" gives base +
	 * "iLogin.php?id_issue=-42&reader_login=a%20b". A minus sign always precedes the issue id.
	 * Uri.encode percent-escapes the credentials so characters such as & or = cannot split the
	 * query.
	 */
	public void start() {
		StringBuilder urlb = new StringBuilder(Config.getAuthBaseUrl());
		urlb.append(LOADAUTHPREFS_URL);
		urlb.append("?id_issue=");
		urlb.append('-');
		urlb.append(mIssueId);
		if (mUName != null) {
			urlb.append("&reader_login=");
			urlb.append(Uri.encode(mUName));
		}
		if (mUPwd != null) {
			urlb.append("&reader_password=");
			urlb.append(Uri.encode(mUPwd));
		}
		mPD.addListener(this);
		// The returned group id is what the callbacks compare against to pick out this request.
		mGroupId = mPD.download(urlb.toString(), false, mIssueId);
	}

	/**
	 * Duplicates are ignored.
	 */
	public void addListener(IOnAuthPreferencesLoadListener l) {
		if (!mListeners.contains(l)) mListeners.add(l);
	}
	
	public void removeListener(IOnAuthPreferencesLoadListener l) {
		if (mListeners.contains(l)) mListeners.remove(l);
	}
	
	/**
	 * Clears listeners under the same lock the notify methods use, then detaches from the
	 * downloader.
	 */
	public void stop() {
		synchronized (mListeners) {
			mListeners.clear();
		}
		mPD.removeListener(this);
		mPD = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mListeners.clear();
		mPD = null;
	}
	
	/**
	 * Iterates while holding the lock on mListeners. A listener that calls addListener or
	 * removeListener from inside its callback changes the list during iteration and triggers
	 * ConcurrentModificationException.
	 */
	private void callOnAuthPreferencesLoad(AuthorizationPreferences ap) {
		if (mListeners != null) {
			synchronized (mListeners) {
				for (IOnAuthPreferencesLoadListener l : mListeners) {
					l.onAuthPreferencesLoad(mIssueId, ap);
				}
			}
		}
	}
	
	private void callOnAuthPreferencesLoadFails() {
		if (mListeners != null) {
			synchronized (mListeners) {
				for (IOnAuthPreferencesLoadListener l : mListeners) {
					l.onAuthPreferencesLoadFails(mIssueId);
				}
			}
		}
	}
	
	@Override
	public void onNoSDCardListener() { }

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// The downloader is shared, so events from other downloads arrive here too. Only this
		// request's group id is acted on, and unregistering stops any later events for it.
		if (mGroupId == dsi.groupId) {
			mPD.removeListener(this);
			callOnAuthPreferencesLoadFails();
		}
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Unregisters first so nothing else from the downloader reaches this object after the
		// result is known.
		if (mGroupId == dsi.groupId) {
			mPD.removeListener(this);
			AuthorizationPreferences el = null;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// external entities resolve to nothing
				xr.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				AuthorizationPreferencesHandler h = new AuthorizationPreferencesHandler();
				xr.setContentHandler(h);
				// dsi.local is the path of the downloaded reply. It is deleted only when parsing
				// completes without an exception.
				File xml = new File(dsi.local);
				FileInputStream xmlStream = new FileInputStream(xml);
				xr.parse(new InputSource(xmlStream));
				el = h.getAuthorizationPreferences();
				xmlStream.close();
				xml.delete();
			} catch (Throwable e) {
				/*FAIL PROCESSING*/
			}
			// A Throwable thrown before el is assigned, including a NullPointerException from the
			// handler, leaves el null and gives the failure callback. A document with no auth
			// element also leaves el null. If close or delete fails after parsing, el is already
			// set and the load counts as success.
			boolean succ = el != null;
			if (succ) {
				callOnAuthPreferencesLoad(el);
			}else{
				callOnAuthPreferencesLoadFails();
			}
		}
	}
	
}
