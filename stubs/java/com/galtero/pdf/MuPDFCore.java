/*
 * Stand-in for MuPDFCore, the JNI wrapper around MuPDF's native PDF renderer (classic MuPDF Android
 * port, relocated into com.galtero.pdf), whose library is not in the project. Written from its only
 * caller, SinglePDFProcessingThread: it opens the PDF at the path, reads the page count (/Count) and
 * the page size (/MediaBox) from the file with a plain text scan, and draws pages blank (white).
 */
package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
	private static final String LOG_TAG = "MuPDFCore";

	private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
	private static final String NUMBER = "\\s*(-?[0-9.]+)";
	private static final Pattern MEDIABOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");

	private int mPageCount;
	private PointF mPageSize;
	private int mCurrentPage;

	/**
	 * Opens the PDF file
	 * @param path of the file
	 * @throws Exception when the file is missing, unreadable or not a PDF
	 */
	public MuPDFCore(String path) throws Exception {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
		} finally {
			in.close();
		}
		String text = new String(data, StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-"))
			throw new IOException("Not a PDF file: " + path);

		// the page tree's root holds the largest /Count
		Matcher m = COUNT.matcher(text);
		while (m.find())
			mPageCount = Math.max(mPageCount, Integer.parseInt(m.group(1)));
		if (mPageCount == 0) {
			m = PAGE.matcher(text);
			while (m.find())
				mPageCount++;
		}
		m = MEDIABOX.matcher(text);
		if (m.find()) {
			mPageSize = new PointF(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)),
					Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
		}
	}

	public int countPages() {
		return mPageCount;
	}

	public void gotoPage(int page) {
		mCurrentPage = page;
	}

	/**
	 * @return the size of the page in points (from the file's first /MediaBox), or null when it has none
	 */
	public PointF getPageSize(int page) {
		return mPageSize == null ? null : new PointF(mPageSize.x, mPageSize.y);
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the bitmap: blank here
	 */
	public void drawPage(int page, Bitmap bm, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		new Canvas(bm).drawRect(0, 0, patchW, patchH, paint);
	}

	public void onDestroy() {
	}
}
