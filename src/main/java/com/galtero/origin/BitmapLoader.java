/*
 * Decodes a Bitmap from a URL at full size, or from a file downsampled so that it is not much
 * larger than 320x480, with a final overload that performs the decode and closes the stream. I/O
 * errors are logged and null is returned.
 */
package com.galtero.origin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapLoader {
	
	private static final String classTag = "BitmapLoader";
	
	/**
	 * Opens an HTTP connection and decodes the body with scale 1; the connection is always
	 * disconnected, and on failure the result is null.
	 */
	public static Bitmap load(String url) {
		
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		
		try {
			final URL url_image = new URL(url);
			connection = (HttpURLConnection) url_image.openConnection();
			connection.setDoInput( true );
			connection.connect();

			final InputStream stream = connection.getInputStream();
			bitmap = BitmapLoader.load(stream, 1);

		} catch (MalformedURLException e) {
			Log.e(BitmapLoader.classTag, e.getMessage());	
		} catch (IOException e) {
			Log.e(BitmapLoader.classTag, e.getMessage());
		} finally {
            if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}
	
	public static Bitmap load(FileInputStream is) {
		
		Bitmap bitmap = null;
		
		try {
			final BitmapFactory.Options bo = new BitmapFactory.Options();
			// This pass reads only the dimensions and no pixels, but it consumes the stream, which
			// is why the channel is rewound before the real decode.
			bo.inJustDecodeBounds = true;
			BitmapFactory.decodeStream( is, null, bo );
			
			final int decode_width = 320;
			final int decode_height = 480;
			
			int scale = 1;
			int width_tmp = bo.outWidth;
			int height_tmp = bo.outHeight;
			while (true) {
				// Halves both dimensions while both halves stay at or above 320x480. For example,
				// 1280x1920 goes to 640x960, then 320x480, and stops with scale 3.
				if (width_tmp / 2 < decode_width || height_tmp / 2 < decode_height) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				++scale;
			}
			
			is.getChannel().position(0);
			bitmap = BitmapLoader.load(is, scale);
		
		} catch (IOException e) {
			Log.e(BitmapLoader.classTag, e.getMessage());
		} finally {
			try {
				if (is != null) {	
					is.close();
				}
			} catch (IOException e) {
				Log.e(BitmapLoader.classTag, e.getMessage());
			}
		}
		return bitmap;
	}
	
	/**
	 * Always closes the stream, even if decoding throws; the scale becomes inSampleSize.
	 */
	public static Bitmap load(InputStream is, int scale) {
		
		Bitmap bitmap = null;
		
		try {
			BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
			bitmap_options.inSampleSize = scale;
			bitmap = BitmapFactory.decodeStream(is, null, bitmap_options);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e(BitmapLoader.classTag, e.getMessage());
			}
		}
		return bitmap;
	}
}
