/*
 * Chooses a bookmark source by numeric type and loads thumbnails. A source's own thumbnail comes
 * first, then the row cached in the widget's main table. The class also shrinks thumbnails into
 * small JPEGs. Concrete sources implement the abstract queries for bookmarks, launch intents and
 * thumbnails.
 */
package com.ixnoto.widgets.core.bookmarks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class ThumbnailProvider {

    public static int[] typeRanks = {0, 4, 1, 2};

    /**
     * Types 0 to 4 map to sources. Type 4 falls back to the browser bookmark source below
     * HONEYCOMB, and any other value also gets the browser bookmark source.
     */
    public static ThumbnailProvider forType(int type) {
        switch (type) {
            case 0:
                return new BrowserBookmarkSource();
            case 1:
                return new BrowserHistorySource();
            case 2:
                return new AccountHistorySource();
            case 3:
                return new DolphinBookmarkSource();
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    return new AccountBookmarkSource();
                }
                return new BrowserBookmarkSource();
        }
        return new BrowserBookmarkSource();
    }

    public static byte[] loadThumbnail(Context context, String url, int type) {
        byte[] data = null;
        // Type -1 skips the source lookup and goes straight to the cached table.
        if (type != -1) {
            ThumbnailProvider provider = forType(type);
            data = provider.queryThumbnail(context, url);
            // Only a non-empty result from the source is returned. An empty array falls through,
            // and if the table has no matching row, that empty array is what gets returned.
            if (data != null && data.length != 0) {
                return data;
            }
        }
        // Fall back to the thumbnails cached in the widget's own table
        String quotedUrl = url == null ? null : url.replace("\"", "\"\"");
        Cursor cursor = context.getContentResolver().query(BookmarksContentProvider.CONTENT_URI.buildUpon().appendEncodedPath("main").build(), new String[]{
                BookmarkColumn.THUMBNAIL.name()
        }, BookmarkColumn.URL.name() + " = \"" + quotedUrl + "\"", null, null);
        if (cursor != null) {
            // Only the first matching row is read, and the URL is the table's primary key.
            if (cursor.moveToNext()) {
                data = cursor.getBlob(0);
            }
            cursor.close();
        }
        return data;
    }

    public static byte[] scaleThumbnail(byte[] data) {
        // Null or empty input is returned unchanged, while bytes that cannot be decoded give null.
        if (data != null && data.length > 0) {
            ByteArrayOutputStream out;
            Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (original == null) {
                return null;
            }
            // If either side is over 100, the bitmap is resized to exactly 100 by 100, so 200 by
            // 50 becomes 100 by 100.
            if (original.getHeight() > 100 || original.getWidth() > 100) {
                Bitmap scaled = Bitmap.createScaledBitmap(original, 100, 100, true);
                original.recycle();
                original = scaled;
            }
            out = new ByteArrayOutputStream();
            // Every decodable image is re-encoded as JPEG at quality 70, even when no scaling
            // happened.
            original.compress(Bitmap.CompressFormat.JPEG, 70, out);
            original.recycle();
            data = out.toByteArray();
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    abstract public ArrayList getAllBookmarks(Context context);

    abstract int getSourceId();

    abstract public Intent getLaunchIntent(Context context);

    abstract public Intent getViewIntent(Context context, String url);

    abstract public byte[] queryThumbnail(Context context, String url);

    abstract public ArrayList<ThumbnailTask> getBookmarks(Context context, int appWidgetId, long hostingFolderId, long folderId, int sortOrder, boolean enableThumbs, boolean scaleThumbnails);
}
