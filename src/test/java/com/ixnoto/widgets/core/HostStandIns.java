package com.ixnoto.widgets.core;

import android.app.Application;
import android.os.Environment;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does what a device offers the app: registers the host stand-ins that stubs/ holds (system content
 * providers, local servers) and points the app's settings at them. The start example and the tests call it.
 */
public final class HostStandIns {

	private HostStandIns() {
	}

	public static Application register() {
		Application app = RuntimeEnvironment.getApplication();
		// base: external storage is mounted (image cache, settings backup)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// calendar: the device's clock shows the real time (the framework's Time and the app's
		// System.currentTimeMillis agree), and the host's calendar provider (stubs/host)
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		android.content.pm.ProviderInfo calendar = new android.content.pm.ProviderInfo();
		calendar.authority = host.CalendarHostProvider.AUTHORITY;
		Robolectric.buildContentProvider(host.CalendarHostProvider.class).create(calendar);
		// people: the host's contacts provider and call log (stubs/host)
		Robolectric.setupContentProvider(host.ContactsProvider.class, host.ContactsProvider.AUTHORITY);
		Robolectric.setupContentProvider(host.CallLogProvider.class, host.CallLogProvider.AUTHORITY);
		// bookmarks: the browser's bookmark and history providers (stubs/host)
		ProviderInfo browser = new ProviderInfo();
		browser.authority = host.BrowserProvider.AUTHORITIES;
		Robolectric.buildContentProvider(host.BrowserProvider.class).create(browser);
		// facebook: Facebook's service (stubs/host), with the SDK's base URLs pointed at it
		host.FacebookServer facebook = host.FacebookServer.start();
		System.setProperty("facebook.graph.url", facebook.url("/"));
		System.setProperty("facebook.rest.url", facebook.url("/restserver.php"));
		System.setProperty("facebook.dialog.url", facebook.url("/dialog/"));
		// and the network's proxy setting routes the app's own http://graph.facebook.com picture URLs to it
		final java.net.InetSocketAddress graph = new java.net.InetSocketAddress("127.0.0.1", java.net.URI.create(facebook.url("/")).getPort());
		java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
			@Override
			public java.util.List<java.net.Proxy> select(java.net.URI uri) {
				boolean toGraph = "http".equals(uri.getScheme()) && "graph.facebook.com".equals(uri.getHost());
				return java.util.Collections.singletonList(toGraph ? new java.net.Proxy(java.net.Proxy.Type.HTTP, graph) : java.net.Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException e) {
			}
		});
		// messaging: the host's SMS/MMS providers
		Robolectric.buildContentProvider(host.SmsMmsProvider.class).create(host.SmsMmsProvider.AUTHORITIES);
		// the user granted the app the SMS permissions it asks for
		Shadows.shadowOf(app).grantPermissions("android.permission.READ_SMS", "android.permission.WRITE_SMS");
		// twitter: Twitter's service on loopback, emptied, with twitter4j's base URLs pointed at it
		String twitter;
		try {
			host.TwitterServer server = host.TwitterServer.start();
			server.reset();
			twitter = server.getBaseUrl();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("twitter4j.restBaseURL", twitter + "1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", twitter + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
		System.setProperty("twitter4j.http.useSSL", "false");
		// timeline, say_what: background data on, as a device has it (reloads that are not manual, as after a post)
		org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setBackgroundDataSetting(true);
		return app;
	}
}
