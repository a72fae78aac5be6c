/*
 * Fetches the subscription offers list from a configured URL, parses and filters it on a private
 * background thread, optionally fetches the state and country option lists that form fields
 * reference, and reports one result to a listener on the main thread. The constructor starts the
 * thread and issues the first memory download. mSubscriptionsPHPLoader receives that download and
 * posts ParseSubscriptionsXMLEvent to mParseHandler. That event drops non-online items, applies
 * the Amazon payment filter, drops empty offers and sorts by price. It then either reports
 * directly or starts a group download handled by mMiscXMLLoader, which posts ParseSelectionEvent
 * once every list has arrived. mLoadGroup holds the id of the download currently awaited, and both
 * listeners ignore events for any other group.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A HandlerThread whose looper runs the XML parsing; the instance quits that looper once it has
 * delivered its first outcome.
 */
public class SubscriptionsDownloader extends HandlerThread {
	/**
	 * Receives at most one outcome per downloader, on the main thread, because the posting
	 * runnables clear mCallback after the first call.
	 */
	public static interface IOnSubscriptionsLoadListener {
		public void onSubscriptionsLoad(List<Subscription> availSubscriptions, boolean hasFreeSubscription);

		public void onSubscriptionsFailed();
	}

	private static final String TAG = "SubscriptionsDownloader";

	/**
	 * Parsed offer; SubscriptionsXMLHandler writes the fields directly, so any attribute absent
	 * from the XML leaves a number at 0 and a string at null.
	 */
	public static class Subscription {
		private int mId;
		private int mOwnerId;
		private int mPreviewPages;
		private int mPreviewBegin;
		private int mDays;
		private int mDelayDays;
		private String mDescription;
		private String mPrice;
		private String mOwnerType;
		private String mAllowedPayments;
		private boolean mIncludeArchives;

		/**
		 * Null until an items element is seen; ParseSubscriptionsXMLEvent replaces null with an
		 * empty list before filtering.
		 */
		private ArrayList<Item> mItems;
		private ArrayList<Field> mFields;

		public int getId() {
			return mId;
		}

		public int getOwnerId() {
			return mOwnerId;
		}

		public int getPreviewPagesCount() {
			return mPreviewPages;
		}

		public int getPreviewPagesBegin() {
			return mPreviewBegin;
		}

		public int getSubscriptionDays() {
			return mDays;
		}

		public int getSubscriptionDelayDays() {
			return mDelayDays;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getPrice() {
			return mPrice;
		}

		public String getOwnerType() {
			return mOwnerType;
		}

		public String getAllowedPayments() {
			return mAllowedPayments;
		}

		public boolean isIncludeArchives() {
			return mIncludeArchives;
		}

		public int getItemListSize() {
			return mItems == null ? 0 : mItems.size();
		}

		/**
		 * Returns null rather than throwing for a null list or an index outside 0..size-1, e.g.
		 * index 3 on a 3-element list.
		 */
		public Item getItemAt(int index) {
			if (mItems == null || index < 0 || index >= mItems.size())
				return null;

			return mItems.get(index);
		}

		public int getFieldListSize() {
			return mFields == null ? 0 : mFields.size();
		}

		public Field getFieldAt(int index) {
			if (mFields == null || index < 0 || index >= mFields.size())
				return null;

			return mFields.get(index);
		}
	}

	public static class Item {
		private String mPublicationName;
		private String mIssueName;
		private String mSubscriptionType;

		public String getPublicationName() {
			return mPublicationName;
		}

		public String getIssueName() {
			return mIssueName;
		}

		public String getSubscriptionType() {
			return mSubscriptionType;
		}
	}

	public static class Field {
		private String mName;
		private String mDescription;
		private String mInputType;
		private boolean mRequired;

		public String getName() {
			return mName;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getInputType() {
			return mInputType;
		}

		public boolean isRequiredField() {
			return mRequired;
		}
	}

	/**
	 * Select field named "state"; mValueXML is the absolute URL of its option list, and
	 * ParseSelectionEvent fills mStates from it.
	 */
	public static class StateSelField extends Field {
		private ArrayList<StateXMLHanlder.State> mStates;
		private String mValueXML;

		public int getStateListSize() {
			return mStates == null ? 0 : mStates.size();
		}

		public StateXMLHanlder.State getStateAt(int index) {
			if (mStates == null || index < 0 || index >= mStates.size())
				return null;

			return mStates.get(index);
		}
	}

	/**
	 * Select field named "country"; mValueXML is the absolute URL of its option list, and
	 * ParseSelectionEvent fills mCountries from it.
	 */
	public static class CountrySelField extends Field {
		private ArrayList<CountryXMLHandler.Country> mCountries;
		private String mValueXML;

		public int getCountryListSize() {
			return mCountries == null ? 0 : mCountries.size();
		}

		public CountryXMLHandler.Country getCountryAt(int index) {
			if (mCountries == null || index < 0 || index >= mCountries.size())
				return null;

			return mCountries.get(index);
		}
	}

	/**
	 * Shared state for one group download of option lists. mToLoad holds the URLs still
	 * outstanding and mXMLs collects the downloaded bodies by URL. mResultFields maps each URL to
	 * the field that receives the parsed list. The subscriptions and the free flag are carried
	 * through to the final callback.
	 */
	private class SelectionXMLoaderStructure {
		private ArrayList<String> mToLoad;
		private HashMap<String, Field> mResultFields;
		private HashMap<String, String> mXMLs;
		private ArrayList<Subscription> mSubscriptions;
		private boolean mIsFreeIssue;

		public SelectionXMLoaderStructure(ArrayList<Subscription> subscriptions, boolean isFree) {
			mToLoad = new ArrayList<String>();
			mResultFields = new HashMap<String, Field>();
			mXMLs = new HashMap<String, String>();
			mSubscriptions = subscriptions;
			mIsFreeIssue = isFree;
		}
	}

	/**
	 * SAX handler that builds the list in a fixed nesting: subscriptions, then subscription, then
	 * items/item or fields/field; an element met without its expected parent throws mEX and aborts
	 * the parse.
	 */
	private class SubscriptionsXMLHandler extends AbstractInterruptibleXMLHandler {
		/**
		 * A single exception instance created per handler and rethrown for every structural error.
		 */
		SAXException mEX;

		private ArrayList<Subscription> mResult;
		private Subscription mSub;
		private Field mField;
		private Item mItem;

		public SubscriptionsXMLHandler() {
			super();
			mEX = new SAXException("SubscriptionsXMLHandler fails!");
		}

		public ArrayList<Subscription> getResult() {
			return mResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			int attributeCount = attributes.getLength();

			// Opening a subscriptions element starts a fresh result list, and every later
			// subscription element requires it.
			if (localName.equals("subscriptions")) {
				mResult = new ArrayList<Subscription>();
			} else if (localName.equals("subscription")) {
				if (mResult == null)
					throw mEX;

				mSub = new Subscription();

				for (int i = 0; i < attributeCount; ++i) {
					String an = attributes.getLocalName(i);
					String av = attributes.getValue(i);

					if (an.equals("id")) {
						mSub.mId = Integer.parseInt(av);
					} else if (an.equals("description")) {
						mSub.mDescription = av.trim();
					} else if (an.equals("price")) {
						mSub.mPrice = av.trim();
					} else if (an.equals("owner_type")) {
						mSub.mOwnerType = av.trim();
					} else if (an.equals("owner_id")) {
						mSub.mOwnerId = Integer.parseInt(av);
					} else if (an.equals("preview_pages")) {
						mSub.mPreviewPages = Integer.parseInt(av);
					} else if (an.equals("preview_begin")) {
						mSub.mPreviewBegin = Integer.parseInt(av);
					} else if (an.equals("include_archives")) {
						// Any positive integer means true, e.g. "1" gives true and "0" gives
						// false.
						int nv = Integer.parseInt(av);

						mSub.mIncludeArchives = nv > 0;
					} else if (an.equals("days")) {
						mSub.mDays = Integer.parseInt(av);
					} else if (an.equals("delay_days")) {
						mSub.mDelayDays = Integer.parseInt(av);
					} else if (an.equals("allowed_payments")) {
						mSub.mAllowedPayments = av.trim();
					}
				}
			} else if (localName.equals("items")) {
				if (mResult == null || mSub == null)
					throw mEX;

				mSub.mItems = new ArrayList<Item>();
			} else if (localName.equals("item")) {
				if (mResult == null || mSub == null || mSub.mItems == null)
					throw mEX;

				mItem = new Item();

				for (int i = 0; i < attributeCount; ++i) {
					String an = attributes.getLocalName(i);
					String av = attributes.getValue(i);

					if (an.equals("publication_name")) {
						mItem.mPublicationName = av.trim();
					} else if (an.equals("issue_name")) {
						mItem.mIssueName = av.trim();
					} else if (an.equals("subscription_type")) {
						mItem.mSubscriptionType = av.trim();
					}
				}
			} else if (localName.equals("fields")) {
				if (mResult == null || mSub == null)
					throw mEX;

				mSub.mFields = new ArrayList<Field>();
			} else if (localName.equals("field")) {
				if (mResult == null || mSub == null || mSub.mFields == null)
					throw mEX;

				// Select inputs are typed by their name: only "state" and "country" are accepted,
				// and any other name fails the whole parse.
				if (attributes.getValue("input_type").equals("select")) {
					String fName = attributes.getValue("name");

					if (fName.equals("state")) {
						mField = new StateSelField();
					} else if (fName.equals("country")) {
						mField = new CountrySelField();
					} else {
						throw mEX;
					}
				} else {
					mField = new Field();
				}

				// Attributes are applied after the type is chosen, so input_type is stored as text
				// on both plain and select fields.
				for (int i = 0; i < attributeCount; ++i) {
					String an = attributes.getLocalName(i);
					String av = attributes.getValue(i);

					if (an.equals("name")) {
						mField.mName = av.trim();
					} else if (an.equals("description")) {
						mField.mDescription = av.trim();
					} else if (an.equals("input_type")) {
						mField.mInputType = av.trim();
					} else if (an.equals("required")) {
						int nv = Integer.parseInt(av);

						mField.mRequired = nv > 0;
					} else if (an.equals("values_xml")) {
						av = av.trim();

						// Relative paths are resolved against the publication URL
						if (!av.startsWith("http")) {
							av = mApp.getResources().getString(R.string.PUBLICATION_URL) + av;
						}

						// e.g. "states.xml" becomes the PUBLICATION_URL string followed by
						// "states.xml". Only select fields can hold such a URL, and values_xml on
						// a plain field fails the parse.
						if (mField instanceof StateSelField) {
							((StateSelField) mField).mValueXML = av;
						} else if (mField instanceof CountrySelField) {
							((CountrySelField) mField).mValueXML = av;
						} else {
							throw mEX;
						}
					}
				}
			}

			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The superclass sees the end tag before the finished object is attached to its
			// parent.
			super.endElement(uri, localName, qName);

			// Closing tags attach the finished object to its parent and clear the cursor; once
			// mSub is cleared, an items or fields element outside a subscription throws.
			if (localName.equals("subscription")) {
				if (mSub == null)
					throw mEX;

				mResult.add(mSub);
				mSub = null;
			} else if (localName.equals("item")) {
				if (mSub == null || mSub.mItems == null)
					throw mEX;

				mSub.mItems.add(mItem);
				mItem = null;
			} else if (localName.equals("field")) {
				if (mSub == null || mSub.mFields == null)
					throw mEX;

				mSub.mFields.add(mField);
				mField = null;
			}
		}
	}

	/**
	 * Runs on the parse thread with the full response body of the subscriptions request.
	 */
	private class ParseSubscriptionsXMLEvent implements Runnable {
		private String mXMLStr;

		public ParseSubscriptionsXMLEvent(String xml) {
			mXMLStr = xml;
		}

		@Override
		public void run() {
			SubscriptionsXMLHandler h = new SubscriptionsXMLHandler();
			boolean succ = true;
			// Parser errors and runtime errors, such as a NumberFormatException from an integer
			// attribute, both lead to the failure callback.
			try {
				Xml.parse(mXMLStr, h);
			} catch (SAXException ex) {
				succ = false;
			} catch (java.lang.RuntimeException ex) {
				succ = false;
			}

			if (succ) {
				ArrayList<Subscription> sub = h.getResult();

				{
					Subscription s;
					Iterator<Subscription> resultRefineIterator = sub.iterator();

					// Keeps only items whose subscription_type is "online" in any letter case; an
					// offer left with no items is removed further down.
					while (resultRefineIterator.hasNext()) {
						s = resultRefineIterator.next();

						Item item;
						if (s.mItems == null)
							s.mItems = new ArrayList<Item>();
						Iterator<Item> itemIterator = s.mItems.iterator();

						while (itemIterator.hasNext()) {
							item = itemIterator.next();
							if (!item.mSubscriptionType.equalsIgnoreCase("online"))
								itemIterator.remove();
						}
					}
				}

				// totalSubscriptions is taken before the Amazon filter, so comparing it with
				// nonAmazonSubs shows whether that filter removed every offer.
				boolean isFreeAccess;
				int totalSubscriptions;
				int nonAmazonSubs = 0;

				totalSubscriptions = sub.size();

				// With Amazon purchases enabled, offers whose allowed_payments is not "amazon" are
				// removed and counted. When the treatPaypalSubcriptionAsAmazon integer is nonzero,
				// "paypal" and "all" offers are kept as well. For example, with the flag at 0 a
				// "paypal" offer is removed and nonAmazonSubs grows by 1.
				if (mApp.isAmazonIAPEnabled()) {
					Subscription s;
					 int paypalAsAmazonFlag = mApp.getResources().getInteger(R.integer.treatPaypalSubcriptionAsAmazon);
					 boolean isPaypalSubcriptionTreatsAsAmazon = paypalAsAmazonFlag != 0 ? true : false;

					Iterator<Subscription> resultRefineIterator = sub.iterator();
					
					while (resultRefineIterator.hasNext()) {
						s = resultRefineIterator.next();
						if (!s.mAllowedPayments.equalsIgnoreCase("amazon")) {

							if(!isPaypalSubcriptionTreatsAsAmazon || 
									( !s.mAllowedPayments.equalsIgnoreCase("paypal") && !s
											.mAllowedPayments
											.equalsIgnoreCase("all")))
							{
								resultRefineIterator.remove();

								++nonAmazonSubs;
							}
						}
					}
				}

				{
					// Runs after the Amazon filter and removes any offer whose items were all
					// dropped above.
					Subscription s;
					Iterator<Subscription> resultRefineIterator = sub.iterator();

					while (resultRefineIterator.hasNext()) {
						s = resultRefineIterator.next();

						if (s.mItems.size() == 0)
							resultRefineIterator.remove();
					}	
				}
				
				// An empty list becomes null, so the listener receives null instead of an empty
				// list and no option lists are fetched.
				if (sub.size() == 0) {
					sub = null;
				} else {
					// Priced subscriptions come first, in ascending price order
					Collections.sort(sub, new Comparator<Subscription>() {
						// Prices that are missing, empty or not parseable as a float count as
						// unpriced. For example "4.99", "abc" and "1.99" sort as "1.99", "4.99",
						// "abc".
						@Override
						public int compare(Subscription lhs, Subscription rhs) {
							boolean lhsHasPrice = true;
							boolean rhsHasPrice = true;
							float lhsPrice = 0f;
							float rhsPrice = 0f;
							String lhsPriceString = lhs.getPrice();
							if (lhsPriceString == null || lhsPriceString.equals(""))
								lhsHasPrice = false;
							else {
								try {
									lhsPrice = Float.parseFloat(lhsPriceString);
								} catch (NumberFormatException e) {
									lhsHasPrice = false;
								}
							}
							String rhsPriceString = rhs.getPrice();
							if (rhsPriceString == null || rhsPriceString.equals(""))
								rhsHasPrice = false;
							else {
								try {
									rhsPrice = Float.parseFloat(rhsPriceString);
								} catch (NumberFormatException e) {
									rhsHasPrice = false;
								}
							}
							// Control reaches the final return 1 only when lhs is unpriced and rhs
							// is priced.
							if (!rhsHasPrice || lhsHasPrice) {
								if (lhsHasPrice && !rhsHasPrice)
									return -1;
								else if (!lhsHasPrice && !rhsHasPrice)
									return 0;
								else if (lhsPrice < rhsPrice)
									return -1;
								else if (lhsPrice > rhsPrice)
									return 1;
								return 0;
							}
							return 1;
						}
					});
				}

				// Stays true whenever Amazon purchases are disabled or the response held no
				// offers. It becomes false only when the Amazon filter removed every offer, e.g. 3
				// offers all paid through another channel.
				isFreeAccess = true;

				if (totalSubscriptions > 0 && totalSubscriptions == nonAmazonSubs)
					isFreeAccess = false;


				{
					Subscription s;	
					ArrayList<String> xmlUrl;
					Field f;
					SelectionXMLoaderStructure loadStructure;

					loadStructure = null;
					xmlUrl = null;

					// Collects the option list URL of every state and country field across the
					// remaining offers. xmlUrl is the download request, and loadStructure tracks
					// the same URLs to detect completion.
					for (int i = 0; sub != null && i < sub.size(); ++i) {
						s = sub.get(i);

						if (s.mFields != null && s.mFields.size() > 0) {
							for (int j = 0; j < s.mFields.size(); ++j) {
								f = s.mFields.get(j);

								if (f instanceof StateSelField) {
									StateSelField stateField = (StateSelField) f;

									if (xmlUrl == null)
										xmlUrl = new ArrayList<String>();

									xmlUrl.add(stateField.mValueXML);

									if (loadStructure == null)
										loadStructure = new SelectionXMLoaderStructure(sub, isFreeAccess);

									loadStructure.mToLoad.add(stateField.mValueXML);
									// Two fields sharing one URL map to the last one seen;
									// ParseSelectionEvent later copies the parsed list to every
									// field with that URL.
									loadStructure.mResultFields.put(stateField.mValueXML, stateField);
								} else if (f instanceof CountrySelField) {
									CountrySelField countryField = (CountrySelField) f;

									if (xmlUrl == null)
										xmlUrl = new ArrayList<String>();

									xmlUrl.add(countryField.mValueXML);

									if (loadStructure == null)
										loadStructure = new SelectionXMLoaderStructure(sub, isFreeAccess);

									loadStructure.mToLoad.add(countryField.mValueXML);
									loadStructure.mResultFields.put(countryField.mValueXML, countryField);
								}
							}
						}
					}

					// mLoadGroup takes the returned group id, which mMiscXMLLoader uses to pick
					// out this group's events.
					if (xmlUrl != null && loadStructure != null) {
						mPD.addMemoryDownloadListener(mMiscXMLLoader);
						mLoadGroup = mPD.downloadGroupToMemory(xmlUrl, loadStructure);
					} else {
						// There are no option lists to fetch, so the result goes straight to the
						// listener.
						callOnSubscriptionsLoad(sub, isFreeAccess);
					}	
				}
				
			} else {
				callOnSubscriptionsFailed();
			}
		}

	}

	/**
	 * Runs on the parse thread once every option list has been downloaded. It parses each list
	 * into its mapped field, shares the results with all fields, then reports.
	 */
	private class ParseSelectionEvent implements Runnable {
		private SelectionXMLoaderStructure mLoadStructure;

		public ParseSelectionEvent(SelectionXMLoaderStructure loaderStructure) {
			mLoadStructure = loaderStructure;
		}
		@Override
		public void run() {
			// Iterates distinct URLs, so each list is parsed once even when several fields
			// reference it.
			Set<String> urls = mLoadStructure.mResultFields.keySet();

			{
				Field field;
				String xml;

				Iterator<String> urlIter = urls.iterator();
				while (urlIter.hasNext())
				{
					String url;

					url = urlIter.next();

					field = mLoadStructure.mResultFields.get(url);

					xml = mLoadStructure.mXMLs.get(url);

					if (field instanceof StateSelField) {
						StateSelField stateField = (StateSelField) field;

						{
							StateXMLHanlder sh = new StateXMLHanlder();
							// A parse failure in any list fails the whole load and skips the
							// success callback.
							try {
								Xml.parse(xml, sh);
							} catch (SAXException e) {
								callOnSubscriptionsFailed();
								return;
							}

							stateField.mStates = sh.getElements();
						}
					} else if (field instanceof CountrySelField) {
						CountrySelField countryField = (CountrySelField) field;

						{
							CountryXMLHandler ch = new CountryXMLHandler();
							try {
								Xml.parse(xml, ch);
							} catch (SAXException e) {
								callOnSubscriptionsFailed();
								return;
							}

							countryField.mCountries = ch.getResult();
						}
					} else {
						callOnSubscriptionsFailed();
						return;
					}
				}
			}
			
			// Needed because mResultFields keeps one field per URL; every other field with the
			// same URL gets that same parsed list here.
			for (Subscription s : mLoadStructure.mSubscriptions) {
				for (int j = 0; s.mFields != null && j < s.mFields.size(); ++j) {
					Field f = s.mFields.get(j);

					if (f instanceof StateSelField) {
						Field src = mLoadStructure.mResultFields.get(((StateSelField) f).mValueXML);
						if (src instanceof StateSelField)
							((StateSelField) f).mStates = ((StateSelField) src).mStates;
					} else if (f instanceof CountrySelField) {
						Field src = mLoadStructure.mResultFields.get(((CountrySelField) f).mValueXML);
						if (src instanceof CountrySelField)
							((CountrySelField) f).mCountries = ((CountrySelField) src).mCountries;
					}
				}
			}

			callOnSubscriptionsLoad(mLoadStructure.mSubscriptions, mLoadStructure.mIsFreeIssue);
		}
	}

	/**
	 * Handles the single subscriptions request. It acts only on the group id stored in mLoadGroup,
	 * and it unregisters itself and resets mLoadGroup to -1 before acting.
	 */
	private IOnDownloadToMemoryCompleteListener mSubscriptionsPHPLoader = new IOnDownloadToMemoryCompleteListener() {
		@Override
		public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			if (mLoadGroup == dmi.groupId) {
				mPD.removeMemoryDownloadListener(mSubscriptionsPHPLoader);
				mLoadGroup = -1;
				callOnSubscriptionsFailed();
			}
		}

		@Override
		public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			if (mLoadGroup == dmi.groupId) {
				mPD.removeMemoryDownloadListener(mSubscriptionsPHPLoader);
				mLoadGroup = -1;

				// An empty body counts as a failure. Otherwise the bytes are decoded with the
				// platform default charset and parsed on mParseHandler, not on the calling thread.
				if (dmi.data == null || dmi.data.length == 0)
					callOnSubscriptionsFailed();
				else
					mParseHandler.post(new ParseSubscriptionsXMLEvent(new String(dmi.data)));
			}
		}
	};

	/**
	 * Handles each option list in the group started by ParseSubscriptionsXMLEvent; a single error
	 * or empty body fails the whole load.
	 */
	private IOnDownloadToMemoryCompleteListener mMiscXMLLoader = new IOnDownloadToMemoryCompleteListener() {
		@Override
		public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			if (mLoadGroup == dmi.groupId) {
				mPD.removeMemoryDownloadListener(mMiscXMLLoader);
				mLoadGroup = -1;
				callOnSubscriptionsFailed();
			}
		}

		@Override
		public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			if (mLoadGroup == dmi.groupId) {
				if (dmi.data == null || dmi.data.length <= 0) {
					mLoadGroup = -1;
					mPD.removeMemoryDownloadListener(mMiscXMLLoader);
					callOnSubscriptionsFailed();
				} else {
					String xmlData = new String(dmi.data);
					String url = dmi.url;
					SelectionXMLoaderStructure loaderStruct = (SelectionXMLoaderStructure) dmi.user;

					// Each arrival removes its URL from mToLoad, and the group is complete when
					// the list is empty. With a state URL and a country URL, the first arrival
					// leaves 1 entry and the second leaves 0 and posts the parse.
					loaderStruct.mToLoad.remove(url);
					loaderStruct.mXMLs.put(url, xmlData);

					if (loaderStruct.mToLoad.size() == 0) {
						mLoadGroup = -1;
						mPD.removeMemoryDownloadListener(mMiscXMLLoader);
						mParseHandler.post(new ParseSelectionEvent(loaderStruct));
					}
				}
			}
		}
	};

	/**
	 * Cleared after the first delivered outcome, which turns any later callback into a no-op.
	 */
	private IOnSubscriptionsLoadListener mCallback;
	/**
	 * Group id of the download being awaited, or -1 when none is.
	 */
	private int mLoadGroup;
	/**
	 * Starts as the base subscriptions URL; the constructors append the query parameters.
	 */
	private StringBuilder mRequestBuilder;
	/**
	 * Posts parsing work to this thread's own looper.
	 */
	private Handler mParseHandler;
	/**
	 * Posts listener calls to the main thread.
	 */
	private Handler mCallbackHandler;
	private ParallelDownloader mPD;
	private GalteRoApplication mApp;

	/**
	 * Requests the offers for the publication configured as magazine_id, adding amazon=1 when
	 * Amazon purchases are enabled.
	 */
	public SubscriptionsDownloader(IOnSubscriptionsLoadListener callback) {
		super("SubscriptionsDownloader");

		// init must run first because it creates mRequestBuilder, mApp and mPD, which are used
		// below.
		init();

		mCallback = callback;

		mRequestBuilder.append("?id_publication=");
		mRequestBuilder.append(mApp.getResources().getString(R.string.magazine_id));
		if(mApp.isAmazonIAPEnabled())
			mRequestBuilder.append("&amazon=1");
		
		mLoadGroup = mPD.downloadToMemory(mRequestBuilder.toString(), null);
	}

	/**
	 * Requests offers for one issue, with idIssue appended after "id_issue=-"; for example 42
	 * gives "?id_issue=-42".
	 */
	public SubscriptionsDownloader(int idIssue, IOnSubscriptionsLoadListener callback) {
		super("SubscriptionsDownloader(" + idIssue + ")");

		init();

		mCallback = callback;

		mRequestBuilder.append("?id_issue=-");
		mRequestBuilder.append(idIssue);
		if(mApp.isAmazonIAPEnabled())
			mRequestBuilder.append("&amazon=1");
		mLoadGroup = mPD.downloadToMemory(mRequestBuilder.toString(), null);
	}

	private void init() {
		// start() must come before getLooper(), which waits until the thread has prepared its
		// looper.
		start();

		Looper lpr = getLooper();

		mParseHandler = new Handler(lpr);
		mCallbackHandler = new Handler(Looper.getMainLooper());

		mApp = GalteRoApplication.getInstance();

		mRequestBuilder = new StringBuilder(mApp.getResources().getString(R.string.SUBSCRIPTIONS_URL));

		mPD = GalteRoApplication.getParallelDownloaderInstance();
		// Registered here so the listener is in place before either constructor issues the
		// request.
		mPD.addMemoryDownloadListener(mSubscriptionsPHPLoader);

		// Remains -1 until the constructor stores the group id that downloadToMemory returns.
		mLoadGroup = -1;
	}

	/**
	 * Posts to the main thread. Only the first outcome reaches the listener; the looper is then
	 * quit, which discards messages not yet processed, and the thread is interrupted.
	 */
	private void callOnSubscriptionsFailed() {
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onSubscriptionsFailed();
					mCallback = null;
					quit();
					interrupt();
				}
			}
		});
	}

	/**
	 * Uses the same one-shot delivery as callOnSubscriptionsFailed; result is null when every
	 * offer was filtered out.
	 */
	private void callOnSubscriptionsLoad(final List<Subscription> result, final boolean isFreeSubscription) {
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onSubscriptionsLoad(result, isFreeSubscription);
					mCallback = null;
					quit();
					interrupt();
				}
			}
		});
	}
}
