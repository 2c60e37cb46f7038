package com.ixnoto.widgets.core;

import android.app.Application;
import android.os.Environment;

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
		// messaging: the host's SMS/MMS providers
		Robolectric.buildContentProvider(host.SmsMmsProvider.class).create(host.SmsMmsProvider.AUTHORITIES);
		// the user granted the app the SMS permissions it asks for
		Shadows.shadowOf(app).grantPermissions("android.permission.READ_SMS", "android.permission.WRITE_SMS");
		return app;
	}
}
