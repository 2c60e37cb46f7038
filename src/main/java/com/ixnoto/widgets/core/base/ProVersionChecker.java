package com.ixnoto.widgets.core.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixnoto.widgets.core.base.preferences.BuyClickListener;

/**
 * The licence check. The pro key is a separate package that must be installed and signed with the
 * same certificate as this app.
 */
public class ProVersionChecker {

	public static final String PRO_PACKAGE_NAME = "com.ixnoto.widgets.core.pro";

	public static boolean isProInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PRO_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isProVersion(Context context) {
		return isProInstalled(context)
				&& context.getPackageManager().checkSignatures(context.getPackageName(), PRO_PACKAGE_NAME) == PackageManager.SIGNATURE_MATCH;
	}

	/**
	 * Shows the buy dialog: Play Store, AndroidPIT or cancel.
	 */
	public static void buyLicense(Activity activity) {
		new BuyClickListener(activity).onPreferenceClick(null);
	}

	public static void showBuyDialog(Activity activity) {
		buyLicense(activity);
	}

	public static void openPlayStore(Activity activity) {
		open(activity, "market://details?id=" + PRO_PACKAGE_NAME);
	}

	public static void openAndroidPit(Activity activity) {
		open(activity, "http://www.androidpit.com/en/android/market/apps/app/" + PRO_PACKAGE_NAME);
	}

	private static void open(Activity activity, String uri) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
		}
	}
}
