/*
 * Reads, through the PackageManager, the theme and label that the manifest gives the app or one of
 * its activities. Both methods are static and change nothing.
 */
package com.mivorio.dev769632.app969551;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the app from its manifest.
 */
public final class AppInfo {

	/**
	 * Private, so the class is only ever used through its static methods.
	 */
	private AppInfo() {
	}

	/**
	 * The theme of an activity as its manifest entry gives it, which falls back to the
	 * application's theme. For any other context the application's theme.
	 */
	public static int getThemeId(Context context) {
		// Example: an activity declared without a theme of its own gets the application's theme
		// from getThemeResource. A service or application context goes straight to the last line.
		if (context instanceof Activity) {
			try {
				ActivityInfo info = context.getPackageManager().getActivityInfo(
						((Activity) context).getComponentName(), 0);
				return info.getThemeResource();
			}
			catch (PackageManager.NameNotFoundException e) {
				// Not declared, so the application's theme applies.
			}
		}
		return context.getApplicationInfo().theme;
	}

	/**
	 * The application's label. It is the same under every theme, so themeId (as getThemeId
	 * returns it) does not change the result.
	 */
	public static String getName(Context context, int themeId) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label != null ? label.toString() : context.getPackageName();
	}
}
