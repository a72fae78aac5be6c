package com.galtero.downloader;

/*
 * Listener interface for interactivity controls
 */
public interface IOnSpecialLinksDownloadListener {}
