/*
 * Acts as a SAX handler that turns the link elements of one page of an issue into Link objects and
 * matching rows in the SQLite "links" table, then records how many were read in the "linksize"
 * table. When the "links" element opens, the page's old rows in both tables are deleted first. For
 * each link, video, audio, swf or slideshow element, startElement fills the shared ContentValues
 * cv with column values and builds a typed Link chosen by the numeric type code. The matching
 * endElement adds default values, appends the Link to the list and inserts cv. The two callbacks
 * rely on cv and link carrying state from one to the other, so getLinks is meaningful only after
 * the parse ends.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.CallbackLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class LinkHandler extends DefaultHandler
{
    private final String LOG_TAG = this.getClass().getName();
    /**
     * Used as the log tag by both error paths in this handler.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Last type code parsed from a "type" attribute. The switch below reads the code from cv
     * instead, which also covers the default chosen when the attribute is absent.
     */
    private int type;
    /**
     * Set in the attribute loop and handed to a RolloverLink when the type code is 12.
     */
    private int rollover_id;
    private int pageId;
    private int issueId;
    /**
     * Filled from the "link_id" attribute in the attribute loop and applied to every Link built by
     * the switch.
     */
    private int linkId;

    /**
     * Compared case-insensitively in parseCustomColor; a match, like the one-letter value below,
     * yields white instead of being parsed as hex.
     */
    private final static String LINKCOLOR_MAGIC_CONSTANT1 = "GGGGGG";
    private final static String LINKCOLOR_MAGIC_CONSTANT2 = "G";

    /**
     * Numeric values of the "type" attribute and column; the factory switch and the URL rule in
     * startElement branch on them.
     */
    private static final int LINKTYPE_REGULAR = 1;
    private static final int LINKTYPE_VIDEO_MP4 = 2;
    private static final int LINKTYPE_EMAIL = 3;
    private static final int LINKTYPE_PAGE = 4;
    private static final int LINKTYPE_AUDIO = 5;
    private static final int LINKTYPE_ARTICLE = 6;
    private static final int LINKTYPE_SWF = 7;
    private static final int LINKTYPE_HTML = 19;
    private static final int LINKTYPE_BRC = 10;
    private static final int LINKTYPE_CALLBACK = 11;
    private static final int LINKTYPE_SLIDESHOW = 17;
    private static final int LINKTYPE_ROLLOVER = 12;

    private SQLiteDatabase db;

    /**
     * Link being built for the element that is currently open. It is set in startElement and
     * consumed in endElement, and stays null when the type is unknown or the common parsing
     * failed.
     */
    private volatile Link link;
    /**
     * Stays null until the first link is stored, so getLinks returns null for a page without
     * links.
     */
    private List<Link> links;

    /**
     * One reusable row buffer. It is cleared and refilled on every link element and every closing
     * "links" element, so its contents belong only to the element being handled.
     */
    private ContentValues cv = new ContentValues();
    private Context mCaller;

    /**
     * Package-visible flag that startDocument sets to true at the start of each parse.
     */
    boolean rollowerDownloadRequired;

    /**
     * The issue and page ids tag every Link built and every row written or deleted. db must be
     * open for delete and insert for the whole parse.
     */
    public LinkHandler(final Context caller, final int issueId, final int pageId, final SQLiteDatabase db)
    {
        mCaller = caller;
        this.issueId = issueId;
        this.pageId = pageId;
        this.link = null;
        this.db = db;
    }

    /**
     * Returns the list built during parsing, in document order, or null if no link element was
     * stored.
     */
    public List<Link> getLinks()
    {
        return links;
    }

    @Override
    public void startDocument()
    {
        rollowerDownloadRequired = true;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException
    {
        boolean isVideoLink = false;
        boolean isAudioLink = false;
        boolean isFlashLink = false;

        // The "links" container is handled in the else branch at the end. Any other element is
        // ignored unless it is one of the five link-bearing names.
        if (!localName.equals("links"))
        {
            // The || chain short-circuits, so each flag is assigned only when the names before it
            // did not match. For "audio", isVideoLink is set to false, isAudioLink becomes true,
            // and isFlashLink is never reached and stays false.
            if (localName.equals("link") || (isVideoLink = localName.equals("video")) ||
                    (isAudioLink = localName.equals("audio")) || (isFlashLink = localName.equals("swf")) ||
                    localName.equals("slideshow"))
            {
                // Clearing first keeps columns from the previous link out of this row. iid and
                // pageid are then added so that the delete on "links" can find the row again.
                cv.clear();
                cv.put("iid", this.issueId);
                cv.put("pageid", this.pageId);
                // Copies known attributes into cv under their column names and skips unknown ones.
                // Numeric values are parsed here, outside the try below, so a malformed number or
                // color throws out of startElement.
                for (int i = 0, n = attributes.getLength(); i < n; i++)
                {
                    final String attrName = attributes.getLocalName(i);
                    final String attrValue = attributes.getValue(i);
                    if (attrName.equals("report_url"))
                    {
                        cv.put("report_url", attrValue);
                    }
                    else if (attrName.equals("url"))
                    {
                        // This branch and the "xml_url" branch both write "url", so if an element
                        // has both attributes, the one that comes later in attribute order wins.
                        cv.put("url", attrValue);
                    }
                    else if (attrName.equals("xml_url"))             // XML URL data can be saved into "url" column.
                    {
                        cv.put("url", attrValue);
                    }
                    else if (attrName.equals("article_id"))
                    {
                        cv.put("article_id", Integer.parseInt(attrValue));
                    }
                    else if (attrName.equals("link_id"))
                    {
                        // Also saved in the linkId field, which is later passed to Link.setId.
                        linkId = Integer.parseInt(attributes.getValue("link_id"));
                        cv.put("link_id", Integer.parseInt(attrValue));
                    }
                    else if (attrName.equals("advertiser_name"))
                    {
                        cv.put("advertiser_name", attrValue);
                    }
                    else if (attrName.equals("advertiser_id"))
                    {
                        cv.put("advertiser_id", Integer.parseInt(attrValue));
                    }
                    else if (attrName.equals("popup_size"))
                    {
                        cv.put("popup_size", attrValue);
                    }
                    else if (attrName.equals("popup"))
                    {
                        // Boolean.parseBoolean is true only for "true" in any case; any other
                        // text, such as "yes" or "1", is stored as 0.
                        boolean v = Boolean.parseBoolean(attrValue);
                        cv.put("popup", v ? 1 : 0);
                    }
                    else if (attrName.equals("mp4_url"))
                    {
                        cv.put("mp4_url", attrValue);
                    }
                    else if (attrName.equals("preview"))
                    {
                        cv.put("preview", attrValue);
                    }
                    else if (attrName.equals("name"))
                    {
                        cv.put("name", attrValue);
                    }
                    else if (attrName.equals("autostart"))
                    {
                        boolean v = Boolean.parseBoolean(attrValue);
                        cv.put("autostart", v ? 1 : 0);
                    }
                    else if (attrName.equals("closeOnFlip")) {
                        boolean v = Boolean.parseBoolean(attrValue);
                        cv.put("closeOnFlip", v ? 1 : 0);
                    }
                    else if (attrName.equals("vars")) {
                        cv.put("vars", attrValue);
                    }
                    else if(attrName.equals("callbackTopMessage")) {
                        cv.put("callbackTopMessage", attrValue);
                    }
                    else if(attrName.equals("callbackExtraField1")) {
                        cv.put("callbackExtraField1", attrValue);
                    }
                    else if(attrName.equals("callbackExtraField2")) {
                        cv.put("callbackExtraField2", attrValue);
                    }
                    else if(attrName.equals("target"))
                    {
                        cv.put("target", attrValue);
                        if (attrValue.equals("_SAFARI"))
                        {
                        }
                        else if (attrValue.equals("_safary"))
                        {
                        }
                    }
                    else if (attrName.equals("x1"))
                    {
                        final Float x1 = Float.parseFloat(attrValue);
                        cv.put("x1", x1);
                    }
                    else if (attrName.equals("y1"))
                    {
                        final Float y1 = Float.parseFloat(attrValue);
                        cv.put("y1", y1);
                    }
                    else if (attrName.equals("x2"))
                    {
                        final Float x2 = Float.parseFloat(attrValue);
                        cv.put("x2", x2);
                    }
                    else if (attrName.equals("y2"))
                    {
                        final Float y2 = Float.parseFloat(attrValue);
                        cv.put("y2", y2);
                    }
                    else if (attrName.equals("jpg_url"))
                    {
                        // The XML attribute is "jpg_url", but the column is named "jpeg_url".
                        cv.put("jpeg_url", attrValue);
                    }
                    else if (attrName.equals("alpha"))
                    {
                        cv.put("alpha", Integer.parseInt(attrValue));
                    }
                    else if (attrName.equals("color"))
                    {
                        // Stored as a packed ARGB int. For example, "FF0000" becomes opaque red
                        // via parseCustomColor.
                        cv.put("color", parseCustomColor(attrValue));
                    }
                    else if (attrName.equals("type"))
                    {
                        this.type = Integer.parseInt(attrValue);
                        cv.put("type", this.type);
                    }
                    else if (attrName.equals("rollover_id"))
                    {
                        rollover_id = Integer.parseInt(attrValue);
                        cv.put("rollover_id", rollover_id);
                    }
                    else if (attrName.equals("description"))
                    {
                        cv.put("description", attrValue);
                    }
                    else if (attrName.equals("advertiser"))
                    {
                        cv.put("advertiser", attrValue);
                    }
                    else if (attrName.equals("keeporiginalsize")) {
                        boolean v = Boolean.parseBoolean(attrValue);
                        cv.put("keeporiginalsize", v ? 1 : 0);
                    }
                    else if (attrName.equals("non_ad_name"))
                    {
                        cv.put("non_ad_name", attrValue);
                    }
                } // for

                // Picks a code from the element name when no "type" attribute exists: video gives
                // 2, audio 5, swf 7, and link or slideshow 1.
                if (!cv.containsKey("type"))      // type is absent !
                {
                    int type = 1;
                    if (isVideoLink) type = 2;
                    else if (isAudioLink) type = 5;
                    else if (isFlashLink) type = 7;
                    cv.put("type", type);
                }

                // Reset so that an unmatched type code leaves link null, and endElement then
                // stores nothing for this element.
                link = null;

                /* Factory Method Pattern. We create a specific link instance (with decent set of fiedls)
                 * depending on type */
                switch (cv.getAsInteger("type"))
                {
                    // The type code comes from cv, so the attribute values and the element-name
                    // default both reach this switch. Each case copies only the attributes its
                    // subclass needs.
                    case LINKTYPE_REGULAR:
                        RegularLink webLink = new RegularLink(this.issueId, this.pageId);
                        String target = attributes.getValue("target");
                        if(target != null)
                        {
                            webLink.setTarget(target);
                        }
                        // Passes null when "jpg_url" is absent.
                        webLink.setSmallIconUrl(attributes.getValue("jpg_url"));
                        link = webLink;
                        break;
                    case LINKTYPE_VIDEO_MP4:
                        VideoMP4Link videoMP4Link = new VideoMP4Link(this.issueId, this.pageId);
                        videoMP4Link.setUrl(attributes.getValue("mp4_url"));
                        videoMP4Link.setSmallIconUrl(attributes.getValue("jpg_url"));
                        String autostart = attributes.getValue("autostart");   // can be autostart="true" or autostart="false"
                        // A missing attribute means false, the same result that parseBoolean gives
                        // for any text other than "true".
                        videoMP4Link.setAutoPlay(autostart != null ? Boolean.parseBoolean(autostart) : false);
                        String popup = attributes.getValue("popup");           // can be popup="true" or popup="false"
                        videoMP4Link.setPopup(popup != null ? Boolean.parseBoolean(popup) : false);
                        link = videoMP4Link;
                        break;
                    case LINKTYPE_EMAIL:
                        EmailLink emailLink = new EmailLink(this.issueId, this.pageId);
                        link = emailLink;
                        break;
                    case LINKTYPE_PAGE:
                        PageLink page = new PageLink(this.issueId, this.pageId);
                        link = page;
                        break;
                    case LINKTYPE_AUDIO:
                        AudioLink audioLink = new AudioLink(this.issueId, this.pageId);
                        audioLink.setUrl(attributes.getValue("url"));
                        audioLink.setSmallIconUrl(attributes.getValue("jpg_url"));
                        link = audioLink;
                        break;
                    case LINKTYPE_ARTICLE:
                        ArticleLink articleLink = new ArticleLink(this.issueId, this.pageId);
                        // Integer.parseInt throws when "article_id" is missing. The switch is
                        // outside the try, so that exception leaves startElement.
                        articleLink.setArticleId(Integer.parseInt(attributes.getValue("article_id")));
                        link = articleLink;
                        break;
                    case LINKTYPE_SWF:
                        SWFLink swfLink = new SWFLink(this.issueId, this.pageId);
                        swfLink.setUrl(attributes.getValue("url"));
                        // A missing attribute gives false, because Boolean.parseBoolean(null)
                        // returns false.
                        swfLink.setKeepOriginalSize(Boolean.parseBoolean(attributes.getValue("keeporiginalsize")));
                        link = swfLink;
                        break;
                    case LINKTYPE_HTML:
                        HTMLLink htmllink = new HTMLLink(this.issueId, this.pageId);
                        htmllink.setUrl(attributes.getValue("url"));
                        link = htmllink;
                        break;
                    case LINKTYPE_BRC:
                        BRCLink brclink = new BRCLink(this.issueId, this.pageId);
                        brclink.setTopMessage(attributes.getValue("callbackTopMessage"));
                        brclink.setExtraField1(attributes.getValue("callbackExtraField1"));
                        brclink.setExtraField2(attributes.getValue("callbackExtraField2"));
                        link = brclink;
                        break;
                    case LINKTYPE_CALLBACK:
                        CallbackLink callbacklink = new CallbackLink(this.issueId, this.pageId);
                        callbacklink.setTopMessage(attributes.getValue("callbackTopMessage"));
                        callbacklink.setExtraField1(attributes.getValue("callbackExtraField1"));
                        callbacklink.setExtraField2(attributes.getValue("callbackExtraField2"));
                        link = callbacklink;
                        break;
                    case LINKTYPE_SLIDESHOW:
                        CarouselLink slideshowlink = new CarouselLink(this.issueId, this.pageId);
                        LinkDB.setSlideshowLinkFromFactory(slideshowlink);
                        // Reuses the popup variable declared in the video case, since both cases
                        // share the switch's scope.
                        popup = attributes.getValue("popup");                     // can be popup="true" or popup="false"
                        slideshowlink.setPopup(popup != null ? Boolean.parseBoolean(popup) : false);
                        link = slideshowlink;
                        link.setUrl(attributes.getValue("xml_url"));   // "xml_url" is URL to xml
                        break;
                    case LINKTYPE_ROLLOVER:
                        RolloverLink rolloverlink = new RolloverLink(this.issueId, this.pageId);
                        // Uses the rollover_id parsed by the attribute loop for this element. The
                        // rollover_id attribute is applied again further down to any link type.
                        rolloverlink.setRolloverId(rollover_id);
                        link = rolloverlink;
                        break;
                }

                // Everything below is common to all link types. Any exception in it is caught, and
                // the link is dropped.
                if (link != null)  // a link can be recognized
                {
                    try
                    {
                        // link_id support
                        assert (attributes.getValue("link_id") != null);
                        link.setId(linkId);

                        // Only links whose getType() is not 5, 2, 7, 19, 17 or 12 get their URL
                        // here, preferring report_url over url. The excluded types keep the URL
                        // set in the switch, or none.
                        if (link.getType() != LINKTYPE_AUDIO && link.getType() != LINKTYPE_VIDEO_MP4 &&
                            link.getType() != LINKTYPE_SWF && link.getType() != LINKTYPE_HTML &&
                            link.getType() != LINKTYPE_SLIDESHOW && link.getType() != LINKTYPE_ROLLOVER)
                        {
                            if (link != null)
                            {
                                // report_url support
                                String report_url = attributes.getValue("report_url");
                                if (report_url != null)
                                {
                                    // strip all spaces from the report URL
                                    StringBuilder s = new StringBuilder(report_url);
                                    // The index moves forward only when no character was deleted,
                                    // so runs of spaces are removed too. For example, "a  b c"
                                    // becomes "abc".
                                    for (int i = 0; i < s.length(); )
                                    {
                                        if (s.charAt(i) == ' ')
                                        {
                                            s.delete(i, i + 1);
                                        }
                                        else
                                        {
                                            i++;
                                        }
                                    }
                                    report_url = s.toString();
                                    link.setUrl(report_url);
                                }
                                else
                                {
                                    // Passes null if "url" is also missing.
                                    link.setUrl(attributes.getValue("url"));
                                }
                            } // if (link != null)
                        }

                        // Link Advertiser support
                        String advertiserId = attributes.getValue("advertiser_id");
                        if (advertiserId != null)
                        {
                            link.setAdvertiserId(Integer.parseInt(advertiserId));
                        }

                        // Omniture support
                        String omnitureString = attributes.getValue("advertiser");
                        if(omnitureString != null)
                        {
						    link.setAdvertiserOmnitureString(omnitureString);
                        }

                        // rolovers support
                        String rolloverId = attributes.getValue("rollover_id");
                        if (rolloverId != null)
                        {
                            link.setRolloverId(Integer.parseInt(rolloverId));
                        }

                        // The display name comes from "non_ad_name"; the "name" attribute is only
                        // copied into cv.
                        link.setName(attributes.getValue("non_ad_name"));

                        // link rectangle support
                        String strX1, strY1, strX2, strY2;
                        strX1 = attributes.getValue("x1");
                        // A missing coordinate becomes 0.0. endElement uses the same default for
                        // the database row.
                        link.setX1(strX1 != null ? Float.parseFloat(strX1) : 0.0f);

                        strY1 = attributes.getValue("y1");
                        link.setY1(strY1 != null ? Float.parseFloat(strY1) : 0.0f);

                        strX2 = attributes.getValue("x2");
                        link.setX2(strX2 != null ? Float.parseFloat(strX2) : 0.0f);

                        strY2 = attributes.getValue("y2");
                        link.setY2(strY2 != null ? Float.parseFloat(strY2) : 0.0f);

                        link.setDescription(attributes.getValue("description"));

                        // opacity/alpha blending for links support
                        String alpha = attributes.getValue("alpha");
                        // Alpha defaults to 100 when absent, matching the default that endElement
                        // writes into cv.
                        link.setAlpha(alpha != null ? Integer.parseInt(alpha) : 100);

                        // link color support
                        String color = attributes.getValue("color");
                        // Defaults to black, as endElement does for the row. A present value goes
                        // through parseCustomColor, so "G" gives white.
                        link.setColor(color != null ? parseCustomColor(color) : Color.BLACK);
                    }

                    catch (Exception e)
                    {
                        Log.e(TAG, "Exception occured on parsing common XML link data, issue id==" +
                                this.issueId + ", page id==" + this.pageId);
                        Log.e(TAG, e.getMessage());
                        // Nulling the link stops endElement from adding it to the list or
                        // inserting its cv row.
                        link = null;
                    }
                }
            } // if
        } // if
        else
        {
            // The ids are ints concatenated into the where clause. These two deletes clear the
            // page's earlier links and link count before the new ones are written.
            db.delete("links", "iid=" + this.issueId + " AND pageid=" + this.pageId, null);
            db.delete("linksize", "iid=" + this.issueId + " AND pageid=" + this.pageId, null);
        }

        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException
    {
        // Closing "links" records the count. Closing a link-bearing element stores the pending
        // link, and other elements are ignored.
        if (!"link".equals(localName) && !"video".equals(localName) && !"audio".equals(localName) &&
                !"swf".equals(localName) && !"slideshow".equals(localName))
        {
            if ("links".equals(localName))
            {
                // This overwrites whatever row cv still held from the last link. That row was
                // already inserted when its own element closed.
                cv.clear();
                cv.put("iid", this.issueId);
                cv.put("pageid", this.pageId);
                if (null == links)
                {
                    cv.put("linksize", 0);
                }
                else
                {
                    // Counts every Link appended below, including any whose database insert
                    // failed.
                    cv.put("linksize", links.size());
                }
                db.insert("linksize", null, cv);
            }
        }
        else if ((null != link))
        {
            // Rows without a link_id are neither listed nor inserted. This return also skips
            // super.endElement.
            if (!cv.containsKey("link_id"))
            {
                return;
            }
            else if (!cv.containsKey("type"))
            {
                return;
            }
            // Missing columns get the same defaults that startElement used for the Link, so the
            // row and the object agree: coordinates 0, alpha 100, color black.
            if (!cv.containsKey("x1"))
            {
                cv.put("x1", 0.0f);
            }

            if (!cv.containsKey("y1"))
            {
                cv.put("y1", 0.0f);
            }

            if (!cv.containsKey("x2"))
            {
                cv.put("x2", 0.0f);
            }

            if (!cv.containsKey("y2"))
            {
                cv.put("y2", 0.0f);
            }

            if (!cv.containsKey("alpha"))
            {
                cv.put("alpha", 100.0f);
            }

            if (!cv.containsKey("color"))
            {
                cv.put("color", Color.BLACK);
            }

            if (links == null)
            {
                links = new ArrayList<Link>();
            }
            // The link is added before the insert, so it stays in the list and in linksize even if
            // the insert throws.
            links.add(link);

            try
            {
                // The link's cv row is written only here, when its element closes, so the
                // attributes collected in startElement must still be in cv at this point.
                db.insert("links", null, cv);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error when inserting Link into DB: issue id==" +
                        this.issueId + ", page id==" + this.pageId);
            }
        } // else if

        super.endElement(uri, localName, qName);
    }

    /**
     * Turns the feed's color text into an ARGB int. Six characters are read as RRGGBB. "G" or
     * "GGGGGG" in any case gives white. Shorter strings are left-padded with zeros, so "F00"
     * becomes "#000F00". Strings longer than six get no padding, so an eight-character value is
     * read as AARRGGBB. Color.parseColor throws IllegalArgumentException for text that is not hex.
     */
    private int parseCustomColor(final String pCustomColor)
    {
        int color = 0;

        // The GGGGGG check is needed here because it also has six characters but is not valid hex.
        if ((pCustomColor.length() == 6) && !pCustomColor.equalsIgnoreCase(LINKCOLOR_MAGIC_CONSTANT1))
        {
            color = Color.parseColor('#' + pCustomColor);
        }
        else if (pCustomColor.equalsIgnoreCase(LINKCOLOR_MAGIC_CONSTANT2) ||
                 pCustomColor.equalsIgnoreCase(LINKCOLOR_MAGIC_CONSTANT1))
        {
            color = Color.parseColor("#ffffff");
        }
        else
        {
            // The zero count is negative for strings longer than six, so Math.max keeps the array
            // size at zero and no padding is added.
            int zeros = 6 - pCustomColor.length();
            char[] z = new char[Math.max(0, zeros)];
            Arrays.fill(z, '0');
            color = Color.parseColor('#' + String.valueOf(z) + pCustomColor);
        }
        return color;
    }

}
