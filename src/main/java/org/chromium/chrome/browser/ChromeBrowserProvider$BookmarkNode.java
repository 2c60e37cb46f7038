/*
 * Parcelable tree node for a bookmark or folder, holding an id, type, title, URL, optional favicon
 * and thumbnail bytes, a fixed parent and a growing child list. Parcelling any node writes that
 * node's id and then the whole tree from its root in pre-order, giving each node's fields, its
 * parent id and its child count before its children.
 */
package org.chromium.chrome.browser;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the information about a bookmark (or a node containing other bookmarks).
 */
public class ChromeBrowserProvider$BookmarkNode implements Parcelable {
    public static final Parcelable.Creator CREATOR = new BookmarkNodeCreator();

    private final long id;
    private final BookmarkNodeType type;
    private final String title;
    private final String url;
    private final ChromeBrowserProvider$BookmarkNode parent;
    /**
     * Filled only through addChild.
     */
    private final List<ChromeBrowserProvider$BookmarkNode> children = new ArrayList<ChromeBrowserProvider$BookmarkNode>();
    private byte[] favicon;
    private byte[] thumbnail;

    /**
     * Does not register itself with the parent; the caller must also call parent.addChild for the
     * node to appear in the parcelled tree.
     */
    public ChromeBrowserProvider$BookmarkNode(long id, BookmarkNodeType type, String title, String url,
            ChromeBrowserProvider$BookmarkNode parent) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.type = type;
        this.parent = parent;
    }

    public void addChild(ChromeBrowserProvider$BookmarkNode child) {
        children.add(child);
    }

    public void setFavicon(byte[] favicon) {
        this.favicon = favicon;
    }

    public void setThumbnail(byte[] icon) {
        thumbnail = icon;
    }

    public ChromeBrowserProvider$BookmarkNode parent() {
        return parent;
    }

    public long id() {
        return id;
    }

    // Walks up the parent chain to the top-most node
    public ChromeBrowserProvider$BookmarkNode root() {
        ChromeBrowserProvider$BookmarkNode currentNode = this;
        while (currentNode.parent() != null) {
            currentNode = currentNode.parent();
        }
        return currentNode;
    }

    @Override
    public int describeContents() {
        // We don't contain any FileDescriptors.
        return 0;
    }

    // Writes this node's id followed by the whole tree starting at the root
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        root().writeTree(dest);
    }

    /**
     * Null favicon or thumbnail arrays are accepted by writeByteArray.
     */
    private void writeNode(Parcel dest) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(url);
        // The type is stored by ordinal, so reordering BookmarkNodeType constants changes how
        // existing parcels map back to types.
        dest.writeInt(type.ordinal());
        dest.writeByteArray(favicon);
        dest.writeByteArray(thumbnail);
        // A root writes -1 as its parent id.
        dest.writeLong(parent != null ? parent.id : -1L);
    }

    /**
     * A root with two leaf children writes: root fields, 2, first child's fields, 0, second
     * child's fields, 0.
     */
    private void writeTree(Parcel dest) {
        writeNode(dest);
        dest.writeInt(children.size());
        for (ChromeBrowserProvider$BookmarkNode child : children) {
            child.writeTree(dest);
        }
    }
}
