/*
 * Holds one subscription offer parsed from the server: scalar terms, a list of Items and a list of
 * Fields, where each Field may carry a list of SelectionValues. It moves between Android
 * components as a Parcelable. writeToParcel flattens the object into a fixed sequence of ints and
 * strings, and the private Parcel constructor reads that same sequence back, so the two must
 * always change together. Each list stays null until its first add, and the size getters report 0
 * for a null list. Booleans travel as ints, and each list is preceded by its element count.
 */
package com.galtero.downloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Subscription implements Parcelable {
	/**
	 * Android's Parcel machinery uses this hook to rebuild instances; createFromParcel delegates
	 * to the private reading constructor, and newArray only allocates.
	 */
	public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
		public Subscription createFromParcel(Parcel in) {
			return new Subscription(in);
		}

		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};
	
	private int id; 
	private String description;
	private String price;
	private String ownerType;
	private int ownerId;
	private int previewPages;
	private int previewBegin;
	private boolean includeArchives;
	private int days;
	private int delayDays;
	private String paymentMethod;
	/**
	 * Both lists stay null until addItem or addField is called, or until a parcel with a nonzero
	 * count fills them.
	 */
	private ArrayList<Item> items;
	private ArrayList<Field> fields;
	
	/**
	 * Item is an inner, non-static class, so it is created as subscription.new Item() and keeps a
	 * reference to its enclosing Subscription.
	 */
	public class Item {
		private String publicationName;
		private String issueName;
		private String subscriptionType;
	
		public String getPublicationName() {
			return publicationName;
		}
	
		public String getIssueName() {
			return issueName;
		}
	
		public String getSubscriptionType() {
			return subscriptionType;
		}
	
		public void setPublicationName(String publicationName) {
			this.publicationName = publicationName;
		}
	
		public void setIssueName(String issueName) {
			this.issueName = issueName;
		}
	
		public void setSubscriptionType(String subscriptionType) {
			this.subscriptionType = subscriptionType;
		}
	}
	
	public int getId() {
		return id;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getPrice() {
		return price;
	}
	
	public String getOwnerType() {
		return ownerType;
	}
	
	public int getOwnerId() {
		return ownerId;
	}
	
	public int getPreviewPages() {
		return previewPages;
	}
	
	public int getPreviewBegin() {
		return previewBegin;
	}
	
	public boolean isIncludeArchives() {
		return includeArchives;
	}
	
	public int getDays() {
		return days;
	}
	
	public int getDelayDays() {
		return delayDays;
	}
	
	public String getPaymentMethod() {
		return paymentMethod;
	}
		
	/**
	 * i must be below getItemSize(); with no items the list is null and this throws
	 * NullPointerException instead of IndexOutOfBoundsException.
	 */
	public Item getItemAt(int i) {
		return items.get(i);
	}
	
	public Field getFieldAt(int i) {
		return fields.get(i);
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: eleven scalars, then the item count and the
	 * items, then the field count and the fields with their nested selection values. A mismatch in
	 * order or type shifts every later read.
	 */
	private Subscription(Parcel in) 
	{
		this.id 				= in.readInt();
		this.description 		= in.readString();
		this.price				= in.readString();
		this.ownerType			= in.readString();
		this.ownerId 			= in.readInt();
		this.previewPages 		= in.readInt();
		this.previewBegin 		= in.readInt();
		// The boolean arrives as an int, and any nonzero value counts as true.
		this.includeArchives 	= in.readInt() != 0;
		this.days 				= in.readInt();
		this.delayDays 			= in.readInt();
		this.paymentMethod 		= in.readString();

		// A count of 0 leaves the list null, so a list written while empty comes back as null;
		// getItemSize still reports 0.
		int l = in.readInt();
		items = null;
	
		if (l > 0) {
			this.items = new ArrayList<Item>(l);
			Item item;
			for (int i=0; i < l; i++) {
				item = new Item();
				item.publicationName = in.readString();
				item.issueName = in.readString();
				item.subscriptionType = in.readString();
				items.add(item);
			}
		}
		
		l = in.readInt();
		fields = null;
		
		if (l > 0) {
			this.fields = new ArrayList<Field>(l);
			Field field;
			for (int i=0; i < l; i++) {
				field = new Field();
				field.fieldName = in.readString();
				field.fieldType = in.readString();
				field.description = in.readString();
				field.isFieldRequired = in.readInt() != 0;
				field.valuesXmlUrl = in.readString();
				
				int m = in.readInt();
				field.selectionValues = null;
				
				if (m > 0) {
					field.selectionValues = new ArrayList<Field.SelectionValue>(m);
					Field.SelectionValue v;
					for (int j=0; j < m; j++) {
						// SelectionValue is inner to Field, so it has to be created through the
						// field that will own it.
						v = field.new SelectionValue();
						v.id = in.readInt();
						v.orderIndex = in.readInt();
						v.printableName = in.readString();
						v.abbreviation = in.readString();
						field.selectionValues.add(v);
					}
				}
				
				fields.add(field);
			}
		}
		
	}
	
	/**
	 * Used when building a Subscription from parsed data; ints start at 0, and strings and lists
	 * start at null.
	 */
	public Subscription() 
	{}

	public int describeContents() 
	{ return 0; }

	/**
	 * Example: one item and no fields writes id, three strings, six ints with includeArchives as 1
	 * or 0, paymentMethod, then count 1, the item's three strings, and finally 0 for fields.
	 */
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(this.id);
		out.writeString(this.description);
		out.writeString(this.price);
		out.writeString(this.ownerType);
		out.writeInt(this.ownerId);
		out.writeInt(this.previewPages);
		out.writeInt(this.previewBegin);
		out.writeInt(this.includeArchives ? 1 : 0);
		out.writeInt(this.days);
		out.writeInt(this.delayDays);
		out.writeString(this.paymentMethod);
		// A null list and an empty list both write 0, which the reader turns into a null list.
		if (items != null && items.size() != 0) {
			int l = items.size();
			out.writeInt(l);
			Item item;
			for (int i=0; i < l; i++) {
				item = items.get(i);
				out.writeString(item.publicationName);
				out.writeString(item.issueName);
				out.writeString(item.subscriptionType);
			}
		}
		else
			out.writeInt(0);
		
		if (fields != null && fields.size() != 0) {
			int l = fields.size();
			out.writeInt(l);
			Field field;
			for (int i=0; i < l; i++) {
				field = fields.get(i);
				out.writeString(field.fieldName);
				out.writeString(field.fieldType);
				out.writeString(field.description);
				out.writeInt(field.isFieldRequired ? 1 : 0);
				out.writeString(field.valuesXmlUrl);
				
				// Each field writes its own selection count right after valuesXmlUrl, then for
				// each value id, orderIndex, printableName and abbreviation, the order the
				// constructor reads them back.
				if (field.selectionValues != null && field.selectionValues.size() != 0) {
					int m = field.selectionValues.size();
					out.writeInt(m);
					Field.SelectionValue v;
					for (int j=0; j < m; j++) {
						v = field.selectionValues.get(j);
						out.writeInt(v.id);
						out.writeInt(v.orderIndex);
						out.writeString(v.printableName);
						out.writeString(v.abbreviation);
					}
				}
				else
					out.writeInt(0);
			}
		}
		else
			out.writeInt(0);
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setPrice(String price) {
		this.price = price;
	}
	
	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}
	
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
	
	public void setPreviewPages(int previewPages) {
		this.previewPages = previewPages;
	}
	
	public void setPreviewBegin(int previewBegin) {
		this.previewBegin = previewBegin;
	}
	
	public void setIncludeArchives(boolean includeArchives) {
		this.includeArchives = includeArchives;
	}
	
	public void setDays(int days) {
		this.days = days;
	}
	
	public void setDelayDays(int delayDays) {
		this.delayDays = delayDays;
	}
	
	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	
	/**
	 * Creates the list on first use; duplicates are accepted and insertion order is kept, which
	 * getItemAt indexes by.
	 */
	public void addItem(Item item) {
		if (items == null)
			items = new ArrayList<Item>();
		
		items.add(item);
	}
	
	public void addField(Field field) {
		if (fields == null)
			fields = new ArrayList<Field>();
		
		fields.add(field);
	}
	
	public int getItemSize() {
		return items != null ? items.size() : 0;
	}
	
	public int getFieldSize() {
		return fields != null ? fields.size() : 0;
	}
	
	/**
	 * The members are protected, so other code in this package (the request parser) reads and
	 * assigns valuesXmlUrl and selectionValues directly, bypassing the setters.
	 */
	public class Field {
		protected String fieldName;
		protected String fieldType;
		protected String description;
		protected boolean isFieldRequired;
		protected String valuesXmlUrl;
		protected ArrayList<SelectionValue> selectionValues;
		
		public String getFieldName() {
			return fieldName;
		}
		
		public String getFieldType() {
			return fieldType;
		}
		
		public boolean isFieldRequired() {
			return isFieldRequired;
		}
		
		public String getValuesXmlUrl() {
			return valuesXmlUrl;
		}
		
		public String getDescription() {
			return description;
		}
		
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}
		
		public void setFieldType(String fieldType) {
			this.fieldType = fieldType;
		}
		
		public void setDescription(String description) {
			this.description = description;
		}
		
		public void setFieldRequired(boolean isFieldRequired) {
			this.isFieldRequired = isFieldRequired;
		}
		
		public void setValuesXmlUrl(String valuesXmlUrl) {
			this.valuesXmlUrl = valuesXmlUrl;
		}
		
		public void addSelectionValue(SelectionValue v) {
			if (selectionValues == null)
				selectionValues = new ArrayList<SelectionValue>();
			
			selectionValues.add(v);
		}
		
		public int getSelectionValueSize() {
			return selectionValues == null ? 0 : selectionValues.size();
		}
		
		/**
		 * Like getItemAt, this throws NullPointerException when no value has ever been added.
		 */
		public SelectionValue getSelectionValueAt(int i) {
			return selectionValues.get(i);
		}
		
		/**
		 * Returns the field's own list or null, so changes made through it change this field.
		 */
		public ArrayList<SelectionValue> getSelectionValues() {
			return selectionValues;
		}
		
		public class SelectionValue {
			/**
			 * Stays -1 unless setId is called or a parcel supplies a value.
			 */
			private int id = -1;
			private String printableName;
			private String abbreviation;
			private int orderIndex;
			
			public int getId() {
				return id;
			}
			
			public String getPrintableName() {
				return printableName;
			}
			
			public String getAbbreviation() {
				return abbreviation;
			}
			
			
			public int getOrderIndex() {
				return orderIndex;
			}
			
			public void setId(int id) {
				this.id = id;
			}
			
			public void setOrderIndex(int orderIndex) {
				this.orderIndex = orderIndex;
			}
			
			public void setPrintableName(String printableName) {
				this.printableName = printableName;
			}
			
			public void setAbbreviation(String abbreviation) {
				this.abbreviation = abbreviation;
			}
		}
	
	}
}
