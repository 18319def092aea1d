/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * a bit-flag attribute that chooses one of three modes: height follows width, width follows
 * height, or the image fits inside the available box. It also reads an optional ancestor id and
 * two ratios. onMeasure first shrinks the available content size to a fraction of that ancestor's
 * size. It then turns the drawable's intrinsic size into exact measure specs for
 * ImageView.onMeasure, and falls back to the incoming specs in any case it cannot compute.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean scaleWidthToHeight;
	private final boolean scaleHeightToWidth;
	/**
	 * Both ratios default to 1, and the ancestor limit only applies when at least one of them
	 * differs from 1.
	 */
	private final double widthRatio, heightRatio;
	private final int targetViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Both flags come from the same attribute. The default 0 turns off all scaling, so the view
		// then measures like a plain ImageView.
		scaleHeightToWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x01) == 0x01;
		scaleWidthToHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x02) == 0x02;
		// No target ancestor skips the size limit in onMeasure.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		// The content size is the spec size minus padding; the spec mode is not checked, so the
		// spec size is used in every mode.
		double w = (double)MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double h = (double)MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the available size to a ratio of the size of the target ancestor view
		if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent p = getParent();
			// The walk stops at the first ancestor whose id matches, or when a parent is not a
			// View.
			while(p instanceof View) {
				View v = (View)p;
				if (v.getId() == targetViewId) {
					ViewGroup.LayoutParams l = v.getLayoutParams();
					if (l != null) {
						double tw = -1, th = -1;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is
						// used. Example: width 400, ratio 0.5 and padding 20 give tw = 180.
						if (l.width > 0) {
							tw = l.width * widthRatio - horizontalPadding;	
						} else {
							tw = v.getMeasuredWidth() * widthRatio - horizontalPadding;
						}

						if (l.height > 0) {
							th = l.height * heightRatio - verticalPadding;
						} else {
							th = v.getMeasuredHeight() * heightRatio - verticalPadding;
						}
						// The limit only shrinks the available size. A non-positive target, for
						// example from an ancestor not yet measured, leaves it unchanged.
						if (tw > 0 && w > tw) {
							w = tw;
						}

						if (th > 0 && h > th) {
							h = th;
						}
					}
					break;
				}
				p = p.getParent();
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {
			if (scaleHeightToWidth && scaleWidthToHeight) {
				double iW = d.getIntrinsicWidth();
				double iH = d.getIntrinsicHeight();
				if (iW > 0 && iH > 0) {
					// The smaller scale keeps both sides inside the box. Example: w=300, h=200 and
					// an intrinsic size of 100x50 give s=min(3,4)=3, so the view is 300x150 plus
					// padding.
					double s = Math.min(Math.abs(w/iW), Math.abs(h/iH));
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because the spec describes the outer size.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(iW * s + 0.5)+horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(iH * s + 0.5)+verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables that report no intrinsic size (-1) measure normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleHeightToWidth) {
				double s = 0;
				double iW = d.getIntrinsicWidth();

				if (iW > 0) {
					s = w/iW;
					// The width spec passes through unchanged. Example: w=300 and intrinsic 100x50
					// give s=3, so the height is exactly 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicHeight() * s)+0.5)+verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleWidthToHeight) {
				double s = 0;
				double iH = d.getIntrinsicHeight();

				if (iH > 0) {
					s = h/iH;
					// This mirrors the height case: the height spec passes through and the width
					// is derived from h.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((d.getIntrinsicWidth() * s)+0.5)+horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
