// Stand-in for the browser's Parcelable.Creator of ChromeBrowserProvider$BookmarkNode (named "a" in
// Chrome's build). It reads back what BookmarkNode.writeToParcel writes: the current node's id, then
// the tree from its root in pre-order (id, name, url, type ordinal, favicon, thumbnail, parent id,
// child count, children).
package org.chromium.chrome.browser;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

class BookmarkNodeCreator implements Parcelable.Creator<ChromeBrowserProvider$BookmarkNode> {

	@Override
	public ChromeBrowserProvider$BookmarkNode createFromParcel(Parcel source) {
		long currentId = source.readLong();
		HashMap<Long, ChromeBrowserProvider$BookmarkNode> nodes = new HashMap<Long, ChromeBrowserProvider$BookmarkNode>();
		readNode(source, null, nodes);
		return nodes.get(currentId);
	}

	private ChromeBrowserProvider$BookmarkNode readNode(Parcel source, ChromeBrowserProvider$BookmarkNode parent,
			HashMap<Long, ChromeBrowserProvider$BookmarkNode> nodes) {
		long id = source.readLong();
		String name = source.readString();
		String url = source.readString();
		BookmarkNodeType type = BookmarkNodeType.values()[source.readInt()];
		byte[] favicon = source.createByteArray();
		byte[] thumbnail = source.createByteArray();
		// The parent id is known from the walk itself.
		source.readLong();
		ChromeBrowserProvider$BookmarkNode node = new ChromeBrowserProvider$BookmarkNode(id, type, name, url, parent);
		node.setFavicon(favicon);
		node.setThumbnail(thumbnail);
		nodes.put(id, node);
		int children = source.readInt();
		for (int i = 0; i < children; i++) {
			node.addChild(readNode(source, node, nodes));
		}
		return node;
	}

	@Override
	public ChromeBrowserProvider$BookmarkNode[] newArray(int size) {
		return new ChromeBrowserProvider$BookmarkNode[size];
	}
}
