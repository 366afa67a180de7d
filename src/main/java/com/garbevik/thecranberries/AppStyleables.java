package com.garbevik.thecranberries;

/**
 * The styleable arrays that the custom views read, under the names they use.
 */
public final class AppStyleables {
    /** Index 0 is {@code duration}. */
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
    /** Index 0 is {@code tint}. */
    static final int[] TintableImageView = R.styleable.TintableImageView;

    private AppStyleables() {
    }
}
