/*
 * A LinearLayout that reads a duration attribute and loads a fade animation when inflated, and
 * keeps its visibility across instance-state saves. Its animation listener hides the panel once an
 * animation it observes ends. Saving wraps the parent's state in SavedState together with the
 * current visibility. Restoring unwraps that state and applies the visibility again.
 */
package com.garbevik.thecranberries;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The array must be released once the values are read, which happens right after the
        // duration read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the duration attribute is not set.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        array.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * onAnimationEnd sets GONE, so the panel also stops taking layout space. Start and repeat
     * events are ignored.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {}

        @Override
        public final void onAnimationEnd(Animation animation) { setVisibility(View.GONE); }

        @Override
        public final void onAnimationRepeat(Animation animation) {}
    };

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wrapping the parent's state keeps the base View fields saved, with visibility added on
        // top.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not a SavedState goes to the superclass unchanged, and no visibility
        // is restored.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        // The superclass gets the inner state it produced, not the wrapper.
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    /**
     * Parcel layout: the parent's fields first, then one int for visibility.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the order used in writeToParcel, so any new field has to be added
            // to both in the same place.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel when the view
         * is restored.
         */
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
}
