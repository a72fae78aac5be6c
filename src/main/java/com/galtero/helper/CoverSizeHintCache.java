/*
 * Builds, at construction, a map from issue id to the local file names of cached small and large
 * cover images, for the issues listed by the application's partial downloader. A cached file is
 * kept only if its image header decodes to a positive width and height. Callers can then check for
 * a cover, read its name, or add files with putCoverFilename.
 */
package com.galtero.helper;

import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.origin.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CoverSizeHintCache {
	/**
	 * Small covers come from the 320 URL and large ones, in the next field, from the 960 URL.
	 */
	private SparseArray<String> mCoverFileNames = new SparseArray<String>();	
	private SparseArray<String> mLargeCoverFileNames = new SparseArray<String>();

	public CoverSizeHintCache() {
		GalteRoApplication app = GalteRoApplication.getInstance();
		FileCache fc = app.getFileCacheInstance();
		IssueListPartialDownloader.Magazine archiveXml = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
		for (int i = 0; i < archiveXml.getIssueCount(); i++) {
			IssueListPartialDownloader.Magazine.Issue issueData = archiveXml.getIssue(i);
			if (issueData == null)
				continue;
			int issueId = issueData.getIssueId();
			String coverUrl = issueData.getImgURL320();

			String localFileName = imageFileValid(fc, coverUrl);
			if (localFileName != null) {
				mCoverFileNames.put(issueId, localFileName);
			}				
			
			coverUrl = issueData.getImgURL960();
	
			localFileName = imageFileValid(fc, coverUrl);
			if (localFileName != null) {
				mLargeCoverFileNames.put(issueId, localFileName);
			}				
		}
	}
	
	/**
	 * Returns null if there is no cache entry, the name is empty, the file is missing, the bounds
	 * don't decode, or reading throws IOException.
	 */
	private String imageFileValid(FileCache fc, String coverUrl) {
		String ret = null;
		FileCache.CachedFileInfo fci = fc.checkFile(coverUrl);
		if (fci != null) {
			String localFileName = fci.getFileName();
			if (localFileName != null && !localFileName.equals("")) {
				File f = new File(localFileName);
				try {
					if (f.exists()) {
						RandomAccessFile rf = new RandomAccessFile(localFileName, "r");
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// Only the header is read, so no pixel memory is used.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFileDescriptor(rf.getFD(), null, opts);
						if (opts.outWidth > 0 && opts.outHeight > 0) {
							ret = localFileName;
						}
						rf.close();					
					}
				} catch (IOException e) {
					
					// do nothing and return null here
				}				
			}
		}
		
		return ret;	
	}
	
	public boolean containsIssueIdCoverFilename(int issueId) {
		// An empty name stored through putCoverFilename counts as absent here, though
		// getCoverFileName still returns it.
		String name = mCoverFileNames.get(issueId, null);
		return name != null && !"".equals(name);
	}
	
	public boolean containsIssueIdLargeCoverFilename(int issueId) {
		String name = mLargeCoverFileNames.get(issueId, null);
		return name != null && !"".equals(name);
	}	
	
	/**
	 * Unlike the constructor, this does not check the file, and it replaces any existing entry for
	 * the id.
	 */
	public void putCoverFilename(int issueId, String filename, boolean isLargeCoverFile) {
		if (!isLargeCoverFile) {
			mCoverFileNames.put(issueId, filename);
		} else {
			mLargeCoverFileNames.put(issueId, filename);
		}
	}
	
	public String getCoverFileName(int issueId) {		
		return mCoverFileNames.get(issueId);
	}	

	public String getLargeCoverFileName(int issueId) {		
		return mLargeCoverFileNames.get(issueId);
	}

}
