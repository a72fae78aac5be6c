package com.galtero.origin;

//This class used by ParallelDownloader to report results of download to collector.
public interface IOnDownloadCompleteListener
{
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi);	//called when download succeed
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi);		//called on any download error but "No SDCard"
	public void onNoSDCardListener();													//called if we cannot save downloaded image to external storage (no SDCard)
};
