// Stand-in for the ad service, which is not rebuilt here (see the class comment).
package com.mivorio.dev769632.app969551;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project. It shows no ads: the content
 * ad layout is emptied and hidden, so the screen's list takes its room.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Where the real service would put a content ad into layout. A null layout is ignored.
	 */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout == null) {
			return;
		}
		clear(layout);
	}

	/**
	 * The real service refreshes its ad when a screen restarts; here the layout stays hidden and
	 * empty.
	 */
	public static void onRestart() {
	}

	private static void clear(LinearLayout layout) {
		layout.removeAllViews();
		layout.setVisibility(View.GONE);
	}
}
