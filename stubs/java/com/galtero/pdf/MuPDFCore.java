/*
 * Stand-in for MuPDFCore, the JNI wrapper around MuPDF's native PDF renderer (classic MuPDF Android
 * port, relocated into com.galtero.pdf), whose library is not in the project. Written from its only
 * caller, SinglePDFProcessingThread, with the members it calls: it hands the work on to PDFBox, which
 * opens the document, gives its page count and page size, and draws the asked patch of a page.
 */
package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class MuPDFCore {
	private static final String LOG_TAG = "MuPDFCore";

	private PDDocument mDocument;

	/**
	 * Opens the PDF file
	 * @param path of the file
	 * @throws Exception when the file is missing, unreadable or not a PDF
	 */
	public MuPDFCore(String path) throws Exception {
		mDocument = Loader.loadPDF(new File(path));
	}

	public int countPages() {
		return mDocument.getNumberOfPages();
	}

	/** drawPage and getPageSize name their page themselves */
	public void gotoPage(int page) {
	}

	/**
	 * @return the size of the page in points
	 */
	public PointF getPageSize(int page) {
		PDRectangle box = mDocument.getPage(page).getCropBox();
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Draws the page scaled to pageW x pageH into the bitmap, its pixel (patchX, patchY) at the bitmap's
	 * top left, over patchW x patchH pixels
	 */
	public void drawPage(int page, Bitmap bm, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, patchW, patchH);
			g.translate(-patchX, -patchY);
			new PDFRenderer(mDocument).renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot draw page " + page, e);
		} finally {
			g.dispose();
		}
		int[] pixels = new int[patchW * patchH];
		image.getRGB(0, 0, patchW, patchH, pixels, 0, patchW);
		bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
	}

	public void onDestroy() {
		try {
			mDocument.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot close the document", e);
		}
	}
}
