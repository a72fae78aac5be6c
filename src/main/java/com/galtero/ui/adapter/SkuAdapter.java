/*
 * Fills list rows from the SKU elements of a rollover link, showing each one's image, name, HTML
 * description and price. The row layout is inflated only when no recycled view is offered, and a
 * holder kept in the view's tag gives direct access to its child views. Images come first from the
 * application's shared bitmap LRU cache; on a miss they are read through the file cache and then
 * stored there. Text colors are applied only when the rollover link reports that it has one.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapDebugContainer;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.holder.WishlistItemHolder;
import com.jalrevo.theactuary.R;

public class SkuAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private RolloverLink rollover;
	private LruCache<String,BitmapDebugContainer> sbc;
	private FileCache fileCache;	
	/**
	 * Scratch buffer of 16384 bytes handed to each bitmap load from file, so it is reused across
	 * rows rather than allocated per load.
	 */
	private byte[] mTempImageBuf = new byte[16384];
	private int issueId;
	
	public SkuAdapter(Context context, RolloverLink rollover) {
		super();
		
		this.context = context;
		this.rollover = rollover;
		
		this.sbc = GalteRoApplication.getInstance().getBitmapCache();
		this.fileCache = GalteRoApplication.getInstance().getFileCacheInstance();
		inflater = LayoutInflater.from(context); 
		
	}

	public int getCount() {
		return rollover.getSkuListSize();
	}

	public Object getItem(int position) {
		return rollover.getSkuElement(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Reuses the row and holder when convertView is given, then rebinds every field from the
	 * element at this position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		RolloverLink.SKUElement link = rollover.getSkuElement(position);
		WishlistItemHolder holder = null;

		// checking if we are not recycling the view
		if (convertView == null) {
			convertView = (View) inflater.inflate(R.layout.rollover_wishlist_item, parent, false);
			holder = new WishlistItemHolder(this.context, issueId);
			holder.setImage((ImageView) convertView.findViewById(R.id.wishlist_productimage));
			holder.setName((TextView) convertView.findViewById(R.id.wishlist_productname));
			holder.setDescription((TextView) convertView.findViewById(R.id.wishlist_productdescription));
			holder.setPrice((TextView) convertView.findViewById(R.id.wishlist_productprice));
			holder.setWishlistItemFrame((LinearLayout)convertView.findViewById(R.id.wishlist_item_main_holder));
			

			// set holder object as tag
			convertView.setTag(holder);
		} else {
			holder = (WishlistItemHolder) convertView.getTag();
		}

		// Runs for new and recycled rows alike, so the swipe button is hidden on every row this
		// adapter returns.
		convertView.findViewById(R.id.wishlist_swipe_button).setVisibility(View.GONE);
		Bitmap bmp;
		String linkImageUrl = link.getAbsImageURL();
		// A cache entry counts as a hit only if its container also holds a bitmap; an entry with a
		// null bitmap falls through and is reloaded.
		if (sbc.get(linkImageUrl) != null && sbc.get(linkImageUrl).getBitmap() != null) {
			bmp = sbc.get(linkImageUrl).getBitmap();
		} 
		else {
			// The URL is looked up in the file cache to get a local file name, and the decoded
			// bitmap is then put into the shared cache under the same URL.
			FileCache.CachedFileInfo cfi = fileCache.checkFile(linkImageUrl);
			bmp = BitmapHelper.loadFromFile(cfi.getFileName(), mTempImageBuf);
			sbc.put(linkImageUrl, new BitmapDebugContainer(bmp));
		}
		holder.getImage().setImageBitmap(bmp);
		holder.getImage().setScaleType( ImageView.ScaleType.CENTER_INSIDE );
		
		holder.getName().setText(link.getName());
		if(rollover.hasTitleColor()){
			holder.getName().setTextColor(rollover.getTitleColor());
		}	

		String description = link.getDesc();
		// When the element has no description, the description view is not touched at all.
		if(description != null) {		
			holder.getDescription().setText(Html.fromHtml(description));
			if (rollover.hasDescriptionColor()) {
				holder.getDescription().setTextColor(rollover.getDescriptionColor());
			}
		}

		holder.getPrice().setText(link.getPrice());		
		if(rollover.hasPriceColor()){
			holder.getPrice().setTextColor(rollover.getPriceColor());
		}		
		return convertView;
	}
	
}
