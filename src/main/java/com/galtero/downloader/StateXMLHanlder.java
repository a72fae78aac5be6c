/*
 * Turns a SAX stream of <elements> holding <element> tags into a list of State records.
 * startElement creates the list when <elements> opens and builds a pending State from each
 * <element>'s attributes. endElement appends that pending State to the list and clears it, so
 * mElement is the state the two callbacks share. An <element> met before any <elements> raises EX,
 * and both callbacks run the superclass version first.
 */
package com.galtero.downloader;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StateXMLHanlder extends AbstractInterruptibleXMLHandler {
    /**
     * Read-only record whose fields are set only by the enclosing handler while parsing.
     */
    public static class State {
        private int mId;
        private String mAbbrev;
        private String mPrintableName;
        private int mOrderIndex;

        public int getId() {
            return mId;
        }

        public int getOrderIndex() {
            return mOrderIndex;
        }

        public String getPrintableName() {
            return mPrintableName;
        }

        public String getAbbreviation() {
            return mAbbrev;
        }
    }

    /**
     * One exception instance, reused for every malformed-input case below.
     */
    private final SAXException EX = new SAXException("Invalid state.php response");
    private ArrayList<State> mResult;
    private State mElement;

    /**
     * Returns null until an <elements> tag has been seen.
     */
    public ArrayList<State> getElements() {
        return mResult;
    }

    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {

        super.startElement(uri, name, qName, atts);

        final int nAttrs = atts.getLength();

        if (name.equals("elements")) {
            // <elements> start
            mResult = new ArrayList<State>();
        } else if (name.equals("element")) {
            // <element> start element
            if (mResult == null) {
                // An <element> before <elements> has no list to join, so parsing stops.
                throw EX;
            }
            
            mElement = new State();
            
            // Attributes are matched by local name, unknown names are ignored, and a repeated name
            // overwrites the earlier value.
            for (int i = 0; i < nAttrs; i++){
                final String att_name = atts.getLocalName(i);
                final String att_value = atts.getValue(i);
                if (att_name.equals("id")) {
                    try {
                        // The value is trimmed first, so " 5 " parses to 5, while "abc" throws EX.
                        mElement.mId = Integer.parseInt(att_value.trim());
                    } catch (NumberFormatException e) {
                        throw EX;
                    }
                } else if (att_name.equals("printable_name")) {
                    mElement.mPrintableName = att_value;
                } else if (att_name.equals("abbrev")) {
                    mElement.mAbbrev = att_value;
                } else if (att_name.equals("order_index")) {
                    try {
                        mElement.mOrderIndex = Integer.parseInt(att_value.trim());
                    } catch (NumberFormatException e) {
                        throw EX;
                    }
                }
            }
            
            // A record lacking abbrev or printable_name is dropped without failing the parse.
            if (mElement.mId == Integer.MIN_VALUE || 
                mElement.mOrderIndex == Integer.MIN_VALUE ||
                mElement.mAbbrev == null || 
                mElement.mPrintableName == null) {
                
                // Just ignore the element
                mElement = null;
            }
        }
    }

    public void endElement(String uri, String name, String qName) throws SAXException {

        super.endElement(uri, name, qName);

        if (name.equals("element")) {
            // <element> end

            if (mResult == null) {
                throw EX;
            }
            
            // mElement is null when the record was dropped, so nothing is added.
            if (mElement != null) {
                mResult.add(mElement);
                // Cleared so that a second </element> cannot add the same record twice.
                mElement = null;
            }
        }
    }
}
