/*
 * Reads one slideshow XML document with SAX, fills the given CarouselLink with its settings and
 * slides, and writes one database row for each slide and one for the slideshow. startElement
 * copies slideshow attributes into cv and the link, opens a fresh Slide and slideCv for each
 * slide, and starts text buffering for the id, image, caption and url elements. endElement moves
 * the buffered text into the current slide and its row, inserts the slide row when a slide closes,
 * and inserts the slideshow row when the slideshow closes. Relative icon and image paths get the
 * publication URL as a prefix and are collected once each in a resource list that callers read
 * after parsing.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.structure.links.CarouselLink;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SlideshowLinkHandler extends DefaultHandler {

    private int pageId;
    private int issueId;
    private SQLiteDatabase db;
    /**
     * cv collects the slideshow row from its attributes; slideCv collects the row of the slide
     * currently open.
     */
    private ContentValues cv = new ContentValues();
    private ContentValues slideCv = new ContentValues();
    /**
     * Holds character data only while buffering is true.
     */
    private StringBuilder mBuff = new StringBuilder();

    private CarouselLink.Slide slide;

    private ArrayList<String> mResourceURLs;
    private boolean buffering;
    private String mPublicationPath;

    private CarouselLink slideshowLink;

    public SlideshowLinkHandler(int aIssueId, int aPageId, CarouselLink aLink, SQLiteDatabase aDb) {
        issueId = aIssueId;
        pageId = aPageId;
        db = aDb;
        slideshowLink = aLink;
        // Prefixed to every icon path and every relative image path.
        mPublicationPath = GalteRoApplication.getInstance().getResources().getString(R.string.PUBLICATION_URL);
    }

    /**
     * The list is created in startDocument, so this returns null before parsing starts; callers
     * get the list the handler itself fills.
     */
    public List<String> getSlideshowResourceUrls() {
        return mResourceURLs;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // SAX may split one text node across several calls, so chunks are appended rather than
        // assigned.
        if (buffering)
            mBuff.append(ch, start, length);
        super.characters(ch, start, length);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // A new list for each parsed document, so URLs from an earlier parse are not carried over.
        mResourceURLs = new ArrayList<String>();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Clearing both rows after the document ends keeps their values out of a later parse that
        // reuses this handler.
        cv.clear();
        slideCv.clear();
    }

    // Visit elements
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        if (localName.equals("slideshow")) {
            cv.clear();
            // The issue, page and link ids tie the slideshow row to its owners.
            cv.put("slideshow_iid", issueId);//needs to be inserted
            cv.put("slideshow_pid", pageId);
            cv.put("slideshow_lid", slideshowLink.getId());
            for (int i = 0; i<attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);
                String attrValue = attributes.getValue(i);
                if (attrName.equals("autoslide")) {
                    cv.put("slideshow_autoslide", attrValue);
                    // The raw string is stored, while the link gets true only for a
                    // case-insensitive "true".
                    slideshowLink.setAutoSlide(attrValue.equalsIgnoreCase("true"));
                }
                else if (attrName.equals("delay")) {
                    // Surrounding spaces are allowed, so " 5 " gives 5; non-numeric text throws
                    // NumberFormatException and stops the parse.
                    int delay = Integer.parseInt(attrValue.trim());
                    cv.put("slideshow_delay", delay);
                    slideshowLink.setDelay(delay);
                }
                else if (attrName.equals("LastPage_Option")) {
                    cv.put("slideshow_lpo", attrValue);
                    slideshowLink.setLastPageOption(attrValue);
                }
                else if (attrName.equals("left_Icon")) {
                    // For example, "icons/left.png" becomes the publication URL followed by
                    // "icons/left.png"; an empty attribute sets nothing, and contains keeps the
                    // list free of duplicates.
                    String value =mPublicationPath.concat(attrValue);
                    if (!(attrValue == null || attrValue.equals(""))) {
                        if (!mResourceURLs.contains(value)) {
                            mResourceURLs.add(value);
                        }
                        cv.put("slideshow_lefticon", value);
                        slideshowLink.setLeftIcon(value);
                    }
                }
                else if (attrName.equals("right_Icon")) {
                    String value =mPublicationPath.concat(attrValue);
                    if (!(attrValue == null || attrValue.equals(""))) {
                        if (!mResourceURLs.contains(value)) {
                            mResourceURLs.add(value);
                        }
                        cv.put("slideshow_righticon", value);
                        slideshowLink.setRightIcon(value);
                    }
                }
                else if (attrName.equals("fullscreen_icon")) {
                    String value =mPublicationPath.concat(attrValue);
                    if (!(attrValue == null || attrValue.equals(""))) {
                        if (!mResourceURLs.contains(value)) {
                            mResourceURLs.add(value);
                        }
                        cv.put("slideshow_fullscreenicon", value);
                        slideshowLink.setFullScreenIcon(value);
                    }
                }
                else if (attrName.equals("jpeg_width")) {
                    int jpgwidth = Integer.parseInt(attrValue.trim());
                    cv.put("slideshow_jpegwidth", jpgwidth);
                    slideshowLink.setJpgWidth(jpgwidth);
                }
                else if (attrName.equals("jpeg_height")) {
                    int jpgheight = Integer.parseInt(attrValue.trim());
                    cv.put("slideshow_jpegheight", jpgheight);
                    slideshowLink.setJpgHeight(jpgheight);
                }
            }
        }
        else if (localName.equals("slide")) {
            // Each slide starts from an empty row and a new object, so fields from the previous
            // slide are not inherited.
            slideCv.clear();
            slide = new CarouselLink.Slide();
            slideCv.put("slide_lid", slideshowLink.getId());
        }

        else if (localName.equals("id") ||
                 localName.equals("image") ||
                 localName.equals("caption") ||
                 localName.equals("url")) {
            // Only these four leaf elements buffer text; setLength(0) drops text left over from
            // the last one.
            buffering = true;
            mBuff.setLength(0);
        }

        super.startElement(uri, localName, qName, attributes);
    }

    // Visit endElements
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Reset on every end tag so whitespace between elements is never buffered.
        buffering = false;
        if (localName.equals("slide")) {
            // The row is written only at the end of the slide, after its child elements have
            // filled slideCv.
            db.insert("slide_table", null, slideCv);
            slideshowLink.addSlide(slide);
        } else if (localName.equals("id")) {
            String value = mBuff.toString().trim();
            if (!(value==null || value.equals(""))) {
                int id = Integer.parseInt(value.trim());
                // The row stores the trimmed string, while the Slide gets the parsed int.
                slideCv.put("slide_sid", value);
                slide.setSlideId(id);
            }
        } else if (localName.equals("caption")) {
            String value = mBuff.toString().trim();
            if (!(value==null || value.equals(""))) {
                slideCv.put("slide_text", value);
                slide.setSlideText(value);
            }
        } else if (localName.equals("image")) {
            String imagePath = mBuff.toString().trim();
            String value = imagePath;
            // Absolute http and https URLs are kept as they are; other paths get the prefix with
            // one leading slash removed, so "/img/a.jpg" and "img/a.jpg" both become the
            // publication URL plus "img/a.jpg".
            if (!(imagePath.startsWith("http://") ||
                  imagePath.startsWith("https://"))) {
                if (imagePath.startsWith("/")) {
                    value = mPublicationPath.concat(imagePath.substring(1));
                }
                else {
                    value = mPublicationPath.concat(imagePath);
                }
            }

            // Empty image text leaves the slide and its row unchanged and adds nothing to the
            // resource list.
            if (!(imagePath==null || imagePath.equals(""))) {
                slide.setSlideImage(value);
                slideCv.put("slide_source", value);
                if (!mResourceURLs.contains(value)) {
                    mResourceURLs.add(value);
                }
            }
        } else if (localName.equals("url")) {
            String value = mBuff.toString().trim();
            if (!(value==null || value.equals(""))) {
                slideCv.put("slide_url", value);
                slide.setSlideUrl(value);
            }
        } else if (localName.equals("slideshow")) {
            // The slideshow row is written after all of its slide rows, once the closing tag is
            // reached.
            db.insert("slide_show_table", null, cv);
        }
        super.endElement(uri, localName, qName);
    }
}
