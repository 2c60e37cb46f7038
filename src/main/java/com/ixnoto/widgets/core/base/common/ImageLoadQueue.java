package com.ixnoto.widgets.core.base.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class ImageLoadQueue {

	HashMap bitmapCache = new HashMap();
	ArrayList runningTasks = new ArrayList();
	Queue pendingRequests = new LinkedList();
	int activeCount = 0;
	/**
	 * Each task handles a single request, so at most 15 downloads run at once.
	 */
	static final int MAX_ACTIVE = 15;

	public ImageLoadQueue() {
	}

	/**
	 * Run any pending image loading requests up to the maximum simultaneous
	 * limit.
	 */
	final void dispatchPending() {
		// Called again as each task finishes, so waiting requests fill freed slots.
		while (!pendingRequests.isEmpty() && activeCount < MAX_ACTIVE) {
			activeCount++;
			ImageLoadTask task = new ImageLoadTask(this);
			runningTasks.add(task);
			task.execute((new ImageRequest[] { (ImageRequest) pendingRequests
					.remove() }));
		}
	}

	/**
	 * Cancel all running or pending image load requests.
	 */
	public void cancelAll() {
		// The count is reset here because cancelled AsyncTasks skip onPostExecute and never
		// decrement it.
		activeCount = 0;
		pendingRequests.clear();
		for (ImageLoadTask task : (ArrayList<ImageLoadTask>) runningTasks) {
			task.cancel(true);
		}
		runningTasks.clear();
	}

	/**
	 * Queue a request to load the given images and display them in the target
	 * widgets.
	 * 
	 * @param requests
	 *            The list of images to load.
	 */
	public void enqueue(ImageRequest... requests) {
		// A new batch drops everything pending or running, so only the latest images load.
		cancelAll();
		pendingRequests.addAll(Arrays.asList(requests));
		dispatchPending();
	}
}
