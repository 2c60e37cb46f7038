package com.ixnoto.widgets.core.base.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public final class CacheUtils {

	/**
	 * Method to clear a directory in the external cache.
	 * 
	 * @param context
	 *            The application context.
	 * @param path
	 *            The name to scan in external storage.
	 */
	public static void clearExternalCache(Context context, String path) {
		// Deletion runs on a background task, and a toast follows when it ends.
		new ClearCacheTask(context, path)
				.execute(new String[] { path });
	}

	/**
	 * Method to delete cache files in the internal memory.
	 * 
	 * @param context
	 *            The application context.
	 * @param prefixFilter
	 *            The prefix to base deletion on.
	 * @param excludeFilter
	 *            The prefix to exclude from deletion (optional).
	 */
	public static void deleteCacheFiles(
			Context context, String prefixFilter, String excludeFilter) {
		// Matches files in the app's internal files directory that start with prefixFilter, except
		// those starting with excludeFilter.
		String[] files = context.getFilesDir().list(new PrefixFilter(prefixFilter, excludeFilter));
		for (String file : files) {
			context.deleteFile(file);
		}
	}

	/**
	 * Method to save a bitmap in the internal cache.
	 * 
	 * @param context
	 *            The application context.
	 * @param cacheName
	 *            The name of the cache file.
	 * @param bitmap
	 *            The bitmap to store.
	 * @return TRUE if the file was saved.
	 */
	public static boolean saveBitmapToFile(Context context, String cacheName,
			Bitmap bitmap) {

		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(cacheName,
					Context.MODE_WORLD_READABLE);
			// True only if compress reports that the bitmap was written.
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (IOException e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// Eat it... you don't need it anyway
				}
			}
		}
	}

}
