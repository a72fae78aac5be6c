/*
 * Base of the links placed on a magazine page. Each link holds its issue and page ids, a type
 * number, texts, a rectangle x1,y1 to x2,y2, a colour and alpha, and advertiser and rollover ids.
 * Subclasses supply the tap behaviour (action, getDefaultAction) and copy(), which can use
 * copyBaseFields for the shared part. The two stream hooks write and read the base fields in one
 * fixed order, so a link saved by one is restored by the other. adjustPageLinksByIssue runs after
 * a page's links are loaded and turns the page ids of page links into page indexes.
 */
package com.galtero.structure.links;

import android.content.Context;
import android.util.Log;

import com.galtero.origin.Issue;
import com.galtero.ui.action.Action;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public abstract class Link {

	private static final String LOG_TAG = "Link";

	protected int issueId;
	protected int pageId;
	protected int id;
	protected int type;
	protected String name;
	protected String description;
	protected String url;
	protected String advOmnitureString;
	protected String iconUrl;
	protected float x1, y1, x2, y2;
	protected int alpha;
	protected int color;
	/**
	 * Both start at -1 and keep it unless a setter, copyBaseFields or readFromObjectInputStream
	 * changes them.
	 */
	protected int advertiserId = -1;
	protected int rolloverId = -1;
	private boolean popup;
	/**
	 * Carried by copyBaseFields and the stream hooks, so a copied or restored link keeps an
	 * adjusted rectangle and is not rescaled again.
	 */
	private boolean rectangleAdjusted;

	public Link(int issueId, int pageId, int type) {
		this.issueId = issueId;
		this.pageId = pageId;
		this.type = type;
	}

	public abstract void action(Context parent);

	public abstract Link copy();

	public abstract Action getDefaultAction(Context parent);

	// copies every field of this base class; the type is set by the subclass ctor
	protected void copyBaseFields(Link dst) {
		dst.issueId = issueId;
		dst.pageId = pageId;
		dst.id = id;
		dst.name = name;
		dst.description = description;
		dst.url = url;
		dst.advOmnitureString = advOmnitureString;
		dst.iconUrl = iconUrl;
		dst.x1 = x1;
		dst.y1 = y1;
		dst.x2 = x2;
		dst.y2 = y2;
		dst.alpha = alpha;
		dst.color = color;
		dst.advertiserId = advertiserId;
		dst.rolloverId = rolloverId;
		dst.popup = popup;
		dst.rectangleAdjusted = rectangleAdjusted;
	}

	// stream hooks for the base fields; subclasses may override them
	protected void writeToObjectOutputStream(ObjectOutputStream oos) throws IOException {
		// The order of these writes is the stream format: readFromObjectInputStream reads the same
		// fields in the same order, so a field added, removed or moved here must change there at
		// the same place, or every later value lands in the wrong field.
		oos.writeInt(issueId);
		oos.writeInt(id);
		oos.writeInt(type);

		// writeUTF throws on null, so a missing text is written as an empty string; reading turns
		// an empty string back into null, so a text set to an empty string also comes back as
		// null.
		oos.writeUTF(name == null ? "" : name);
		oos.writeUTF(description == null ? "" : description);
		oos.writeUTF(url == null ? "" : url);
		oos.writeUTF(advOmnitureString == null ? "" : advOmnitureString);

		oos.writeFloat(x1);
		oos.writeFloat(y1);
		oos.writeFloat(x2);
		oos.writeFloat(y2);

		oos.writeInt(alpha);
		oos.writeInt(color);

		oos.writeInt(advertiserId);
		oos.writeInt(rolloverId);

		oos.writeInt(pageId);
		oos.writeUTF(iconUrl == null ? "" : iconUrl);
		oos.writeBoolean(popup);
		oos.writeBoolean(rectangleAdjusted);
	}

	/**
	 * Overwrites every base field, including the type given to the constructor; an IOException
	 * part way leaves the fields read so far set.
	 */
	protected void readFromObjectInputStream(ObjectInputStream ois) throws IOException {
		issueId = ois.readInt();
		id = ois.readInt();
		type = ois.readInt();

		name = ois.readUTF();
		if (name.length() == 0) name = null;
		description = ois.readUTF();
		if (description.length() == 0) description = null;
		url = ois.readUTF();
		if (url.length() == 0) url = null;
		advOmnitureString = ois.readUTF();
		if (advOmnitureString.length() == 0) advOmnitureString = null;

		x1 = ois.readFloat();
		y1 = ois.readFloat();
		x2 = ois.readFloat();
		y2 = ois.readFloat();

		alpha = ois.readInt();
		color = ois.readInt();

		advertiserId = ois.readInt();
		rolloverId = ois.readInt();

		pageId = ois.readInt();
		iconUrl = ois.readUTF();
		if (iconUrl.length() == 0) iconUrl = null;
		popup = ois.readBoolean();
		rectangleAdjusted = ois.readBoolean();
	}

	// Called once a page's links are loaded (links is null when loading failed).
	// A page link (type 4) names its target page by page id in its url; the issue maps it to the page index.
	public static void adjustPageLinksByIssue(List<Link> links, Issue issue) {
		// A failed load is skipped.
		if (links == null)
			return;
		for (Link e : links) {
			// Only type 4 links with a url are handled, and each of them must be a PageLink, since
			// it is cast to one below.
			if (e.getType() == 4 && e.getUrl() != null) {
				try {
					// Example: a url of " 1203 " trims to 1203; if the issue answers index 5,
					// setPageNumber(5) is called. A negative index leaves the page number as it
					// was, and a url that is not an integer only logs a warning, so the loop goes
					// on with the other links.
					int index = issue.getIndexByPageId(Integer.parseInt(e.getUrl().trim()));
					if (index >= 0)
						((PageLink)e).setPageNumber(index);
				} catch (NumberFormatException ex) {
					Log.w(LOG_TAG, "Page link " + e.getId() + " has no page id in its url: " + e.getUrl());
				}
			}
		}
	}

	public int getType() {
		return type;
	}

	public int getIssueId() {
		return issueId;
	}

	public int getPageId() {
		return pageId;
	}

	public int getId() {
		return id;
	}

	/**
	 * The constructor does not set id; it stays 0 until setId, copyBaseFields or a stream read
	 * sets it.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSmallIconUrl() {
		return iconUrl;
	}

	public void setSmallIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getAdvertiserOmnitureString() {
		return advOmnitureString;
	}

	public void setAdvertiserOmnitureString(String advOmnitureString) {
		this.advOmnitureString = advOmnitureString;
	}

	public float getX1() {
		return x1;
	}

	public void setX1(float x1) {
		this.x1 = x1;
	}

	public float getY1() {
		return y1;
	}

	public void setY1(float y1) {
		this.y1 = y1;
	}

	public float getX2() {
		return x2;
	}

	public void setX2(float x2) {
		this.x2 = x2;
	}

	public float getY2() {
		return y2;
	}

	public void setY2(float y2) {
		this.y2 = y2;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getAdvertiserId() {
		return advertiserId;
	}

	public void setAdvertiserId(int advertiserId) {
		this.advertiserId = advertiserId;
	}

	public int getRolloverId() {
		return rolloverId;
	}

	public void setRolloverId(int rolloverId) {
		this.rolloverId = rolloverId;
	}

	public boolean isPopup() {
		return popup;
	}

	public void setPopup(boolean popup) {
		this.popup = popup;
	}

	// set once the rectangle has been rescaled to the screen, so that it is not rescaled twice
	public boolean isRectangleAdjusted() {
		return rectangleAdjusted;
	}

	public void setRectangleAdjustment(boolean rectangleAdjusted) {
		this.rectangleAdjusted = rectangleAdjusted;
	}
}
