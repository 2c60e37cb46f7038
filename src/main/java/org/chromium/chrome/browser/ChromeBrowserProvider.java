/*
 * Declares an empty ChromeBrowserProvider class with no members.
 */
package org.chromium.chrome.browser;

public class ChromeBrowserProvider {}
