// Stand-in for the browser's bookmark node type (an enum of Chrome's ChromeBrowserProvider, named "b"
// in its build). Only the ordinal is parcelled, by ChromeBrowserProvider$BookmarkNode.
package org.chromium.chrome.browser;

public enum BookmarkNodeType {
	URL,
	FOLDER
}
