/*
 * Generates bookmark thumbnails by loading each bookmark URL into an on-screen WebView, drawing
 * the captured picture into a small bitmap and storing it as PNG. queueThumbnails gathers
 * bookmarks from each provider type in ThumbnailProvider.typeRanks except 4. It drops duplicate
 * URLs and, when asked, those that already have a thumbnail, prunes the app's own table, then
 * starts processNextThumbnail, which loads one item at a time. finishCurrentThumbnail saves the
 * current page, blanks the WebView and clears message 0 on the handler. The idle flag blocks a
 * second run while one is in progress, and the finishing flag set on back stops further loads.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnoto.widgets.core.R;
import com.ixnoto.widgets.core.base.preferences.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class BookmarksThumbnailMaker extends Activity {

	WebView webView;
	Handler handler;

	private TextView statusText;
	private ProgressBar progressBar;
	
	/**
	 * Thumbnail size in pixels, computed once on first use and shared by every instance; 0 means
	 * not yet computed.
	 */
	private static int thumbnailWidth = 0;
	private static int thumbnailHeight = 0;
	
	private Button allButton;
	private Button missingButton;
	/**
	 * A queue consumed from the front by processNextThumbnail; currentThumbnail is the item whose
	 * page is loading.
	 */
	private ArrayList<ThumbnailRequest> pendingThumbnails = new ArrayList<ThumbnailRequest>();
	private ThumbnailRequest currentThumbnail = null;
	private ThumbnailWebViewClient webViewClient;
	
	boolean finishing = false;
	
	/**
	 * The app's own bookmarks table, used for non-browser bookmarks and for deleting stale rows.
	 */
	private Uri bookmarksUri = BookmarksContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("main").build();
	
	/**
	 * True when no run is queued or loading; while it is false, queueThumbnails returns at once.
	 */
	private boolean idle = true;
	
	/**
	 * Returns null when the WebView has no picture or the picture has zero width. The picture is
	 * scaled by thumbnail width over page width and drawn from the top-left onto white. For
	 * example, a 180 px thumbnail and a 980 px page give about 0.18 on both axes, so the lower
	 * part of a tall page falls outside the bitmap.
	 */
	private Bitmap captureThumbnail(WebView wv) {

		Bitmap thumbnail = null;
		Picture pic = wv.capturePicture();
		if(pic != null) {
			thumbnail = Bitmap.createBitmap(getThumbnailWidth(this), getThumbnailHeight(this), Bitmap.Config.RGB_565);
			thumbnail.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(thumbnail);
			int actualWidth = pic.getWidth();
			int actualHeight = pic.getHeight();
			if(actualWidth > 0) {
				float scale = (float)getThumbnailWidth(this) / (float)actualWidth;
				float scaleY = scale;
				
				// The height gets its own scale only for a landscape WebView whose content is
				// shorter than the view, so a short page fills the full thumbnail height.
				if(wv.getWidth() > wv.getHeight() && actualHeight < wv.getHeight() && actualHeight > 0) {
					scaleY = (float)getThumbnailHeight(this) / actualHeight;
				}
				
				canvas.scale(scale, scaleY);
				pic.draw(canvas);
			} else {
				thumbnail = null;
			}
		}
		return thumbnail;
	}
	
	/**
	 * Sizes are 90 by 80 density-independent pixels; for example, density 1.5 gives 135 by 120.
	 * Both are set together here, so getThumbnailHeight can rely on this call.
	 */
	static int getThumbnailWidth(Context context) {
		
		if(thumbnailWidth == 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			
			thumbnailWidth = (int)(metrics.density * 90);
			thumbnailHeight = (int)(metrics.density * 80);
		}
		
		return thumbnailWidth;
		
	}
	
	static int getThumbnailHeight(Context context) {
		
		// Called only so that thumbnailHeight is filled in on first use.
		getThumbnailWidth(context);
		
		return thumbnailHeight;

	}
	
	void queueThumbnails(boolean missingOnly ) {
			
		// A run already in progress is not restarted, and the buttons stay disabled until
		// processNextThumbnail empties the queue.
		if(!idle) {
			return;
		}
		
		idle = false;
		
		allButton.setEnabled(false);
		missingButton.setEnabled(false);
		statusText.setText(getString(R.string.loading));
		progressBar.setProgress(0);
		
		pendingThumbnails.clear();
		HashSet<String> existingUrls = new HashSet<String>();
		ArrayList<String> bookmarkUrls = new ArrayList<String>();
		
		// Providers are read in typeRanks order, so when a URL appears under several of them, the
		// first provider's bookmark is the one queued.
		for(int i = 0; i < ThumbnailProvider.typeRanks.length; i++) {
			
			if(ThumbnailProvider.typeRanks[i] == 4) continue;
			
			ThumbnailProvider provider = ThumbnailProvider.forType(ThumbnailProvider.typeRanks[i]);
			ArrayList<ThumbnailTask> bookmarks = provider.getAllBookmarks(this);
			
			for(ThumbnailTask bookmark : bookmarks) {
				
				// Script URLs are skipped entirely: they get no request and are not in the keep
				// list of the delete below.
				if(bookmark.url.startsWith("javascript:")) {
					continue;
				}
				
				// The SQL-escaped form is both the duplicate key and an element of the IN list
				// used by the delete.
				String quotedUrl = DatabaseUtils.sqlEscapeString(bookmark.url);
				
				if(!bookmarkUrls.contains(quotedUrl)) { // filter out duplicates
					
					bookmarkUrls.add(quotedUrl);
					
					ThumbnailRequest request = new ThumbnailRequest(this);
					// saveThumbnail uses the bookmark id as the row id in the browser table.
					request.bookmarkId = bookmark.id;
					request.title = bookmark.title;
					request.url = bookmark.url;
					request.browserBookmark = false;
					
					// browserBookmark=true sends the result to Browser.BOOKMARKS_URI by id instead of
					// the app's own table.
					if(ThumbnailProvider.typeRanks[i] == 0) { // Bookmark lives in the stock browser's table
						request.browserBookmark = true;
					}
					
					pendingThumbnails.add(request);
				}

				// A bookmark counts as having a thumbnail if its own bytes are non-empty or a
				// cached thumbnail is found for its URL. This check also runs for duplicate URLs,
				// so any copy that has a thumbnail removes the single queued request.
				if(missingOnly) {
					
					if(bookmark.thumbnail == null || bookmark.thumbnail.length == 0) {
					
						byte[] cached = ThumbnailProvider.loadThumbnail(this, bookmark.url, -1);
						
						if(cached == null || cached.length == 0) {
							continue;
						}
					}
					
					existingUrls.add(bookmark.url);
				}
			
			}
		}
		
		// Requests are matched by raw URL here, not by the escaped form.
		if(missingOnly) {
			ArrayList<ThumbnailRequest> toRemove = new ArrayList<ThumbnailRequest>();

			for(ThumbnailRequest request : pendingThumbnails) {
				if(existingUrls.contains(request.url)) {
					toRemove.add(request);
				}
			}
			
			pendingThumbnails.removeAll(toRemove);
		}

		// Remove everything no longer in the browser bookmarks database from app's database.
		getContentResolver().delete(bookmarksUri, "url not in (" + TextUtils.join(",", bookmarkUrls) + ")", null);
		
		// The bar's maximum is the queue length; processNextThumbnail adds one as each page starts
		// loading.
		progressBar.setMax(pendingThumbnails.size());
		processNextThumbnail();
	}
	
	/**
	 * Returns without doing anything once back was pressed or the activity is finishing, and the
	 * rest of the queue is left unprocessed.
	 */
	final void processNextThumbnail() {
		
		if(finishing || isFinishing()) return;
		
		if(webView != null) {
			webView.freeMemory();
		}
		
		if(pendingThumbnails.size() > 0) {
			
			currentThumbnail = pendingThumbnails.remove(0);
			statusText.setText(currentThumbnail.title);
			progressBar.incrementProgressBy(1);
			webView.loadUrl(currentThumbnail.url);
			
		} else {
		
			// With the queue empty, the run ends: progress is set to full, the buttons are enabled
			// again and idle is set so that a new run can start.
			currentThumbnail = null;
			progressBar.setProgress(progressBar.getMax());
			statusText.setText(getString(R.string.back_to_exit));

			allButton.setEnabled(true);
			missingButton.setEnabled(true);
			
			idle = true;
		}
	}
	
	/**
	 * Does nothing without a current request or a captured bitmap. Stock-browser bookmarks are
	 * updated in place by id in Browser.BOOKMARKS_URI. Others are inserted into the app's table,
	 * and if the insert throws, the existing row with the same URL is updated instead.
	 */
	private void saveThumbnail(WebView v) {
		
		if(currentThumbnail == null) {
			return;
		}
		
		Bitmap bitmap = captureThumbnail(v);
		if(bitmap == null) {
			return;
		}
		
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] data = stream.toByteArray();
		
		if(data != null && data.length > 0) {

			values.put("thumbnail", data);
			values.put("url", currentThumbnail.url);
			if(currentThumbnail.browserBookmark) {
				// _id is needed only for the browser update and is removed again afterwards.
				values.put("_id", currentThumbnail.bookmarkId);
				
				try {
					resolver.update(ContentUris.withAppendedId(Browser.BOOKMARKS_URI, currentThumbnail.bookmarkId), values, null, null);
				} catch(Exception e) {
					Log.e("BookmarksThumbnailMaker", e.getMessage());
				}
				
				values.remove("_id");
				
			} else {
				
				try {
					resolver.insert(bookmarksUri, values);
				} catch(Exception e) {
					Log.e("BookmarksThumbnailMaker", e.getMessage());
					resolver.update(bookmarksUri, values, "url = ?", new String[] { currentThumbnail.url });
				}				

			}
			
		}
		
		// Reached whenever a bitmap was captured, after its PNG bytes have been copied out.
		bitmap.recycle();
	}
	
	/**
	 * The order matters: the page is captured before about:blank replaces it, and then any pending
	 * message 0 on the handler is dropped.
	 */
	void finishCurrentThumbnail() {
		webView.invalidate();
		saveThumbnail(webView);
		webView.loadUrl("about:blank");
		handler.removeMessages(0);
	}
	
	@Override
	public void onBackPressed() {
		// processNextThumbnail checks this flag, so no further URL is loaded after back.
		finishing = true;
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		PreferenceStore.init(getApplicationContext(), null);
		
        super.onCreate(savedInstanceState);

        // Portrait is locked, and JavaScript starts disabled. The WebView gets a plain
        // WebChromeClient and this activity's ThumbnailWebViewClient.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.bookmarks_thumbnail_maker);
        
        statusText = (TextView)findViewById(R.id.bookmarks_thumbs_status);
        progressBar = (ProgressBar)findViewById(R.id.bookmarks_thumbs_progress);
        webView = (WebView)findViewById(R.id.bookmarks_thumbs_webview);
        
        webViewClient = new ThumbnailWebViewClient(this);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);
        
		handler = new ThumbnailHandler(this);
        
        allButton = (Button)findViewById(R.id.bookmarks_thumbs_all);
        allButton.setOnClickListener(new ReloadWithoutScriptClickListener(this));
        missingButton = (Button)findViewById(R.id.bookmarks_thumbs_missing);
        missingButton.setOnClickListener(new ReloadWithScriptClickListener(this));
        ((CheckBox)findViewById(R.id.bookmarks_thumbs_enable_js)).setOnCheckedChangeListener(new JavaScriptToggleListener(this));
    }
	
}
