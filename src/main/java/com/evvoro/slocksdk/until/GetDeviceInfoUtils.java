package com.evvoro.slocksdk.until;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The phone's details sent with every request and unlock record.
 */
public class GetDeviceInfoUtils {

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	// The versionName of the app that hosts the SDK.
	public static String getAppVersion(Context context) {
		try {
			// The app's own package; versionName is null if the manifest sets none.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Rethrown unchecked so callers need no handler.
			throw new RuntimeException(e);
		}
	}
}
