/*
 * Resolves the app's display name, using a caller-given string resource when there is one and
 * otherwise loading the application label through the package manager.
 */
package com.dev.app.nabil.cha3il;

import android.content.Context;

/** The app's name, as shared text shows it */
public final class AppUtils {

	private AppUtils() {
	}

	/** The string resource of the app's label; 0 when the label is plain text */
	public static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string resId names, or the app's label when resId names none */
	public static String getAppName(Context context, int resId) {
		// Only a positive resId is looked up, so 0, which getAppNameRes gives for a plain-text
		// label, falls through to loading the label.
		if (resId > 0) {
			return context.getString(resId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
