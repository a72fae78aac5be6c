/*
 * Builds the rows of a list of downloaded issues: name, page count, cover thumbnail and a delete
 * check box. Check states are kept per position in the adapter, and each click is also passed to
 * the RemoveIssuesActivity through setRemovableState.
 */
package com.galtero.ui.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.RemoveIssuesActivity;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.BitmapHelper;
import com.jalrevo.theactuary.R;

import java.util.List;

/**
 * Used in {@link RemoveIssuesActivity} to list the downloaded issues, each with a
 * check mark that marks it for removal.
 */
public class FullIssueListAdapter extends ArrayAdapter<FullIssueDownloadProcessor.FullIssueInfo> {
	/**
	 * Passed to BitmapHelper.loadFromFile as the width when the cover thumbnail is loaded.
	 */
	public static final int COVER_THUMB_WIDTH = 80;

	private LayoutInflater inflater;
	private RemoveIssuesActivity parent;
	private int rowLayout;
	/** Check state of each row, so that recycled rows show it right */
	private SparseBooleanArray checked = new SparseBooleanArray();

	public FullIssueListAdapter(RemoveIssuesActivity context, int rowLayout,
			List<FullIssueDownloadProcessor.FullIssueInfo> list) {
		super(context, rowLayout, list);
		inflater = LayoutInflater.from(context);
		parent = context;
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		if (convertView == null) {
			convertView = inflater.inflate(rowLayout, parentView, false);
			CheckBox deleteMark = (CheckBox) convertView.findViewById(R.id.deleteMark);
			// The listener is made once per inflated row and reads the position from the box's
			// tag, which every bind sets, so a recycled row reports the position it shows now.
			deleteMark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					boolean isChecked = ((CheckBox) v).isChecked();
					checked.put(pos, isChecked);
					parent.setRemovableState(pos, isChecked);
				}
			});
		}

		FullIssueDownloadProcessor.FullIssueInfo info = getItem(position);

		CheckBox deleteMark = (CheckBox) convertView.findViewById(R.id.deleteMark);
		deleteMark.setTag(Integer.valueOf(position));
		// setChecked does not fire the click listener, so restoring the state here does not report
		// to the activity; a position never clicked reads false.
		deleteMark.setChecked(checked.get(position));
		((TextView) convertView.findViewById(R.id.issueName)).setText(info.name);
		((TextView) convertView.findViewById(R.id.numPages)).setText(String.valueOf(info.numpages));
		((ImageView) convertView.findViewById(R.id.coverThumb)).setImageBitmap(
				BitmapHelper.loadFromFile(info.coverfilename, null, COVER_THUMB_WIDTH, -1, true));

		return convertView;
	}

}
