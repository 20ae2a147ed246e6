/*
 * Static helpers that look up theme attributes. Colours are read through a one-entry TypedArray
 * with a fallback, resource ids through resolveAttribute, and a ContextThemeWrapper applies
 * another theme.
 */
package com.dev.app.nabil.cha3il;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from theme attributes */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute such as R.attr.colorPrimary holds; 0 when unset */
	public static int resolveColor(Context context, int attr) {
		return readColor(context, attr, 0);
	}

	/** The resource a theme attribute such as R.attr.toolbar_theme names; 0 when unset */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so an attribute that points at another attribute yields the final
		// resource; the result is 0 when the attribute is absent.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context context) {
		return readColor(context, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or primaryColor when it has none */
	public static int getSecondaryTextColor(Context context, int primaryColor) {
		return readColor(context, android.R.attr.textColorSecondary, primaryColor);
	}

	private static int readColor(Context context, int attr, int fallback) {
		// A one-element attribute array puts the value at index 0, and recycle in finally returns
		// the array even if getColor throws.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		}
		finally {
			a.recycle();
		}
	}
}
