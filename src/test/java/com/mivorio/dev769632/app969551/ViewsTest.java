/*
 * Builds four classes (AspectRatioImageView, SlidingPanel, DetachingRecyclerView and
 * SelectiveDividerItemDecoration) from Robolectric attribute sets, the way layout inflation would.
 * It then checks the measured size, the outcome of the fade animation, recycling on detach, and
 * the divider offsets and bounds. Tests that need layout or animation first attach the view with
 * setContentView. They then run the main Looper, so that queued layout passes and animation frames
 * happen before the asserts.
 */
package com.mivorio.dev769632.app969551;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The four custom views, each built from XML attributes as an inflater builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own freshly set up
	 * Activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	/**
	 * getDeclaredField looks only at the object's own class. A field inherited from a superclass
	 * throws NoSuchFieldException here.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void aspectRatioImageViewFitsTheDrawableInsideItsBox() {
		// No ratios and no target are given, so the 100x50 drawable fits the 300x200 box as 300
		// wide and 300*50/100 = 150 high. Filling the 200 height instead would need 400 width,
		// which does not fit.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, "height|width").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		GradientDrawable image = new GradientDrawable();
		image.setSize(100, 50);
		view.setImageDrawable(image);
		view.measure(exactly(300), exactly(200));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		// Bounded by a 400x400 ancestor: half its width, a quarter of its height.
		FrameLayout target = new FrameLayout(activity);
		// This id is the one the targetView attribute names. The view is added to target before
		// measure(), so target is one of its ancestors when measured.
		target.setId(R.id.recycler);
		// target itself is never measured or laid out, so the 400 bound can only come from these
		// layout params.
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, "height|width")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25")
				.addAttribute(R.attr.targetView, "@id/recycler").build();
		view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(image);
		target.addView(view);
		view.measure(exactly(300), exactly(200));
		// The 300x200 spec is overridden: 400*0.5 = 200 and 400*0.25 = 100, and the 2:1 drawable
		// fills 200x100 exactly.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// In a window with no such ancestor: the search ends at the root, unbounded.
		target.removeView(view);
		// The removeView above is needed first, because adding a view that still has a parent
		// throws IllegalStateException.
		activity.setContentView(view);
		view.measure(exactly(300), exactly(200));
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void slidingPanelTakesItsDurationAndFadesThenHides() throws Exception {
		SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
		// field() returns the boxed value, and 500 boxes to an Integer. The assertion therefore
		// also requires duration to be an int field, since a Long would not be equal.
		assertEquals(500, field(panel, "duration"));
		assertEquals(300, field(new SlidingPanel(activity, Robolectric.buildAttributeSet().build()), "duration"));

		Animation fade = (Animation) field(panel, "fadeAnimation");
		assertTrue(fade instanceof AlphaAnimation);
		activity.setContentView(panel);
		// Setting hideListener by hand ties the GONE check to that listener alone.
		fade.setAnimationListener(panel.hideListener);
		panel.startAnimation(fade);
		// Idling 500 ms advances the looper clock to the 500 ms duration read from the attribute,
		// so the fade has ended and the listener has run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(View.GONE, panel.getVisibility());
	}

	/**
	 * Three fixed 40 px rows. recycled counts onViewRecycled calls, so the detach test can see
	 * every row handed back.
	 */
	static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		int recycled;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView row = new TextView(parent.getContext());
			row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
			// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
			return new RecyclerView.ViewHolder(row) {};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText("Row " + position);
		}

		@Override
		public int getItemCount() {
			return 3;
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			recycled++;
		}
	}

	@Test
	public void detachingRecyclerViewRecyclesItsRowsWhenItLeavesTheWindow() {
		DetachingRecyclerView list = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
		list.setLayoutManager(new LinearLayoutManager(activity));
		Rows rows = new Rows();
		list.setAdapter(rows);
		FrameLayout content = new FrameLayout(activity);
		content.addView(list);
		activity.setContentView(content);
		// Runs the pending layout, so all three rows become children.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getChildCount());

		content.removeView(list);
		// No looper idle runs between removeView and these asserts. The recycling, the empty child
		// list and the null adapter are therefore expected to happen within the detach itself.
		assertEquals(3, rows.recycled);
		assertEquals(0, list.getChildCount());
		assertNull(list.getAdapter());
	}

	/**
	 * Rows 1 and 2 ask for a divider; row 0 is the header.
	 */
	static class DividedRows extends Rows {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView row = new TextView(parent.getContext());
			row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
			// Only view type 0, the header, gets a holder without Dividable.
			return viewType == 0 ? new RecyclerView.ViewHolder(row) {} : new Divided(row);
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is given for position 0 alone, so both later positions get a Divided holder.
			return position == 0 ? 0 : 1;
		}
	}

	static class Divided extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Dividable {
		Divided(View view) {
			super(view);
		}

		@Override
		public boolean shouldDivide() {
			// Always true, so every row built with this holder asks for a divider.
			return true;
		}
	}

	@Test
	public void selectiveDividerOffsetsAndDrawsBeforeChosenRows() throws Exception {
		// A divider 2 px high; material_padding is 16 px at this density.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.listDivider, "@*android:drawable/menu_separator").build();
		// VERTICAL puts the offsets in the top and bottom decoration heights, which are what the
		// loop below reads.
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, attrs, LinearLayoutManager.VERTICAL);
		RecyclerView list = new RecyclerView(activity);
		LinearLayoutManager layout = new LinearLayoutManager(activity);
		list.setLayoutManager(layout);
		list.setAdapter(new DividedRows());
		list.addItemDecoration(decoration);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		// Header: nothing. First row after it: divider + padding + edge = 34. Last row: 2 + 16
		// above, the edge below.
		int[][] expected = {{0, 0}, {34, 0}, {18, 16}};
		for (int i = 0; i < 3; i++) {
			// The child index equals the adapter position here only because all three rows fit
			// from the top of the list.
			View row = list.getChildAt(i);
			assertEquals("top of row " + i, expected[i][0], layout.getTopDecorationHeight(row));
			assertEquals("bottom of row " + i, expected[i][1], layout.getBottomDecorationHeight(row));
		}

		// onDraw is called directly with a bare Canvas, and only the bounds it leaves on the
		// divider drawable are checked. The test expects those bounds to be the ones for row 2.
		decoration.onDraw(new Canvas(), list, new RecyclerView.State());
		Drawable divider = (Drawable) field(decoration, "divider");
		View last = list.getChildAt(2);
		// A 2 px strip across the full list width that ends at the row's top, so it lies within
		// row 2's 18 px top offset.
		assertEquals("in the gap above the row", new Rect(0, last.getTop() - 2, list.getWidth(), last.getTop()), divider.getBounds());
	}
}
