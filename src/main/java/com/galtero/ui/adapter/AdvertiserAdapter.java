/*
 * Binds advertisers to advertiser_item rows with a title and page, web, e-mail and call icons.
 * Each row's views sit in an AdvertiserViewHolder made when the row is inflated and kept in the
 * row's tag; each bind gives the holder that advertiser's ids and each icon the value the holder
 * acts on.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.structure.Advertiser;
import com.galtero.ui.holder.AdvertiserViewHolder;
import com.jalrevo.theactuary.R;

import java.util.List;

/**
 * Adapter used in AdvertisersActivity: one row per advertiser with its
 * page, web site, e-mail and phone.
 */
public class AdvertiserAdapter extends BaseAdapter {
	/** Main inflater */
	private LayoutInflater inflater;
	private Context context;
	private int issueId;
	private int currentPageId;
	private List<Advertiser> advertisers;
	/** Page id of each advertiser's page, parallel to advertisers */
	private int[] advertiserPageIds;

	/**
	 * advertiserPageIds is read at the same position as advertisers, so it must hold at least as
	 * many entries.
	 */
	public AdvertiserAdapter(Context context, int issueId, int currentPageId,
			List<Advertiser> advertisers, int[] advertiserPageIds) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.issueId = issueId;
		this.currentPageId = currentPageId;
		this.advertisers = advertisers;
		this.advertiserPageIds = advertiserPageIds;
	}

	@Override
	public int getCount() {
		return advertisers.size();
	}

	@Override
	public Object getItem(int position) {
		return advertisers.get(position);
	}

	/**
	 * The position doubles as the id, so ids change when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdvertiserViewHolder holder;
		// A null convertView means a new row; otherwise the row is recycled and its holder is
		// reused with the views already found.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.advertiser_item, parent, false);
			holder = new AdvertiserViewHolder(context, issueId);
			holder.setTitle((TextView) convertView.findViewById(R.id.ad_title));
			holder.setPageImage((ImageView) convertView.findViewById(R.id.ad_page));
			holder.setWebImage((ImageView) convertView.findViewById(R.id.ad_url));
			holder.setEmailImage((ImageView) convertView.findViewById(R.id.ad_email));
			holder.setCallImage((ImageView) convertView.findViewById(R.id.ad_call));
			// The current page id is the same for every row, so it is set only when the holder is
			// made.
			holder.setCurrentPageId(currentPageId);
			convertView.setTag(holder);
		} else {
			holder = (AdvertiserViewHolder) convertView.getTag();
		}

		Advertiser adv = advertisers.get(position);
		holder.setAdvertiserPageId(advertiserPageIds[position]);
		holder.setAdvertiserId(adv.getId());
		holder.getTitle().setText(adv.getTitle());

		// an icon shows only when the advertiser has that item; its tag is what the holder acts on
		boolean hasPage = adv.getPageNumber() > 0;
		// A hidden icon gets a null tag, so a recycled row keeps no value from the advertiser it
		// showed before; INVISIBLE rather than GONE keeps its space, so the other icons stay in
		// place.
		holder.getPageImage().setTag(hasPage ? Integer.valueOf(adv.getPageNumber()) : null);
		holder.getPageImage().setVisibility(hasPage ? View.VISIBLE : View.INVISIBLE);

		boolean hasUrl = !TextUtils.isEmpty(adv.getUrl());
		holder.getWebImage().setTag(hasUrl ? adv.getUrl() : null);
		holder.getWebImage().setVisibility(hasUrl ? View.VISIBLE : View.INVISIBLE);

		boolean hasEmail = !TextUtils.isEmpty(adv.getEmail());
		holder.getEmailImage().setTag(hasEmail ? adv.getEmail() : null);
		holder.getEmailImage().setVisibility(hasEmail ? View.VISIBLE : View.INVISIBLE);

		boolean hasCall = !TextUtils.isEmpty(adv.getCall());
		// Unlike the other icons, whose tags hold a single value, the call icon's tag is the whole
		// Advertiser.
		holder.getCallImage().setTag(hasCall ? adv : null);
		holder.getCallImage().setVisibility(hasCall ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}

}
