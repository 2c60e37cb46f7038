package com.ixnoto.widgets.core.base.pager;

import android.database.Cursor;

/**
 * PageCursor holds the NxM grid-based pager logic: it maps a page to its start position in the query result.
 * 0-based page.
 */
public class PageCursor {
    
    /**
     * We start from 0-based page here
     */
    protected int page = 0;
    /**
     * Number of items in a page 
     */
    protected int pageSize = 0;
    /**
     * Total number of items
     */
    protected int itemCount = 0;
    /**
     * Index of the last page (0-based)
     */
    protected int lastPage = 0;

    
    /**
     * So if the NxM grid is specified as 3x3 the start position will be as follows:<br>
     * 1st page - 0
     * 2nd page - 9
     * 3rd page - 18
     *
     * @return 0-based start position
     */
    public int getStartPosition() {
        // setPage keeps page within 0..lastPage, so the result is at most lastPage * pageSize.
        return this.page * this.pageSize;
    }
    
    /**
     * A negative page, or one past lastPage, resets to 0 rather than being clamped.
     */
    public void setPage(int page) {
        // page must not be after the last page
        this.page = page > lastPage  || page < 0 ? 0 : page;
    }
    
    /**
     * Initialize cursor with item count information
     *
     * @param source
     * @param pageRows
     * @param pageColumns
     */
    public void init(final Cursor source, final int pageRows, final int pageColumns) {
        // Rows or columns of 0 make pageSize 0, and the division below then throws
        // ArithmeticException.
        this.pageSize = pageColumns * pageRows;
        this.itemCount = source.getCount();
        this.page = 0;
        // For example, 20 items on a 3x3 grid give (20 - 1) / 9 = 2, so pages 0 to 2. An empty
        // cursor gives lastPage 0.
        this.lastPage = Math.max(0, (this.itemCount - 1) / this.pageSize);
    }

    /**
     * 0-based page
     * @return
     */
    public int getPage() {
        return this.page;
    }
}
