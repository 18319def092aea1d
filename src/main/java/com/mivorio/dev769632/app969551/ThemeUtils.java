/*
 * Helpers that read one attribute at a time from a context's theme through obtainStyledAttributes.
 * Each one recycles the TypedArray in a finally block, so the array is released even when a read
 * throws. getInactiveColor falls back to a dimmed copy of the active colour.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public final class ThemeUtils {

	/**
	 * Alpha applied to the active colour when the theme has no secondary text colour: 54%, the
	 * material secondary text opacity.
	 */
	private static final int INACTIVE_ALPHA_PERCENT = 54;

	private ThemeUtils() {
	}

	/**
	 * The resource an attribute of the theme points to, such as the style that toolbar_theme
	 * names, or 0 if the theme does not set it.
	 */
	public static int getResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		}
		finally {
			a.recycle();
		}
	}

	/**
	 * The context with the given theme applied on top of its own.
	 */
	public static Context getThemedContext(Context context, int themeResId) {
		// Returns a new wrapper on each call; the given context and its theme are left unchanged.
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour (the default colour when it is a state list).
	 */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or activeColor at reduced opacity when the theme has
	 * none.
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			// Only a theme that sets the attribute returns here; otherwise control leaves the try,
			// the array is recycled, and the alpha fallback below runs.
			if (a.hasValue(0)) {
				return a.getColor(0, activeColor);
			}
		}
		finally {
			a.recycle();
		}
		// Only the alpha channel is scaled and the RGB bits are kept; an opaque colour has alpha
		// 255, giving 255 * 54 / 100 = 137, or 0x89, in integer arithmetic.
		int alpha = Color.alpha(activeColor) * INACTIVE_ALPHA_PERCENT / 100;
		return (activeColor & 0x00FFFFFF) | (alpha << 24);
	}

	/**
	 * The colour a theme attribute holds, 0 (transparent) if the theme does not set it.
	 */
	public static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		}
		finally {
			a.recycle();
		}
	}
}
