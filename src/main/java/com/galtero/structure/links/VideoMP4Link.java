/*
 * Holds a page link of type 2 with an autoplay flag and an icon URL, and offers a popup action
 * only when the link is marked as a popup. Its fields go to and from object streams in one fixed
 * order. A static helper draws a small icon centred on an opaque black bitmap of the full link
 * size.
 */
package com.galtero.structure.links;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.VideoMP4LinkAction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class VideoMP4Link extends Link {

	private final String LOG_TAG = getClass().getName();
	private boolean autoPlay;
	protected String iconUrl;
	
	public VideoMP4Link(final int issueid, final int pageid) {
		super(issueid, pageid, 2);
	}

	@Override
	public void action(Context parent) {
	}

	@Override
	public Link copy() {
		// The -1 ids are placeholders for the base copy; iconUrl is set here because the base copy
		// does not know this subclass field.
		final VideoMP4Link ret = new VideoMP4Link(-1, -1);
		this.copyBaseFields(ret);
		ret.iconUrl = this.iconUrl;
		return ret;
	}

	@Override
	public Action getDefaultAction(Context parent) {
		// Non-popup links return null, so callers get no default action for them.
		return this.isPopup() ? new VideoMP4LinkAction(parent, this) : null;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
	
	@Override
	protected void readFromObjectInputStream(ObjectInputStream ois)
	throws IOException {
		// Fields must be read in exactly the order writeToObjectOutputStream writes them, or every
		// later value is misaligned.
		issueId = ois.readInt();
		id = ois.readInt();
		type = ois.readInt();
		
		name = ois.readUTF();
		// An empty string stands for null, because the writer stores null as "".
		if(name.length() == 0) name = null;
		description = ois.readUTF();
		if(description.length() == 0) description = null;
		url = ois.readUTF();
		if(url.length() == 0) url = null;
		advOmnitureString = ois.readUTF();
		if(advOmnitureString.length() == 0) advOmnitureString = null;
		
		x1 = ois.readFloat();
		y1 = ois.readFloat();
		x2 = ois.readFloat();
		y2 = ois.readFloat();
		
		alpha = ois.readInt();
		color = ois.readInt();
		
		advertiserId = ois.readInt();
		rolloverId = ois.readInt();
		
		// The autoplay flag is the last field in the stream.
		autoPlay = ois.readBoolean();
	}

	@Override
	protected void writeToObjectOutputStream(ObjectOutputStream oos)
			throws IOException {
		oos.writeInt(issueId);
		oos.writeInt(id);
		oos.writeInt(type);
		
		// writeUTF cannot take null, so null is written as "" and restored to null on read.
		oos.writeUTF(name == null?"":name);
		oos.writeUTF(description == null?"":description);
		oos.writeUTF(url == null?"":url);
		oos.writeUTF(advOmnitureString == null?"":advOmnitureString);

		oos.writeFloat(x1);
		oos.writeFloat(y1);
		oos.writeFloat(x2);
		oos.writeFloat(y2);
		
		oos.writeInt(alpha);
		oos.writeInt(color);

		oos.writeInt(advertiserId);
		oos.writeInt(rolloverId);

		oos.writeBoolean(autoPlay);
	}

	public static Bitmap createVideoLinkIcon(Bitmap small_icon, float linkScale, int fullWidth, int fullHeight) {
		Bitmap ret = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		RectF rectFrom = new RectF(0, 0, small_icon.getWidth(), small_icon.getHeight());
		RectF rectTo = new RectF(0, 0, fullWidth, fullHeight);
		ret.eraseColor(0xff000000);
		Canvas canvas = new Canvas(ret);

		// When the canvas is at least as large as the unscaled icon, the icon is scaled by
		// linkScale and centred; otherwise it is shrunk to fit.
		if(ret.getWidth()>=small_icon.getWidth() && ret.getHeight()>=small_icon.getHeight()) {
			// For example, a 200-wide canvas and a 50-wide icon at scale 2 give px = (200 - 100) /
			// 2 = 50.
			float px = (fullWidth  - small_icon.getWidth()*linkScale)/2.0f;
			float py = (fullHeight - small_icon.getHeight()*linkScale)/2.0f;
			matrix.postTranslate(px, py);
			// preScale makes scaling apply before the translation, so the icon is scaled about the
			// origin and then moved to the centred offset.
			matrix.preScale(linkScale, linkScale);
		} else {
			// CENTER keeps the aspect ratio and centres the result inside the canvas.
			matrix.setRectToRect(rectFrom, rectTo, Matrix.ScaleToFit.CENTER);
		}
		canvas.drawBitmap(small_icon, matrix, null);
		return ret;
	}

}
