/*
 * Sets up each screen's toolbar as its action bar. Once the toolbar has gone through its first
 * layout, it runs two subclass hooks in order: onToolbarSwatchReady at once, and onDelayedAdLoad
 * on a later main-thread message. The handler holds that pending message, which onDestroy and a
 * direct onDelayedAdLoad call both remove. onDestroy also clears the toolbar, so a late layout
 * callback does nothing. ParentChecker backs the Up button by resolving the parent class names a
 * screen gives.
 */
package com.mivorio.dev769632.app969551;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Base of the screens. onCreate sets the subclass's content view, makes the layout's toolbar
 * (R.id.toolbar) the action bar and shows Up only when a parent screen is reachable. Once the
 * toolbar is laid out the subclass gets onToolbarSwatchReady(-1, -1), -1 meaning no colour was
 * picked so the theme's colours apply, and then onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A layout without R.id.toolbar skips the action bar setup and the layout listener, so
		// neither onToolbarSwatchReady nor onDelayedAdLoad is called from here.
		if (toolbar == null) {
			return;
		}
		if (isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		else {
			toolbar.setVisibility(View.GONE);
		}
		// The listener removes itself on its first call, so the hooks run once even though global
		// layout fires on every layout pass.
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (toolbar == null) {
					return;
				}
				ViewTreeObserver observer = toolbar.getViewTreeObserver();
				if (observer.isAlive()) {
					observer.removeOnGlobalLayoutListener(this);
				}
				onToolbarSwatchReady(-1, -1);
				// Posting rather than calling lets the current layout pass finish before ad
				// loading starts.
				handler.post(delayedAdLoad);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Drops an ad load that is still queued, so it cannot run on a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		toolbar = null;
		super.onDestroy();
	}

	/**
	 * Sets the screen's title, which the toolbar shows.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Called by the subclass's onCreateOptionsMenu(Menu) after it filled the menu; the screens
	 * handle their own share item and pass false. Returns true, so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareItem) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs once after the first layout, so ads never hold up the first frame. Subclasses load
	 * their ads here and call through; a direct call drops the pending one.
	 */
	public void onDelayedAdLoad() {
		handler.removeCallbacks(delayedAdLoad);
	}

	/**
	 * Calls setContentView with the screen's layout, which holds the toolbar.
	 */
	protected abstract void setContentView();

	/**
	 * False hides the toolbar, and it is not made the action bar.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * True when the screen colours the window (status bar) itself.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The toolbar's colour and the text colour on it, each -1 when the theme's applies.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	/**
	 * Whether Up is shown, usually ParentChecker.isReachable(this, style).
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Class names of the screens Up may lead to, first found wins.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Tells whether a screen has a parent to go Up to: one of its getParentClassNamesArray names
	 * an activity class of the app.
	 */
	public static class ParentChecker {

		/**
		 * style names the look of the calling screen; every style checks the same names.
		 */
		public boolean isReachable(Activity activity, String style) {
			// An activity not derived from this base has no parent list, so it never shows Up.
			if (!(activity instanceof MivorioActivity)) {
				return false;
			}
			return findParent(((MivorioActivity) activity).getParentClassNamesArray()) != null;
		}

		/**
		 * Returns the first name that loads and is an Activity subclass. Null or empty names and
		 * names that do not load are skipped, and so is a class that loads but is not an activity.
		 * A null array, or no match, gives null.
		 */
		static Class<?> findParent(String[] classNames) {
			if (classNames == null) {
				return null;
			}
			for (String name : classNames) {
				if (name == null || name.length() == 0) {
					continue;
				}
				try {
					Class<?> cls = Class.forName(name);
					if (Activity.class.isAssignableFrom(cls)) {
						return cls;
					}
				}
				catch (ClassNotFoundException e) {
					// Not part of this app, try the next name.
				}
			}
			return null;
		}
	}
}
