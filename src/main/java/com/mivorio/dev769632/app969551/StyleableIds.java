package com.mivorio.dev769632.app969551;

/**
 * Attribute arrays of the custom views, taken from the app's declared styleables. The index
 * order is the one the views read.
 */
public final class StyleableIds {

	private StyleableIds() {
	}

	public static final class AspectRatioStyleable {

		private AspectRatioStyleable() {
		}

		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
