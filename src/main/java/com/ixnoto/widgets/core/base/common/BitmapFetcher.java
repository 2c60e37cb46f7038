package com.ixnoto.widgets.core.base.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class BitmapFetcher {

	/**
	 * Method to download a bitmap from a URL. If successful then the bitmap is
	 * returned. If there is a connection error or OOM then NULL is returned.
	 * 
	 * @param url
	 *            The bitmap URL to read.
	 * @return The bitmap or NULL.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			URL _url = new URL(url);
			URLConnection ucon = _url.openConnection();
			// Three-second limits on connecting and reading. Any exception or out-of-memory error
			// then yields null.
			ucon.setConnectTimeout(3000);
			ucon.setReadTimeout(3000);
			is = ucon.getInputStream();
			bitmap = decodeScaled(is);

		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/**
	 * Method to build a URI for a cache file given the base and hashcode of the
	 * caching URL.
	 * 
	 * @param baseUri
	 *            The base URI for the cache store.
	 * @param url
	 *            The URL to base the filename on.
	 * @return The URI for the file.
	 */
	public static Uri buildCacheUri(Uri baseUri, String url) {
		// The file name comes from the URL's hash code, which can be negative, such as
		// "-1234.png".
		return baseUri.buildUpon().appendEncodedPath(Integer.toString(url.hashCode()) + ".png").build();
	}

	/**
	 * Method to decode and scale the bitmap stream.
	 * 
	 * @param stream
	 *            The input stream for the bitmap.
	 * @return The scaled bitmap or NULL.
	 */
	private static Bitmap decodeScaled(InputStream stream) {
		Bitmap bitmap = null;
		if ((bitmap = BitmapFactory.decodeStream(stream, null, null)) != null) {
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			// Halve the size until both sides are at most 200 pixels
			while (height > 200 || width > 200) {
				height /= 2;
				width /= 2;
			}
			if (height != bitmap.getHeight() || width != bitmap.getWidth()) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(
						bitmap, width, height, true);
				// The full-size original is recycled only when a scaled copy replaces it.
				bitmap.recycle();
				return scaledBitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Method to determine the network state. The state can be 'not available'
	 * or 'available'.
	 * 
	 * @param context
	 *            The application context.
	 * @param requireBackgroundData
	 *            TRUE if background data connection is required.
	 * @return The network state.
	 */
	public static NetworkState getNetworkState(Context context, boolean requireBackgroundData) {
		NetworkState state = NetworkState.NOT_AVAILABLE;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The background-data setting is checked only when requested. This method never returns
		// CONNECTING.
		if (info != null && (!requireBackgroundData || cm.getBackgroundDataSetting())) {
			if (info.isAvailable() && info.isConnectedOrConnecting()) {
				state = NetworkState.AVAILABLE;
			} else {
				state = NetworkState.NOT_AVAILABLE;
			}
		}
		return state;
	}

	/**
	 * Method to save the bitmap to the given file.
	 * 
	 * @param context
	 *            The application context.
	 * @param fileUri
	 *            The URI to store the bitmap data as.
	 * @param bitmap
	 *            The bitmap to save.
	 */
	public static void saveBitmap(Context context, Uri fileUri, Bitmap bitmap) {
		if (bitmap != null) {
			String state = Environment.getExternalStorageState();
			// Nothing is written unless external storage is mounted.
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				OutputStream fos = null;
				try {
					ContentResolver resolver = context.getContentResolver();
					// Compressed in memory first, so a failed compress leaves no cache file that
					// later loads would take as valid.
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					boolean saved = bitmap.compress(CompressFormat.PNG, 100, png);
					// The bitmap is recycled after saving, so callers must not draw it afterwards.
					bitmap.recycle();
					if (saved) {
						fos = resolver.openOutputStream(fileUri);
						fos.write(png.toByteArray());
						fos.close();
						fos = null;
					}
				} catch (Exception e) {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Method to load the cached bitmap or download and store it in the cache.
	 * 
	 * @param context
	 *            The application context.
	 * @param baseCacheUri
	 *            The cache location to check.
	 * @param url
	 *            The bitmap URL to use for downloading.
	 */
	public static void loadCachedOrDownload(
			Context context, Uri baseCacheUri, String url) {

		String cacheState = Environment.getExternalStorageState();
		if (cacheState.equals(Environment.MEDIA_MOUNTED)) {
			Uri cacheUri = buildCacheUri(baseCacheUri, url);
			InputStream is = null;
			try {
				ContentResolver contentResolver = context.getContentResolver();
				is = contentResolver.openInputStream(cacheUri);
				if (is == null) {
					return;
				}
			} catch (FileNotFoundException e) {
				// Downloads only when the cached file does not exist yet.
				Bitmap bitmap = downloadBitmap(url);
				if (bitmap != null) {
					saveBitmap(context, cacheUri, bitmap);
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						// Eat it, eat it good
					}
				}
			}
		}
	}
}
