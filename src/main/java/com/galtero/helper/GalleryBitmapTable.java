/*
 * Singleton cache of gallery bitmaps keyed by name, with a parallel map from name to gallery
 * position so that bitmaps outside a position window can be evicted. Bitmaps enter through
 * addBitmap and are read through getBitmap. They leave through purgeUnusedBitmaps, which drops
 * those outside a range, or purgeAllBitmaps; both recycle bitmaps and call System.gc when anything
 * was freed.
 */
package com.galtero.helper;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GalleryBitmapTable {
	final private static String LOG_TAG = "GalleryBitmapTable";
	
	private static GalleryBitmapTable inst = null;
	
	private Hashtable<String, Integer> mapNameToPosition;
	private Hashtable<String, Bitmap> mapNameToBitmap;
	
	public static GalleryBitmapTable getInstance() {
		if (inst == null) {
			inst = new GalleryBitmapTable();
		}
		return inst;
	}
	
	private GalleryBitmapTable() {
		mapNameToPosition = new Hashtable<String, Integer>();
		mapNameToBitmap = new Hashtable<String, Bitmap>();
	}
	
	/**
	 * Every cached bitmap is recycled before both maps are cleared, so callers must not draw
	 * bitmaps obtained earlier.
	 */
	public void purgeAllBitmaps() {
		Set<Map.Entry<String, Bitmap>> workSet = mapNameToBitmap.entrySet();
		Iterator<Map.Entry<String, Bitmap>> workIt = workSet.iterator();
		while (workIt.hasNext()) {
			workIt.next().getValue().recycle();
		}
		mapNameToBitmap.clear();
		mapNameToPosition.clear();		
		System.gc();
	}
	
	/**
	 * Keeps positions within the inclusive range from..to: with from=3 and to=5, entries at 2 and
	 * 6 are recycled while 3, 4 and 5 stay. iterator.remove is used so entries can be removed
	 * during iteration without a ConcurrentModificationException.
	 */
	public void purgeUnusedBitmaps(int from, int to) {
		Set<Map.Entry<String,Integer>> workSet = mapNameToPosition.entrySet();
		Iterator<Map.Entry<String,Integer>> posIt = workSet.iterator();
		boolean isRecycling = false;
		while (posIt.hasNext()) {			
			Map.Entry<String, Integer> posToNameElement = posIt.next();
			int p = posToNameElement.getValue();
			if (p < from || p > to) {
				String name = posToNameElement.getKey();
				posIt.remove();
				isRecycling = true;
				Bitmap bm = mapNameToBitmap.get(name);
				bm.recycle();
				mapNameToBitmap.remove(name);				
			}
		}
		if (isRecycling) {
			System.gc();
		}
	}
	
	/**
	 * A name already in both maps is ignored, so the first bitmap stored under that name is kept.
	 * Null or empty names and null bitmaps are logged and skipped, with do-while(false) giving an
	 * early exit through break.
	 */
	public void addBitmap(int pos, String name, Bitmap b) {
		
		// first do not re-store this bitmap
		boolean check1 = name != null && mapNameToBitmap.containsKey(name);
		boolean check2 = name != null && mapNameToPosition.containsKey(name);
		
		if (!check1 || !check2) {
			do {
				if (name == null || name.equals("")) {
					Log.e(LOG_TAG, "addBitmap(" + pos + ",...): name==null!");
					break;
				}
	
				if (b == null) {
					Log.e(LOG_TAG, "addBitmap(" + pos + "," + name + ",...),b==null!");
					break;
				}
				
				mapNameToBitmap.put(name, b);
				mapNameToPosition.put(name, pos);
				
			} while (false);
		}
	}
	
	/**
	 * Gives null for null or empty names and for names not in the cache.
	 */
	public Bitmap getBitmap(String name) {
		Bitmap rt = null;
		do {
			if (name == null || name.equals("")) {
				Log.e(LOG_TAG, "getBitmap(...): name==null");
				break;
			}
			
			if (mapNameToBitmap.containsKey(name)) {
				try {
					Bitmap tb = mapNameToBitmap.get(name);
					rt = tb;
				} catch (NullPointerException npe) {
				}
			}
			
		} while (false);
		return rt;
	}
}
