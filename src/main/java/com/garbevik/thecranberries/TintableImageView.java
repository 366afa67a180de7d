/*
 * An ImageView that draws its image through a color filter built from a ColorStateList tint. The
 * tint comes either from the tint XML attribute when inflated, or from bindTint as a single color.
 * For a stateful tint, the color is picked again for the current drawable state each time that
 * state changes.
 */
package com.garbevik.thecranberries;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A view which is able to tint its image.
 */
public class TintableImageView extends ImageView {
    /**
     * A null tint means applyTint sets no filter.
     */
    private ColorStateList tint;
    /**
     * SRC_IN keeps the image's alpha shape and fills it with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(final Context context) {
        // This constructor reads no attributes, so the tint stays null until bindTint sets it.
        super(context);
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists have per-state colors. A single-color tint was already applied, so
        // there is no need to apply it again.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tint != null) {
            // If no state matches, the fallback color is 0 (transparent). With SRC_IN, that makes
            // the image invisible.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void readAttributes(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        // Get the attributes for the imageView
        try {
            // With a null context no attributes are read and the view stays untinted.
            if (context != null) {
                final TintTypedArray attributesArray = TintTypedArray.obtainStyledAttributes(
                        context, attrs, R.styleable.TintableImageView, defStyle, 0);

                // Get the color tint if it is defined
                final int tintRawId = attributesArray.getResourceId(R.styleable.TintableImageView_tint, 0);

                // A resource reference goes through AppCompatResources so that color-state-list
                // resources resolve. An inline color is read straight from the array.
                if (tintRawId != 0) {
                    tint = AppCompatResources.getColorStateList(context, tintRawId);
                } else {
                    tint = attributesArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                attributesArray.recycle();
                // The tint is applied once at construction for the initial drawable state.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    public static void bindTint(TintableImageView view, ObservableInt iconColor) {
        // This replaces any XML tint with one color and resets the mode. The single-color list is
        // not stateful, so drawableStateChanged will not apply it again.
        view.tint = ColorStateList.valueOf(iconColor.get());
        view.tintMode = PorterDuff.Mode.SRC_IN;
        if (view.tint != null) {
            view.setColorFilter(
                    view.tint.getColorForState(view.getDrawableState(), 0), view.tintMode);
            // The view is redrawn so the new filter shows at once.
            view.invalidate();
        } else {
            view.clearColorFilter();
        }
    }
}
