package org.chromium.chrome.browser;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the information about a bookmark (or a node containing other bookmarks).
 */
public class ChromeBrowserProvider$BookmarkNode implements Parcelable {
    public static final Parcelable.Creator CREATOR = new a_2();

    private final long a;
    private final b d;
    private final String b;
    private final String c;
    private final ChromeBrowserProvider$BookmarkNode e;
    /**
     * Filled only through a(child).
     */
    private final List<ChromeBrowserProvider$BookmarkNode> f = new ArrayList<ChromeBrowserProvider$BookmarkNode>();
    private byte[] g;
    private byte[] h;

    public ChromeBrowserProvider$BookmarkNode(long id, b type, String title, String url,
            ChromeBrowserProvider$BookmarkNode parent) {
        this.a = id;
        this.b = title;
        this.c = url;
        this.d = type;
        this.e = parent;
    }

    /**
     * Does not touch the child's parent, which is fixed at construction. The caller keeps the
     * child list and the parent links consistent.
     */
    public void a(ChromeBrowserProvider$BookmarkNode child) {
        f.add(child);
    }

    public void a(byte[] favicon) {
        this.g = favicon;
    }

    public void b(byte[] icon) {
        h = icon;
    }

    public ChromeBrowserProvider$BookmarkNode b() {
        return e;
    }

    public long a() {
        return a;
    }

    // Walks up the parent chain to the top-most node
    public ChromeBrowserProvider$BookmarkNode c() {
        ChromeBrowserProvider$BookmarkNode currentNode = this;
        // Always ends, because a parent is final and must already exist when its child is built,
        // so the chain cannot loop.
        while (currentNode.b() != null) {
            currentNode = currentNode.b();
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
        dest.writeLong(a);
        // Example: parceling child 2 of root 1 writes 2, then root 1 with parent -1 and count 1,
        // then child 2 with parent 1 and count 0.
        c().a(dest);
    }

    private void b(Parcel dest) {
        dest.writeLong(a);
        dest.writeString(b);
        dest.writeString(c);
        dest.writeInt(d.ordinal());
        dest.writeByteArray(g);
        dest.writeByteArray(h);
        // -1 marks the root.
        dest.writeLong(e != null ? e.a : -1L);
    }

    private void a(Parcel dest) {
        b(dest);
        // The child count comes before the children, giving a pre-order layout.
        dest.writeInt(f.size());
        for (ChromeBrowserProvider$BookmarkNode child : f) {
            child.a(dest);
        }
    }
}
