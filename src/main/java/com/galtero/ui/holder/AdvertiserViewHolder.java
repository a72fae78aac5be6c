/*
 * Holds the views of one advertiser row in a menu and gives each action icon its click behaviour:
 * jumping to a page of the issue, opening a web address, composing an e-mail or dialing a phone
 * number. Each listener reads its data from the clicked view's tag. The adapter must therefore set
 * the tags, and the page and advertiser ids through the setters, before a click can act. After
 * starting the action, most handlers report the click to the stats collector. The e-mail handler
 * reports only through an asynchronous link download.
 */
package com.galtero.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.downloader.LinkDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Advertiser;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;

import java.util.List;

public class AdvertiserViewHolder extends ViewHolder {
	
	private TextView title;
	private ImageView pageImage;
	private ImageView webImage;
	/**
	 * Page id of the advertiser's own page. It is used in page-link reports and, when above zero,
	 * to load links for the e-mail report.
	 */
	private int apageId;
	/**
	 * Id of the page currently shown; only the web-link report uses it, as the page of its
	 * RegularLink.
	 */
	private int cpageId;
	private int advertiserId;
	private ImageView emailImage;
	private ImageView callImage;
	
	/**
	 * context and issueId, read by the listeners below, are not declared in this class and so come
	 * from ViewHolder.
	 */
	public AdvertiserViewHolder(Context context, int issueId) {
		super(context, issueId);
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public ImageView getPageImage() {
		return pageImage;
	}

	public void setPageImage(ImageView pageImage) {
		this.pageImage = pageImage;
		// A null view is stored but gets no listener.
		if(pageImage != null) {
			this.pageImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds a 1-based page number; an untagged view or a context that is
					// not an Activity makes the click do nothing.
					Integer linkPageNum = (Integer) v.getTag();
					if(linkPageNum != null && context instanceof Activity){
						Activity activity = (Activity) context;
						Intent intent = new Intent(context, PageActivity.class);
						intent.putExtra("issueId", issueId);
						// PageActivity gets a 0-based index, so a tag of 5 opens index 4.
						intent.putExtra("pageNum", linkPageNum - 1);
						intent.putExtra("isPageJumpReportSent", false);
						intent.putExtra("PageJumpSource", "menu");
						activity.startActivity(intent);
						// The menu activity is finished once the page is started, and only after
						// both calls is the click reported.
						activity.finish();
						StatsCollector.getInstance().reportAdMenuPageLinkClick(apageId, linkPageNum, advertiserId);
					}
				}
			});
		}
	}

	public ImageView getWebImage() {
		return webImage;
	}
	
	public void setCurrentPageId(int pid) {
		cpageId = pid;		
	}
	
	public void setAdvertiserPageId(int apid) {
		apageId = apid;
	}
	
	public void setAdvertiserId(int advId) {
		advertiserId = advId;
	}

	public void setWebImage(ImageView webImage) {
		this.webImage = webImage;
		if(webImage != null) {
			this.webImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						try {
							// The tag's string form is the URL; a parse or start failure jumps to
							// the catch, so no report is sent for it.
							Intent i = new Intent(Intent.ACTION_VIEW, Uri
									.parse(v.getTag().toString()));
							// NEW_TASK lets the start succeed when context is not an Activity.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
							// The report describes the click as a link on the current page
							// (cpageId), tagged with this advertiser.
							RegularLink link = new RegularLink(issueId, cpageId);
							link.setUrl(v.getTag().toString());
							link.setAdvertiserId(advertiserId);
							StatsCollector.getInstance().reportExternalLinkClick(link, "menu");
						} catch (Exception e) {
							Log.e(getClass().getName(), "Can't load page: \"" + v.getTag().toString() + "\"");
						}
					}
				}
			});
		}
	}

	public ImageView getEmailImage() {
		return emailImage;
	}

	public void setEmailImage(ImageView emailImage) {
		this.emailImage = emailImage;
		if(emailImage != null) {
			this.emailImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						String mailString = v.getTag().toString();
						// The reporter starts its download at once and reports later,
						// independently of the mail chooser opening below.
						if(apageId > 0) {
							new EMailClickReporter(issueId, apageId, advertiserId);
						}
						// The tag may hold several addresses separated by ", "
						String[] mails = mailString.split("\\,\\s");
						if(mails == null || mails.length == 1) {
							mails = new String[] { mailString };
						}
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(android.content.Intent.EXTRA_EMAIL, mails);
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
						i.putExtra(android.content.Intent.EXTRA_TEXT, "");
						context.startActivity(Intent.createChooser(i, "Select email application."));
					}
				}
			});
		}
	}

	public ImageView getCallImage() {
		return callImage;
	}

	public void setCallImage(ImageView callImage) {
		this.callImage = callImage;
		if(callImage != null) {
			this.callImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Advertiser adv = (Advertiser)v.getTag(); 
					if ( adv != null) {
						try {
							// Here the tag is the Advertiser itself, not a string; its call value
							// is trimmed and prefixed, so " 5551234 " becomes "tel:5551234".
							String number = "tel:"+adv.getCall().toString().trim();
							// ACTION_CALL dials directly and needs the CALL_PHONE permission; a
							// refusal throws, is only logged and sends no report.
							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));					
							context.startActivity(callIntent);
							GalteRoApplication.getStatsCollectorInstance().reportPhoneCall(adv.getId(), number);
						} catch (Exception e) {
							Log.e(getClass().getName(), "Can't call, phone: \"" + v.getTag().toString() + "\"");
						}
					}
				}
			});
		}
	}
	
	// Loads the advertiser page's links and reports the e-mail click for the matching link
	private class EMailClickReporter implements LinkDownloader.ILinkLoadListener {

		private int issueId;
		private LinkDownloader lLoader;
		private int advId;
		
		/**
		 * Construction alone starts the download, so the caller keeps no reference to the
		 * instance.
		 */
		public EMailClickReporter(int issueid, int pageid, int advertiserid) {
			issueId = issueid;
			advId = advertiserid;
			lLoader = new LinkDownloader(GalteRoApplication.getInstance(), issueId, 0);
			lLoader.addListener(this);
			lLoader.start(pageid);
		}

		@Override
		public void onLinksLoadFails(int pageId) {
			// Removing itself on both outcomes stops the downloader from calling this reporter
			// again.
			lLoader.removeListener(this);
		}

		@Override
		public void onLinksLoaded(int pageId, List<Link> links) {
			lLoader.removeListener(this);
			int j = links.size();
			if(j > 0) {
				for(int i = 0; i < j; i++) {
					Link link = (Link) links.get(i);
					// Only the first link belonging to the advertiser is reported; if none
					// matches, nothing is sent.
					if(link.getAdvertiserId() == advId) {
						// advertiserId here is the enclosing holder's field, read when the
						// callback runs, not the advId captured at construction.
						StatsCollector.getInstance().reportAdMenuEmailLinkClick(link, advertiserId);
						break;
					}
				}
			}
		}
		
		@Override
		public boolean checkLoadResources(int pageId, Link link,
				List<String> resourceFileUrls) {
			// Answers false for every page and link.
			return false;
		}
	}

}
