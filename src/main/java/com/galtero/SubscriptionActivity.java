/*
 * Builds a subscription form from a Subscription carried in the launching Intent, checks the
 * required fields and serializes the answers to XML. onCreate inflates one TableRow per field, a
 * text row or a spinner row, and adds them in field order. The send listener relies on that order
 * to read row i back for field i. A required text field left blank stops the pass and opens a
 * dialog naming that field. Otherwise the name/value pairs become a subscription_import document,
 * handed to PostUserDataRunnable on a new thread.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galtero.downloader.CountryXMLHandler;
import com.galtero.downloader.StateXMLHanlder;
import com.galtero.downloader.SubscriptionsDownloader.CountrySelField;
import com.galtero.downloader.SubscriptionsDownloader.Field;
import com.galtero.downloader.SubscriptionsDownloader.StateSelField;
import com.galtero.downloader.SubscriptionsDownloader.Subscription;
import com.jalrevo.theactuary.R;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SubscriptionActivity extends ManagedActivity {
	public static final String KEY_ISSUEID= "issueId";
	public static final String KEY_ITEMINDEX = "itemIndex";
	public static final String KEY_SUBSCRIPTIONDATA = "subData";
	
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Dialog id shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private final static int REQUIREDFIELDMISSING_DIALOG = 1;
	
	private TableLayout subscriptionFormLayout;
	private Button sendUserFormButton;
	private Subscription subscription;
	private LayoutInflater mLI;
	
	/**
	 * missingFieldMessage is a format string, and missingFieldDesc is the description of the first
	 * blank required field, inserted each time the dialog is shown.
	 */
	private String missingFieldMessage;
	private String missingFieldDesc;
	
	private int issueId;
	private int itemIndex;
	
	private PostUserDataRunnable postUserDataRunnable;
	
	/**
	 * These three values become the user, pass and subscription_id attributes of the root element.
	 */
	private String publisherLogin = "publisher_login";
	private String publisherPassword = "publisher_pass";
	private String subscriptionId = "subscription_id";
	private String postDataUrl="http://www.publication-service.example/xml/subscription_import/";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription);
		mLI = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GalteRoApplication.getInstance().getBackgroundExecutor().registerBackgroundTaskConsumer(this);
		subscriptionFormLayout = (TableLayout)findViewById(R.id.subscriptionFormLayout);
		sendUserFormButton = (Button)findViewById(R.id.sendUserDataForm);
		missingFieldMessage = getResources().getString(R.string.subscriptionRequiredFieldMissingMessage);
		
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		TableRow fieldTableRow = null;
		
		// The launching Intent must carry extras holding all three keys, with KEY_SUBSCRIPTIONDATA
		// a Subscription parcelable.
		Bundle extras = getIntent().getExtras();
		
		issueId = extras.getInt(KEY_ISSUEID);
	    itemIndex = extras.getInt(KEY_ITEMINDEX);
		Parcelable pc = extras.getParcelable(KEY_SUBSCRIPTIONDATA);
		subscription = (Subscription)pc;

		
		// Rows are added in the same order as the fields, which the send listener depends on when
		// it calls getChildAt(i).
		for(int i=0; i<subscription.getFieldListSize(); i++) {
			Field currField = subscription.getFieldAt(i);
			String inputType = currField.getInputType();
			if(inputType.equals("text")) {
				fieldTableRow = (TableRow)li.inflate(R.layout.subfield, null);
			} else if(inputType.equals("select")) {
				fieldTableRow = (TableRow)li.inflate(R.layout.subselfield, null);
			}
				
			TextView fieldDesc = (TextView)fieldTableRow.findViewById(R.id.fieldDescription);
			fieldDesc.setText(currField.getDescription());
			TextView fieldReq = (TextView)fieldTableRow.findViewById(R.id.fieldRequired);
			fieldReq.setVisibility((currField.isRequiredField())?View.VISIBLE:View.INVISIBLE);
			
			
			if (inputType.equals("text")) {
				EditText fieldInput = (EditText)fieldTableRow.findViewById(R.id.fieldInput);
				} 
			else if(inputType.equals("select")) {
				Spinner fieldSelectableInput = (Spinner)fieldTableRow.findViewById(R.id.selectionValueSpinner);
				// Only StateSelField and CountrySelField get an adapter here.
				if(currField instanceof StateSelField) {
					fieldSelectableInput.setAdapter(new StateSpinnerAdapter((StateSelField) currField));
				} else if(currField instanceof CountrySelField) {
					CountrySelField csf = (CountrySelField) currField;
					fieldSelectableInput.setAdapter(new CountrySpinnerAdapter(csf));
				} 
			}
			subscriptionFormLayout.addView(fieldTableRow);
		}
		
		sendUserFormButton.setOnClickListener(sendButtonListener);
	}
	private View.OnClickListener sendButtonListener = new View.OnClickListener() {
        
		public void onClick(View v) {	
			// Column 0 holds the field name used as the XML element name, and column 1 holds the
			// entered value.
			String[][] forXml = new String[subscription.getFieldListSize()][2];
			boolean requiredFieldMissing = false;
			Field erroneousField = null;
			for(int i=0; i < subscription.getFieldListSize(); i++) {
				Field currField = subscription.getFieldAt(i);
				String inputType = currField.getInputType();
				TableRow fieldTableRow = (TableRow)subscriptionFormLayout.getChildAt(i);
				forXml[i][0] = currField.getName();
				if(inputType.equals("text")) {
					
					EditText fieldInput = (EditText)fieldTableRow.findViewById(R.id.fieldInput);
					String inputReadTrimmed = fieldInput.getText().toString().trim();
					// Input made only of whitespace counts as blank. The loop stops at the first
					// blank required field, so later rows stay unset, but nothing is serialized in
					// that case. A blank optional field is stored as "".
					if( inputReadTrimmed.equals("") && 
						currField.isRequiredField()){
						requiredFieldMissing = true;
						erroneousField = currField;
						break;
					} else {
						forXml[i][1] = inputReadTrimmed;
					}
				} else if(inputType.equals("select")) {
					Spinner fieldSelectableInput = (Spinner)fieldTableRow.findViewById(R.id.selectionValueSpinner);
					int selectedIndex = fieldSelectableInput.getSelectedItemPosition();
					// spinner position 0 shows the field description, entries start at 1
					if(currField instanceof StateSelField) {
						StateSelField ssf = (StateSelField) currField;
						forXml[i][1] = (selectedIndex > 0) ? ssf.getStateAt(selectedIndex - 1).getPrintableName() : "";
					} else if(currField instanceof CountrySelField) {
						CountrySelField csf = (CountrySelField) currField;
						forXml[i][1] = (selectedIndex > 0) ? ((CountrySelField) currField).getCountryAt(selectedIndex - 1).getPrintableName() : "";
					}
				}
				
		        
			}
			if (requiredFieldMissing) {
				missingFieldDesc = erroneousField.getDescription();
				showDialog(REQUIREDFIELDMISSING_DIALOG);
			} else {
				// The result is a subscription_import root with method="insert" plus the three
				// credential attributes, and one child element per field holding its value.
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				String resultXml = null;
		        try {
		            serializer.setOutput(writer);
		            serializer.startDocument("UTF-8", true);
		            serializer.startTag("", "subscription_import");
		            serializer.attribute("", "user", publisherLogin);
		            serializer.attribute("", "pass", publisherPassword);
		            serializer.attribute("", "method", "insert");
		            serializer.attribute("", "subscription_id", subscriptionId);
		            for( int i = 0; i < subscription.getFieldListSize(); i++) {
		            	serializer.startTag("", forXml[i][0]);
		            	serializer.text(forXml[i][1]);
		            	serializer.endTag("", forXml[i][0]);
		            }
		            serializer.endTag("", "subscription_import");
		            serializer.endDocument();

		            // If an IOException is thrown, resultXml stays null and no thread is started.
		            resultXml = new String(writer.toString());
		            writer.close();
		        } catch (IOException e) {
		            
		        }
		        if(resultXml != null) {
		        	// The work goes to a plain new Thread, not the application's background
		        	// executor.
		        	postUserDataRunnable = new PostUserDataRunnable(resultXml);
		        	(new Thread(postUserDataRunnable)).start();
		        }
				
			}
 
		}
    };

    @Override
	protected void onDestroy() {
		GalteRoApplication.getInstance().getBackgroundExecutor().unregisterBackgroundTaskConsumer(this);
		super.onDestroy();
	}
	/**
	 * Holds the serialized XML for the thread started by the send button.
	 */
	private class PostUserDataRunnable implements Runnable {
		private String xlmData;
		  
		public PostUserDataRunnable(String data) {
			xlmData = data;
		}
		public void run() {
			//TODO: actually post given data
		}
		
	}
	
	/**
	 * Has one more item than the field has states. Position 0 shows the field description and
	 * getItem returns null for it; position k shows state k-1.
	 */
	private class StateSpinnerAdapter extends BaseAdapter {
		private StateSelField mField;
		public StateSpinnerAdapter(StateSelField field) {
			mField = field;
		}
		public int getCount() {
			return mField.getStateListSize() + 1;
		}

		public StateXMLHanlder.State getItem(int index) {
			StateXMLHanlder.State result = null;
			if(index != 0)
				result = mField.getStateAt(index - 1);
			return result;
		}

		public long getItemId(int index) {
			return index;
		}

		/**
		 * Reuses convertView when one is given, otherwise inflates the platform
		 * simple_spinner_item. Because getDropDownView is not overridden, the same view serves the
		 * dropdown.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			TextView tv;
			if( convertView == null) {
				tv = (TextView) mLI.inflate(android.R.layout.simple_spinner_item, null);	
			} else {
				tv = (TextView) convertView;
			}
			tv.setText((index == 0)?mField.getDescription():mField.getStateAt(index - 1).getPrintableName());
			return tv;
		}
		
	}
	/**
	 * Mirrors StateSpinnerAdapter for the country list, with the same reserved position 0.
	 */
	private class CountrySpinnerAdapter extends BaseAdapter {
		private CountrySelField mField;
		public CountrySpinnerAdapter(CountrySelField field) {
			mField = field;
		}
		public int getCount() {
			return mField.getCountryListSize() + 1;
		}

		public CountryXMLHandler.Country getItem(int index) {
			CountryXMLHandler.Country result = null;
			if(index != 0)
				result = mField.getCountryAt(index - 1);
			return result;
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			TextView tv;
			if( convertView == null) {
				tv = (TextView) mLI.inflate(android.R.layout.simple_spinner_item, null);	
			} else {
				tv = (TextView) convertView;
			}
			tv.setText((index == 0)?mField.getDescription():mField.getCountryAt(index - 1).getPrintableName());
			return tv;
		}
		
	}
	/**
	 * Builds the alert only once per activity, because managed dialogs are cached by id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(REQUIREDFIELDMISSING_DIALOG == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(true)
	        	   .setIcon(android.R.drawable.ic_dialog_alert);
	        builder.setMessage(String.format(missingFieldMessage, missingFieldDesc));
	        dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}    	  
        return dialog;
	}
	/**
	 * Resets the message on every show, so a reused dialog names the field that is blank now, not
	 * the one from the first time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (REQUIREDFIELDMISSING_DIALOG == id) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(String.format(missingFieldMessage, missingFieldDesc));
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}
	

}
