package com.galtero.origin;

//This class used by ParallelDownloader to report results of download to collector.
public interface IOnDownloadToMemoryCompleteListener
{
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi);
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi);
};
