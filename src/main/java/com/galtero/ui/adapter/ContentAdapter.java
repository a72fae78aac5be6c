package com.galtero.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.origin.Issue;
import com.galtero.structure.Content;
import com.galtero.ui.holder.ContentViewHolder;
import com.jalrevo.theactuary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used in ContentsActivity and DownloadDlgActivity to list
 * the articles of an issue. The title and the page icon open the article's page,
 * the note icon opens the article text.
 */
public class ContentAdapter extends BaseAdapter {
	/** Main inflater */
	private LayoutInflater inflater;
	private Context context;
	private int issueId;
	private Issue issue;
	/** All articles of the issue */
	private List<Content> contents;
	/** Articles shown: all of them, or those inside the preview range */
	private List<Content> shownContents;

	public ContentAdapter(Context context, int issueId, List<Content> contents, Issue issue) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.issueId = issueId;
		this.contents = contents;
		this.issue = issue;
		shownContents = contents;
	}

	/**
	 * Shows only the articles on the pages firstPageIndex (0-based) .. firstPageIndex + numPages - 1.
	 */
	public void setLimits(int firstPageIndex, int numPages) {
		shownContents = new ArrayList<Content>();
		for (Content c : contents) {
			int pageIndex = c.getPageNumber() - 1;
			if (pageIndex >= firstPageIndex && pageIndex < firstPageIndex + numPages) {
				shownContents.add(c);
			}
		}
	}

	@Override
	public int getCount() {
		return shownContents.size();
	}

	@Override
	public Object getItem(int position) {
		return shownContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.content_item, parent, false);
			holder = new ContentViewHolder(context, issueId);
			holder.setIssueData(issue);
			holder.setTitle((TextView) convertView.findViewById(R.id.content_title));
			holder.setPageImage((ImageView) convertView.findViewById(R.id.content_page));
			holder.setNoteImage((ImageView) convertView.findViewById(R.id.content_note));
			convertView.setTag(holder);
		} else {
			holder = (ContentViewHolder) convertView.getTag();
		}

		Content c = shownContents.get(position);
		// the holder jumps to the page held in the tag (1-based)
		Integer pageNumber = Integer.valueOf(c.getPageNumber());
		holder.getTitle().setText(c.getTitle());
		holder.getTitle().setTag(pageNumber);
		holder.getPageImage().setTag(pageNumber);

		boolean hasNote = !TextUtils.isEmpty(c.getNote());
		holder.getNoteImage().setTag(hasNote ? c : null);
		holder.getNoteImage().setVisibility(hasNote ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}

}
