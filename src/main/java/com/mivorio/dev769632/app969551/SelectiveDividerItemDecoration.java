package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link android.support.v7.widget.RecyclerView.ItemDecoration} that allows
 * adding (and optionally removing) dividers between {@link android.support.v7.widget.RecyclerView}
 * items.
 * <p/>
 * A divider is drawn before an item whose ViewHolder implements the
 * {@link com.mivorio.dev769632.app969551.SelectiveDividerItemDecoration.Dividable}
 * interface and returns true from {@code Dividable#shouldDivide()}. Items whose
 * ViewHolder does not implement it get no divider.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by a ViewHolder to choose per item whether a divider goes before it. ViewHolders
     * without it fall back to defaultDivide.
     */
    public interface Dividable {
        /**
         * Whether a divider should be drawn before this item.
         */
        boolean shouldDivide();
    }

    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private boolean defaultDivide;
    private int dividerPadding;
    private int edgeOffset;

    /**
     * Takes the divider from the theme's listDivider attribute. Orientation must be
     * LinearLayoutManager.HORIZONTAL or VERTICAL, or the constructor throws
     * IllegalArgumentException. hasHeader starts true, so adapter position 0 counts as a header.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation!= LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        // The same pixel value serves as the padding beside each divider and as the extra offset
        // at the list ends.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }

    /**
     * Determines whether or not a divider should be drawn, based on the
     * specified child view. If the view's {@code RecyclerView.ViewHolder}
     * implements the {@link Dividable} interface, this will return
     * the value of {@code Dividable#shouldDivide()}.
     * If the ViewHolder doesn't implement {@link Dividable}, the
     * value defaults to 'false'.
     *
     * @param view The child view to check for a divider.
     * @param parent The RecyclerView holding the child view.
     *
     * @return True if a divider should be drawn before this view.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        // Non-Dividable holders get defaultDivide.
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof Dividable) {
            return ((Dividable) vh).shouldDivide();
        } else {
            return defaultDivide;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int offsetStart = 0;
        int offsetEnd = 0;
        // The first item (after the header, if any) and the last item get an extra edge offset
        if (position == (hasHeader? 1 : 0)) {
            offsetStart = edgeOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            offsetEnd = edgeOffset;
        }

        // Position 0 never reserves divider space, whatever shouldDivide() returns. Example:
        // intrinsic height 2, padding 16, position 1 with a header: top offset = 2 + 16 + 16 = 34.
        if (position > 0 &&  shouldDrawDivider(view, parent)) {
            offsetStart += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + offsetStart, 0, offsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + offsetStart, 0, offsetEnd, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }

        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();

            // Position 0 gets no divider, as in getItemOffsets.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Adding 0.5f before the int cast rounds a non-negative translation to the
                    // nearest pixel. Including translation keeps the divider with the item during
                    // animations. The divider sits in the gap reserved above the item.
                    int top = (int) (0.5f + child.getTranslationY()) + child.getTop() - params.topMargin - height;
                    divider.setBounds(left, top, right, top + height);
                    divider.draw(canvas);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int left = (int) (0.5f + child.getTranslationX()) + child.getLeft() - params.leftMargin - width;
                    divider.setBounds(left, top, left + width, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
