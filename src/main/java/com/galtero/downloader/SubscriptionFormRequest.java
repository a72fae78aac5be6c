/*
 * Fetches the subscription offers for one issue and passes them to a listener once every
 * selectable field has its list of choices. The constructor registers with the shared
 * ParallelDownloader and starts the subscriptions XML download. On completion,
 * SubscriptionXMLHandler fills result, the distinct values_xml URLs of all fields are gathered
 * into fieldValuesTable, and one group download is started for them. Each values file is parsed by
 * SelectFieldValuesHandler into its field and then dropped from the table, and an empty table
 * triggers delivery. The two group ids, result and fieldValuesTable are the state these callbacks
 * share; a group id of -1 means that phase is not pending.
 */
package com.galtero.downloader;

import android.util.Log;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SubscriptionFormRequest implements IOnDownloadCompleteListener {
	/**
	 * The callbacks compare each incoming groupId against these two ids to tell which phase a
	 * download belongs to.
	 */
	private int subscriptionXMLGroup = -1;
	private int valuesGroup          = -1;
	private ParallelDownloader pd;
	private IOnSubscriptionsReceiveListener resultListener;
	/**
	 * Keyed by the full values URL, one entry per distinct URL, so when two fields share a URL
	 * only the last one put is kept. Entries are removed as files are handled, and an empty table
	 * means every values file is done.
	 */
	private Hashtable<String, Subscription.Field> fieldValuesTable;
	/**
	 * Created by SubscriptionXMLHandler when it meets the subscriptions element, then filled as
	 * each subscription element closes.
	 */
	private ArrayList<Subscription> result;
	private int issueId;
	
	public interface IOnSubscriptionsReceiveListener {
		public void subscriptionReceive(List<Subscription> subs);
		public void subscriptionReceiveFail();
	}
	
	public SubscriptionFormRequest(int issueId, IOnSubscriptionsReceiveListener resultListener) {
		this.issueId = issueId;
		String hardCodedPublicationUrl = Config.getHardCodedPublicationUrl(GalteRoApplication.getInstance());
		this.pd = GalteRoApplication.getParallelDownloaderInstance();
		// Registered before the download starts, so the listener is already in place when the
		// completion callback arrives.
		pd.addListener(this);
		this.resultListener = resultListener;
		subscriptionXMLGroup = pd.download(
				hardCodedPublicationUrl + "subscriptions.php?id_issue=-" + issueId, false, issueId);
	}
	
	// Keeps the parser from resolving external entities in downloaded XML
	private static void disableExternalEntities(XMLReader xr) {
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features
		}
	}
	
	/**
	 * The downloader reports downloads by group id, so each branch first checks that dsi belongs
	 * to one of this request's pending groups.
	 */
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		File             in         = null;
		XMLReader        xr         = null;
		FileInputStream  xmlStream  = null;
		boolean          succ       = false;
		
		if (subscriptionXMLGroup != -1 && dsi.groupId == subscriptionXMLGroup) {
			// Unregistering and resetting the id first makes any repeated callback for this group
			// fall through both branches.
			pd.removeListener(this);
			subscriptionXMLGroup = -1;
			in = new File(dsi.local);
			Log.v("SubscriptioFromRequest", "dsi.local1= " + dsi.local);
			
			try {
				xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				disableExternalEntities(xr);
				SubscriptionXMLHandler sxHandler = new SubscriptionXMLHandler(issueId);
				xr.setContentHandler(sxHandler);
				xmlStream = new FileInputStream(in);
	
				xr.parse(new InputSource(xmlStream));
				// Reached only if the parse finished without an exception, including a
				// NumberFormatException from a numeric attribute.
				succ = true;
	
				xmlStream.close();
			} catch (Exception e) {
				Log.v(this.getClass().getName(), "Exception on parsing rich media presence XML from server", e);
			}
			
			// The downloaded file is deleted whether or not the parse succeeded.
			in.delete();
			
			if (!succ) {
				if (resultListener != null)
					resultListener.subscriptionReceiveFail();
				return;
			}
			
			int i, j;
			Subscription s; 
			Subscription.Field f;
			
			// Example: three fields across the subscriptions, two sharing one URL and one with no
			// URL, give a table of one entry and a single download.
			for (i=0; i < result.size(); i++) {
				s = result.get(i);
				if (s.getFieldSize() > 0) {
					for (j=0; j < s.getFieldSize(); j++) {
						f = s.getFieldAt(j);
						if (f.valuesXmlUrl != null) {
							if (fieldValuesTable == null)
								fieldValuesTable = new Hashtable<String, Subscription.Field>();
							
							fieldValuesTable.put(f.valuesXmlUrl, f);
						}
					}
				}
			}
			
			if (fieldValuesTable != null) {
				ArrayList<String> valueUrls = new ArrayList<String>(fieldValuesTable.keySet());
				// Registers again because the first branch removed the listener; the values group
				// then reaches the second branch once for each downloaded file.
				pd.addListener(this);
				valuesGroup = pd.downloadGroup(valueUrls, false, 0);
			}

			else {
				// No field needs a values file, so result is delivered at once.
				if (resultListener != null)
					resultListener.subscriptionReceive(result);
			}
			
			
			
		}
		
		else if (valuesGroup != -1 && valuesGroup == dsi.groupId) {
			in = new File(dsi.local);
			Log.v("SubscriptioFromRequest", "dsi.local2= " + dsi.local);
			SelectFieldValuesHandler sfvh = null;
			
			try {
				xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				disableExternalEntities(xr);
				// The lookup works only if dsi.url is the same string used as the table key when
				// the group was started.
				sfvh = new SelectFieldValuesHandler(fieldValuesTable.get(dsi.url));
				xr.setContentHandler(sfvh);
				xmlStream = new FileInputStream(in);
	
				xr.parse(new InputSource(xmlStream));
				succ = true;
	
				xmlStream.close();
			} catch (Exception e) {
				Log.v(this.getClass().getName(), "Exception on parsing rich media presence XML from server", e);
			}
			
			in.delete();
			
			if (succ) {
				int i, j;
				Subscription s; 
				Subscription.Field f;
				
				for (i=0; i < result.size(); i++) {
					s = result.get(i);
					if (s.getFieldSize() > 0) {
						for (j=0; j < s.getFieldSize(); j++) {
							f = s.getFieldAt(j);
							if (f.getValuesXmlUrl() != null && f.getValuesXmlUrl().equals(dsi.url)) {
								// Every field whose URL matches is given the same list object, so
								// fields that share a URL share one list instance.
								f.selectionValues = sfvh.getValues();
							}
						}
					}
				}
			}
			
			// The URL is removed even when its parse failed, so completion is still reached; that
			// field keeps whatever selectionValues it had.
			fieldValuesTable.remove(dsi.url);
			
			// Delivery waits for the last URL to be handled, whatever order the files arrive in.
			if (fieldValuesTable.size() == 0 && resultListener != null) {
				pd.removeListener(this);
				valuesGroup = -1;
				resultListener.subscriptionReceive(result);
			}
		}
	}

	
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// An error on any single file of either group fails the whole request. Both ids are reset
		// so callbacks for the group's other files are then ignored.
		if ((subscriptionXMLGroup != -1 && dsi.groupId == subscriptionXMLGroup) || (valuesGroup != -1 && valuesGroup == dsi.groupId)) {
			pd.removeListener(this);
			valuesGroup = -1;
			subscriptionXMLGroup = -1;
			if (resultListener != null)
				resultListener.subscriptionReceiveFail();
		}
	}

	public void onNoSDCardListener() {}
	
	
	/**
	 * Parses a values file: an elements root whose element children each become one SelectionValue
	 * of the field given to the constructor.
	 */
	private class SelectFieldValuesHandler extends DefaultHandler {
		private Subscription.Field field;
		private Subscription.Field.SelectionValue val;
		
	    public SelectFieldValuesHandler(Subscription.Field field) {
	    	this.field = field;
	    }
	    
	    /**
	     * Returns the list that addSelectionValue fills on the field itself, not a separate copy
	     * held by the handler.
	     */
	    public ArrayList<Subscription.Field.SelectionValue> getValues() {
	    	return field.getSelectionValues();
	    }
	    
	    
		public void endElement(String uri, String name, String qName) throws SAXException {
			if (name.equals("element")) {
				// Appends the value built at the matching start tag; val is then cleared for the
				// next element.
				field.addSelectionValue(val);
				val = null;
			}
			
			super.endElement(uri, name, qName);
		}
		
		public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {

			int i, j = atts.getLength();
			String attrName, attrValue;

			if (name.equals("elements")) {
				// <elements> start
				field.selectionValues = new ArrayList<Subscription.Field.SelectionValue>();
			} 
			
			else if (name.equals("element")) {
				// <element> start element
				val = field.new SelectionValue();
				
				for (i=0; i < j; i++){
					attrName = atts.getLocalName(i);
					attrValue = atts.getValue(i);
					if (attrName.equals("id")) {
						// parseInt throws on non-numeric text, which ends the parse; the caller's
						// catch then leaves succ false.
						val.setId(Integer.parseInt(attrValue));
					} else if (attrName.equals("printable_name")) {
						val.setPrintableName(attrValue);
					} else if (attrName.equals("abbrev")) {
						val.setAbbreviation(attrValue);
					} else if (attrName.equals("order_index")) {
						val.setOrderIndex(Integer.parseInt(attrValue));
					}
				}
			}
			
			super.startElement(uri, name, qName, atts);
		}
	}
	
	
	/**
	 * Builds Subscriptions from the main XML. Each current object holds what is being built
	 * between its start and end tags, and an item or field is attached to the enclosing
	 * subscription when it closes.
	 */
	private class SubscriptionXMLHandler extends DefaultHandler {
		private int issueId;
		private Subscription currentSubscription;
		private Subscription.Item currentItem;
		private Subscription.Field currentField;
		

	    public SubscriptionXMLHandler(int issueId) {
	    	this.issueId = issueId;
	    }
	    
	    
		public void endElement(String uri, String name, String qName) throws SAXException {
			if (name.equals("subscription")) {
				if (currentSubscription != null) {
					// result must already exist, created when the subscriptions element opened.
					result.add(currentSubscription);
					currentSubscription = null;
				}
			}
			else if (name.equals("item")) {
				if (currentItem != null) {
					currentSubscription.addItem(currentItem);
					currentItem = null;
				}
			}
			else if (name.equals("field")) {
				if (currentField != null) {
					currentSubscription.addField(currentField);
					currentField = null;
				}
			}
			
			super.endElement(uri, name, qName);
		}
		
		public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
			int i;
			int j = atts.getLength();
			String attrName;
			String attrValue;

			if (name.equals("subscriptions")) {
				// <subscriptions> start
				result = new ArrayList<Subscription>();
			} 
			
			else if (name.equals("subscription")) {
				// <subscription> start element
				currentSubscription = new Subscription();
				
				for (i=0; i < j; i++){
					attrName = atts.getLocalName(i);
					attrValue = atts.getValue(i);
					if (attrName.equals("id")) {
						currentSubscription.setId(Integer.parseInt(attrValue));
					} else if (attrName.equals("description")) {
						currentSubscription.setDescription(attrValue);
					} else if (attrName.equals("price")) {
						currentSubscription.setPrice(attrValue);
					} else if (attrName.equals("owner_type")) {
						currentSubscription.setOwnerType(attrValue);
					} else if (attrName.equals("owner_id")) {
						currentSubscription.setOwnerId(Integer.parseInt(attrValue));
					} else if (attrName.equals("preview_pages")) {
						currentSubscription.setPreviewPages(Integer.parseInt(attrValue));
					} else if (attrName.equals("preview_begin")) {
						currentSubscription.setPreviewBegin(Integer.parseInt(attrValue));
					} else if (attrName.equals("include_archives")) {
						// Any value above zero means true: "1" gives true, while "0" or "-1" give
						// false.
						currentSubscription.setIncludeArchives(Integer.parseInt(attrValue) > 0);
					} else if (attrName.equals("days")) {
						currentSubscription.setDays(Integer.parseInt(attrValue));
					} else if (attrName.equals("delay_days")) {
						currentSubscription.setDelayDays(Integer.parseInt(attrValue));
					} else if (attrName.equals("allowed_payments")) {
						currentSubscription.setPaymentMethod(attrValue);
					}
				}
			}
			
			else if (name.equals("items"))
				;
			
			else if (name.equals("item")) {
				currentItem = currentSubscription.new Item();
				for (i=0; i < j; i++){
					attrName = atts.getLocalName(i);
					attrValue = atts.getValue(i);
					if (attrName.equals("publication_name")) {
						currentItem.setPublicationName(attrValue);
					} else if (attrName.equals("issue_name")) {
						currentItem.setIssueName(attrValue);
					} else if (attrName.equals("subscription_type")) {
						currentItem.setSubscriptionType(attrValue);
					}
				}
			}
			
			else if (name.equals("fields"))
				;
			
			else if (name.equals("field")) {
				currentField = currentSubscription.new Field();
				for (i=0; i < j; i++){
					attrName = atts.getLocalName(i);
					attrValue = atts.getValue(i);
					if (attrName.equals("name")) {
						currentField.setFieldName(attrValue);
					} else if (attrName.equals("description")) {
						currentField.setDescription(attrValue);
					} else if (attrName.equals("input_type")) {
						currentField.setFieldType(attrValue);
					} else if (attrName.equals("required")) {
						currentField.setFieldRequired(Integer.parseInt(attrValue) > 0);
					} else if (attrName.equals("values_xml")) {
						// The base URL is prefixed here, so this full string is both the
						// fieldValuesTable key and the value compared against dsi.url later.
						currentField.setValuesXmlUrl(Config.getHardCodedPublicationUrl(GalteRoApplication.getInstance()) + attrValue);
					}
				}
			}
			
			super.startElement(uri, name, qName, atts);
		}
	}
}
