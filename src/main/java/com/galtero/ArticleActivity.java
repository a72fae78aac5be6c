package com.galtero;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jalrevo.theactuary.R;

/**
 * Shows the text of an article (from the contents list, or from an article link
 * on devices without the media deck). The options menu changes the text size.
 */
public class ArticleActivity extends ManagedActivity {

	public static final String TITLE_KEY = "articleTitle";
	public static final String BODY_KEY = "articleBody";
	public static final String AUTHOR_KEY = "articleAuthor";

	private TextView mBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);

		TextView title = (TextView) findViewById(R.id.article_title);
		TextView author = (TextView) findViewById(R.id.article_author);
		mBody = (TextView) findViewById(R.id.article_body);

		title.setText(getIntent().getStringExtra(TITLE_KEY));
		String authorName = getIntent().getStringExtra(AUTHOR_KEY);
		if (TextUtils.isEmpty(authorName)) {
			author.setVisibility(View.GONE);
		} else {
			author.setText(getString(R.string.article_by_line, authorName));
		}
		// plain text, as MediaDeckArticleReader shows it
		mBody.setText(getIntent().getStringExtra(BODY_KEY));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.font_size_menu, menu);
		return true;
	}

	// the sizes of MediaDeckArticleReader
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mi_font_size_small:
			mBody.setTextSize(8);
			return true;
		case R.id.mi_font_size_middle:
			mBody.setTextSize(10);
			return true;
		case R.id.mi_font_size_large:
			mBody.setTextSize(14);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
