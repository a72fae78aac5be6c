/*
 * Builds an article reading pane inside a given LinearLayout. The constructor inflates the reader
 * layout, finds the body and control views, and wires the three font-size buttons to resize the
 * body text. Callers then fill the pane through the setters. When the share button is clicked, it
 * reads issueId and shareUrl at that moment to send a plain-text share intent.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.jalrevo.theactuary.R;

public class MediaDeckArticleReader {

	private Context context;

	private LinearLayout reader;

	private TextView title;
	private TextView body;

	private int issueId;
	private String shareUrl;

	private TextView share;
	private TextView smallFont;
	private TextView midFont;
	private TextView largeFont;

	public MediaDeckArticleReader(LinearLayout content) {
		this.context = content.getContext();

		// With a non-null root, inflate attaches the layout to content and returns content itself,
		// so the later lookups search all of content.
		reader = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.article_reader, content);
		this.body = (TextView) reader.findViewById(R.id.md_article_body);

		share = (TextView) reader.findViewById(R.id.md_article_share);
		share.setOnClickListener(shareClick);

		smallFont = (TextView) reader.findViewById(R.id.md_article_small);
		smallFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setTextSize with one argument takes scaled pixels, so the three buttons set 8,
				// 10 and 14 sp.
				body.setTextSize(8);
			}
		});
		midFont = (TextView) reader.findViewById(R.id.md_article_mid);
		midFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				body.setTextSize(10);
			}
		});
		largeFont = (TextView) reader.findViewById(R.id.md_article_large);
		largeFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				body.setTextSize(14);
			}
		});
	}

	public void setTitle(String textTitle) {
		title.setText(textTitle);
	}

	public void setBody(String textBody) {
		body.setText(textBody);
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public void setIssueId(int issueId) {
		this.issueId = issueId;
	}

	private OnClickListener shareClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The issue is looked up from issueId on each click, and issueId stays 0 unless
			// setIssueId was called. A null result leaves the subject empty instead of naming the
			// publication.
			Issue issue = IssueDownload.loadIssueFromDB(issueId);
			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.setType("text/plain");
			msg.putExtra(Intent.EXTRA_EMAIL, new String[] {});
			msg.putExtra(Intent.EXTRA_TEXT, shareUrl);
			if (issue != null) {
				msg.putExtra(Intent.EXTRA_SUBJECT, issue.getPublicationName() + " Android App");
			} else {
				msg.putExtra(Intent.EXTRA_SUBJECT, "");
			}
			context.startActivity(msg);
		}
	};

}
