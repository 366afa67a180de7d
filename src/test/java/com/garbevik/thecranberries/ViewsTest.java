/*
 * Checks two custom views under Robolectric: that a SlidingPanel's visibility survives saving, a
 * Parcel round trip and restoring into a new instance, and that TintableImageView turns its tint
 * attribute into an SRC_IN color filter.
 */
package com.garbevik.thecranberries;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelKeepsItsVisibilityAcrossRecreation() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // Hierarchy state is stored and looked up by view id, so both panels need the same id 7.
        panel.setId(7);
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> states = new SparseArray<>();
        panel.saveHierarchyState(states);

        Parcel parcel = Parcel.obtain();
        states.get(7).writeToParcel(parcel, 0);
        // Rewinding to 0 makes CREATOR read from the first byte writeToParcel wrote, which checks
        // that the two agree.
        parcel.setDataPosition(0);
        states.put(7, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        // Built without the duration attribute, so the restored visibility can come only from the
        // saved state.
        SlidingPanel recreated = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().build());
        recreated.setId(7);
        recreated.restoreHierarchyState(states);
        assertEquals(View.GONE, recreated.getVisibility());
    }

    @Test
    public void tintableImageViewTintsWithItsTintAttribute() {
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff2e7d32").build());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#ff2e7d32"), PorterDuff.Mode.SRC_IN),
                view.getColorFilter());
    }
}
