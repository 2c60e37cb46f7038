package com.ixnoto.widgets.core;

import android.app.Application;
import android.os.Environment;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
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
		return app;
	}
}
