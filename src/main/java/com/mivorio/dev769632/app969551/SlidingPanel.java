/*
 * Lays out its children as a LinearLayout that reads a slide duration from XML and loads a fade
 * animation when constructed. The hide listener sets the panel to GONE only once an animation
 * ends, so the view stays visible while the animation runs. SavedState carries a visibility value
 * through a Parcel next to the base view state.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel that has the ability to slide
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Starts at 300 and is replaced in the constructor by the styled attribute, which also falls
     * back to 300.
     */
    private int duration = 300;
    private boolean hidden = false;

    static class SavedState extends View.BaseSavedState {
        int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Reads fields in the same order that writeToParcel writes them: base state first,
            // then visibility.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Android looks up this field by name when it rebuilds the state from a Parcel, so it must
         * stay public static and keep this name.
         */
        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The duration defaults to 300 when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        typedArray.recycle();

        // The null initializer on the field runs before this constructor body, so this loaded
        // animation is the value that remains.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    private Animation fadeAnimation = null;

    /**
     * Meant to be attached to a hiding animation.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE); // Hide in later stage after animation completed to leave background until animation done.
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
}
