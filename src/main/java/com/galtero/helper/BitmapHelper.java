/*
 * Loads bitmaps from files through a file descriptor, using purgeable, input-shareable decode
 * options and a decoding buffer supplied by the caller, and scales bitmaps to a target width or
 * height while keeping their aspect ratio. The sized loader first decodes only the bounds, then
 * picks a power-of-two sample size so the image is no smaller than the requested size.
 * scaleTwoBitmapsIntoOne uses scaleRectToRect to work out where one or two page images sit inside
 * a destination rectangle. IO failures in the loaders give null, and in getFileDimensions they
 * leave sentinel values.
 */
package com.galtero.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BitmapHelper {
	private static final String LOG_TAG = "BitmapHelper";
	
	/**
	 * Target height follows the source aspect ratio and is truncated by the cast; for example, a
	 * 400x300 bitmap at width 200 gives 200*0.75 = 150.
	 */
	static public Bitmap fitWidth(Bitmap bitmap, int width ) {
		float h = bitmap.getHeight();
		float w = bitmap.getWidth();
		float aspect = h / w;
		int dstHeight = (int)(width * aspect);		
		return Bitmap.createScaledBitmap(bitmap, width, dstHeight, true);
	}	
	
	static public Bitmap fitHeight(Bitmap bitmap, int height ) {
		float h = bitmap.getHeight();
		float w = bitmap.getWidth();
		float aspect = w / h;
		int dstWidth = (int)(height * aspect);
		return Bitmap.createScaledBitmap(bitmap, dstWidth, height, true);
	}		
	
	/**
	 * Every IOException is swallowed, so a missing or unreadable file returns null, and the file
	 * is closed in finally on all paths.
	 */
	static public Bitmap loadFromFile(String fileName, byte [] tempDecodingBuffer) {
		RandomAccessFile raf = null;
		Bitmap rt = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		try {
			raf = new RandomAccessFile(fileName, "rw");
			FileDescriptor rafd = raf.getFD();			

			options.inInputShareable = true;
			options.inPurgeable = true;
        	options.inTempStorage = tempDecodingBuffer;
			rt = BitmapFactory.decodeFileDescriptor(rafd, null, options);
			
		} catch (IOException e) {
		} finally {
			if (raf != null) try { raf.close(); } catch (IOException e) {}
		}
		return rt;
	}
	
	static public Bitmap loadFromFile(String fileName, byte [] tempDecodingBuffer, int width, int height, boolean inLowQuality) {
		RandomAccessFile raf = null;	
		FileDescriptor rafd;
		Bitmap rt;
		BitmapFactory.Options options = new BitmapFactory.Options();
        
        try {
			raf = new RandomAccessFile(fileName, "rw");
			rafd = raf.getFD();							
		} catch (IOException e) {
			if (raf != null) try { raf.close(); } catch (IOException e2) {}
			return null;
		}
			
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; a zero size
        // is replaced by 1 so the divisions below cannot divide by zero.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(rafd, null, options);
        int testWidth = options.outWidth;
        int testHeight = options.outHeight;
        if (testWidth == 0) testWidth = 1;
        if (testHeight == 0) testHeight = 1;
        
        // Passing -1 for one dimension derives it from the image ratio; for example, a 1000x500
        // image with width 200 and height -1 gives height 200*500/1000 = 100.
        if (width == -1) {        	
        	width = height * testWidth / testHeight;
        } else if (height == -1) {
        	height = width * testHeight / testWidth;
        }
        // Integer ratios of source size to requested size; taking the larger one ensures that both
        // dimensions are reduced enough.
        int dw = testWidth / width;
        int dh = testHeight / height;

        int d  = Math.max(dw, dh);
        
        // The loop finds the largest power of two not above d: for d=5, d2 becomes 2, 4, 8 while d
        // drops to 2, 1, 0, and 8>>1 gives 4. A ratio of 0, meaning the image is smaller than
        // requested, decodes at full size.
        if (d != 0) {
        	int d2  = 1;        
            while (d != 0) {
            	d2 <<= 1;
            	d  /= 2;
            }
            d = d2 >> 1;                                
        } else {
        	d = 1;
        }
        
        options.inJustDecodeBounds = false;
        options.inInputShareable = true;
		options.inPurgeable = true;            	
       	options.inSampleSize = d;
       	// RGB_565 uses 2 bytes per pixel instead of the 4 bytes of ARGB_8888, halving memory at
       	// the cost of alpha and colour depth.
       	options.inPreferredConfig = inLowQuality ? 
       			Bitmap.Config.RGB_565 :
       			Bitmap.Config.ARGB_8888;       			
       	options.inTempStorage = tempDecodingBuffer;             		
       	rt = BitmapFactory.decodeFileDescriptor(rafd, null, options);
       	
       	try {
       		raf.close();
       	} catch (IOException e) {}
		return rt;
	}

	/**
	 * With both sources non-empty, dst is split at half width, and the left image is pushed toward
	 * the centre seam (alignRight true) while the right one starts at the seam. With only one
	 * source, it gets the whole area; with neither, dstLeft and dstRight are left untouched.
	 * Output coordinates start at 0,0 whatever dst's own offset is.
	 */
	static public void scaleTwoBitmapsIntoOne(Rect srcLeft, Rect srcRight, Rect dst, Rect dstLeft, Rect dstRight) {
		int dstWidth = dst.width();
		int dstHeight = dst.height();
		int dstHalfWidth = dstWidth / 2;

		if (srcLeft != null && !srcLeft.isEmpty() && srcRight != null && !srcRight.isEmpty()) {
			dstLeft.set(
					0, 				
					0,			
					dstHalfWidth,		
					dstHeight);
			scaleRectToRect(srcLeft, dstLeft, true);
			dstRight.set(
					dstHalfWidth, 				
					0,			
					dstWidth,		
					dstHeight);		
			scaleRectToRect(srcRight, dstRight, false);
		} else if ((srcLeft == null || srcLeft.isEmpty()) && srcRight != null && !srcRight.isEmpty()) {
			dstRight.set(
					0, 				
					0,			
					dstWidth,		
					dstHeight);
			scaleRectToRect(srcRight, dstRight, false);
		} else if ((srcRight == null || srcRight.isEmpty()) && srcLeft != null && !srcLeft.isEmpty()) {
			dstLeft.set(
					0, 				
					0,			
					dstWidth,		
					dstHeight);
			scaleRectToRect(srcLeft, dstLeft, false);						
		}
	}
	
	/**
	 * Fits src's aspect ratio into dst and overwrites dst with the result. hc is src's height
	 * scaled to dst's width. If hc is shorter, the image is centred vertically; if taller, it
	 * takes full height and width k. Example: src 100x200 into dst 300x300 gives hc=600, so k=150,
	 * and alignRight yields x 150..300. src must be non-empty, because width is a divisor.
	 */
	static private void scaleRectToRect(Rect src, Rect dst, boolean alignRight) {
		int width = src.width();
		int height = src.height();
		int dstHalfWidth = dst.width();
		int dstHeight = dst.height();
		
		int x1, y1, x2, y2, hc;
		hc = dstHalfWidth * height / width;
		
		if (hc < dstHeight) {
			x1 = 0;
			x2 = dstHalfWidth;
			y1 = (dstHeight - hc) / 2;
			y2 = dstHeight - y1;
		} else if (hc > dstHeight) {
			y1 = 0;
			y2 = dstHeight;
			int k = dstHeight * width / height;
			if (alignRight) {
				x2 = dstHalfWidth;
				x1 = x2 - k;
			} else {
				x1 = 0;
				x2 = k;
			}
		} else {
			x1 = 0;
			y1 = 0;
			x2 = dstHalfWidth;
			y2 = dstHeight;
		}
		
		// dst may already be offset, so apply its offset
		x1 += dst.left;
		x2 += dst.left;
		y1 += dst.top;
		y2 += dst.top;
		
		dst.set(x1, y1, x2, y2);
		
	}
	
	/**
	 * Resets outWidth and outHeight to -1 and outMimeType to null first, so a caller can tell that
	 * a file could not be opened or decoded from the unchanged sentinels.
	 */
	static public void getFileDimensions(String file, BitmapFactory.Options outOptions) {
		outOptions.inJustDecodeBounds = true;
		outOptions.outWidth = -1;
		outOptions.outHeight = -1;
		outOptions.outMimeType = null;
		outOptions.inPurgeable = true;
		outOptions.inInputShareable = true;
		
		RandomAccessFile raf = null;

		try {
			raf = new RandomAccessFile(file, "rw");
			BitmapFactory.decodeFileDescriptor(raf.getFD(), null, outOptions);
		} catch (IOException e) {	
			
		} finally {
			if (raf != null) try { raf.close(); } catch (IOException e) {};
		}
	}
}
