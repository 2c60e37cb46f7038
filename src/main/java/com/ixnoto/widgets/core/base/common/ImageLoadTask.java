/*
 * Worker started by ImageLoadQueue to fetch the images for a batch of requests. On a background
 * thread it takes each bitmap from the queue's cache or downloads it. Each result is published as
 * progress, so the main thread sets it on the target view. When the task finishes it leaves the
 * queue, frees its slot and lets the queue start the next pending request.
 */
package com.ixnoto.widgets.core.base.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;

class ImageLoadTask extends AsyncTask {

	final ImageLoadQueue queue;

	ImageLoadTask(ImageLoadQueue loadQueue) {
		queue = loadQueue;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return loadImages((ImageRequest[]) params);
	}

	protected Void loadImages(ImageRequest... requests) {
		for (ImageRequest request : requests) {
			// Cancellation is checked before and after the slow fetch, so a cancelled task
			// publishes nothing more.
			if (isCancelled()) {
				break;
			}
			// A request that already has a bitmap, or that has no URL, is skipped.
			if (request.bitmap == null && request.url != null
					&& !request.url.equals("")) {
				Bitmap bitmap = null;
				if (queue.bitmapCache.containsKey(request.url)) {
					// The cache holds soft references, so an entry can exist but be cleared, which
					// gives null and leads to a download.
					bitmap = (Bitmap) ((SoftReference) queue.bitmapCache
							.get(request.url)).get();
				}
				if (bitmap == null) {
					bitmap = BitmapFetcher.downloadBitmap(request.url);
				}
				if (isCancelled()) {
					return null;
				}
				if (bitmap != null) {
					request.bitmap = bitmap;
					publishProgress(new ImageRequest[]{request});
				}
			}
		}
		return null;
	}

	protected void showImages(ImageRequest... requests) {
		super.onProgressUpdate(requests);
		for (ImageRequest request : requests) {
			try {
				request.target.setImageBitmap(request.bitmap);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		showImages((ImageRequest[]) values);
	}

	@Override
	protected void onPostExecute(Object result) {
		onLoadFinished((Void) result);
	}

	/**
	 * Runs on the main thread; a cancelled AsyncTask does not reach onPostExecute, so this step
	 * runs only for finished loads.
	 */
	protected void onLoadFinished(Void result) {
		queue.runningTasks.remove(this);
		queue.activeCount--;
		queue.dispatchPending();
	}
}
