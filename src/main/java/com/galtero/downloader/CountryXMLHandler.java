/*
 * Builds a list of Country records from a response whose root tag is "elements" and whose children
 * are "element" tags carrying attributes. startElement copies each element's attributes into a new
 * Country, and endElement appends it to the result. Elements without printable_name are dropped.
 * An element before the root, or a non-integer numcode or order_index, aborts parsing with EX.
 * getResult returns null until the root tag has been seen.
 */
package com.galtero.downloader;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CountryXMLHandler extends AbstractInterruptibleXMLHandler
{
	/**
	 * Filled in directly by the enclosing handler; the numeric fields stay 0 when their attribute
	 * is absent.
	 */
	public static class Country 
	{
		private String mIso;
		private String mName;
		private String mPrintableName;
		private String mIso3;
		private int mNumcode;
		private int mOrderIndex;
		
		public Country()
		{
			// NOOP
		}
		
		public String getIsoCode()
		{
			return mIso;
		}
		
		public String getIso3Code()
		{
			return mIso3;
		}
		
		public String getName()
		{
			return mName;
		}
		
		public String getPrintableName()
		{
			return mPrintableName;
		}
		
		public int getNumericCode()
		{
			return mNumcode;
		}

		public int getOrderIndex()
		{
			return mOrderIndex;
		}
	}


	/**
	 * The country being built between an element's start and end tags; null when it was dropped.
	 */
	private Country mCountry;
	
	private ArrayList<Country> mResult;
	
	public ArrayList<Country> getResult()
	{
		return mResult;
	}
	
	
	/**
	 * One exception instance per handler, thrown for every kind of invalid input.
	 */
	private final SAXException EX = new SAXException( "Invalid country.php response" );
	
	@Override
	public void startElement( String uri, String localName, String qName,
			Attributes attributes ) throws SAXException
	{
		super.startElement( uri, localName, qName, attributes );
		int nAttrs = attributes.getLength();

		// A second "elements" tag replaces the list and discards the countries collected so far.
		if (localName.equals( "elements" ))
		{
			// root element
			mResult = new ArrayList<Country>();
		}
		else if (localName.equals( "element" ))
		{
			// an element outside the root is invalid
			if (mResult == null)
				throw EX;

			mCountry = new Country();
			for (int i = 0; i < nAttrs; ++i)
			{
				// Matching uses local names, so namespace prefixes are ignored. Unknown attributes
				// are skipped, and every value is trimmed.
				String attName = attributes.getLocalName( i );
				String attValue = attributes.getValue( i );

				if (attName.equals( "iso" ))
				{
					mCountry.mIso = attValue.trim(); 
				}
				else if (attName.equals( "name" ))
				{
					mCountry.mName = attValue.trim();
				}
				else if (attName.equals( "printable_name" ))
				{
					mCountry.mPrintableName = attValue.trim();
				}
				else if (attName.equals( "iso3" ))
				{
					mCountry.mIso3 = attValue.trim();
				}
				else if (attName.equals( "numcode" ))
				{
					try
					{
						mCountry.mNumcode = Integer.parseInt( attValue.trim() );
					}
					catch (NumberFormatException e)
					{
						throw EX;
					}
				}
				else if (attName.equals( "order_index" ))
				{
					try
					{
						mCountry.mOrderIndex = Integer.parseInt( attValue.trim() );
					}
					catch (NumberFormatException e)
					{
						throw EX;
					}
				}
			}
			
			// printable_name is required; without it the country is discarded here, and endElement
			// adds nothing.
			if (mCountry.mPrintableName == null) mCountry = null;
		}
	}
	
	@Override
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if (localName.equals( "element" ))
		{
			// an element outside the root is invalid
			if (mResult == null)
				throw EX;
			
			if (mCountry != null)
			{
				mResult.add( mCountry );
				mCountry = null;
			}
		}
		
		// The base handler is called after this class's own handling here, the reverse of the
		// order used in startElement.
		super.endElement( uri, localName, qName );
	}

}
