/*
 * Callbacks reporting whether contents for an article link loaded, with the content array on
 * success.
 */
package com.galtero.downloader;

import com.galtero.structure.Content;
import com.galtero.structure.links.ArticleLink;

public interface IContentsListener {
	public void onContentLoadCompleted(ArticleLink link, Content contents[]);
	public void onContentLoadFailed(ArticleLink link);
}
