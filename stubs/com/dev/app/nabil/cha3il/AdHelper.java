package com.dev.app.nabil.cha3il;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which is not part of this project: it loads no ad and leaves the
 * screens' ad layout empty. */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadAds(Context context, LinearLayout adLayout) {
	}

	public static void reset() {
	}
}
