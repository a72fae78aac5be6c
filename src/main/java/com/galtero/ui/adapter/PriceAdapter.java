package com.galtero.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galtero.SubscriptionActivity;
import com.galtero.downloader.SubscriptionsDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Price;
import com.galtero.ui.holder.PriceViewHolder;
import com.jalrevo.theactuary.R;

import java.util.List;

/**
 * Adapter used for showing price items in ListView.
 */
public class PriceAdapter extends BaseAdapter {
	
	/** The inflater. */
	protected LayoutInflater inflater;
	
	/** The prices. */
	private List<Price> prices;
	
	/** The subscriptions. */
	private List<SubscriptionsDownloader.Subscription> subscriptions;
	
	/** The context. */
	private Activity context;
	
	/** The issue id. */
	private int issueId;
	
	/**
	 * Constructor that receives the prices and the subscriptions
	 * downloaded from the server.
	 *
	 * @param context the context
	 * @param issueId the issue id
	 * @param prices the prices
	 * @param subs the subs
	 */
	public PriceAdapter(Activity context, int issueId, List<Price> prices, List<SubscriptionsDownloader.Subscription> subs) {
		inflater=LayoutInflater.from(context);
		
		this.prices=prices;
		this.subscriptions=subs;
		
		this.context=context;
		this.issueId=issueId;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return prices.size();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return prices.get(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int id) {
		return id;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PriceViewHolder holder;
		
		if (convertView==null) {
			convertView=inflater.inflate(R.layout.price_item, parent, false);
			
			holder=new PriceViewHolder();
			holder.setTitleTextView((TextView)convertView.findViewById(R.id.item_issue_name));
			holder.setDescTextView((TextView)convertView.findViewById(R.id.item_data));
			holder.setButton((Button)convertView.findViewById(R.id.prcie_button));
			
			convertView.setTag(holder);
		} else {
			holder=(PriceViewHolder)convertView.getTag();
		}
		
		Price price=prices.get(position);
		holder.getTitleTextView().setText(price.getTitle());
		holder.getDescTextView().setText(price.getDescription());
		holder.getButton().setText("$"+price.getValue()); //TODO from resourse
		holder.getButton().setTag(price);
		holder.getButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Object obj=v.getTag();
				Price p=(Price)obj;
				int si=p.getSubscriptionIndex();
				int ii=p.getItemIndex();
				//TODO use subscription here
				SubscriptionsDownloader.Subscription subscription=subscriptions.get(si);
				
				Intent intent= new Intent(context, SubscriptionActivity.class);
				StatsCollector stc=StatsCollector.getInstance();
				stc.setIssueId(issueId);
				stc.reportSubscription();
				stc.resetIssueId();
				intent.putExtra("issueId", issueId);
				intent.putExtra("itemIndex", ii);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}
}
