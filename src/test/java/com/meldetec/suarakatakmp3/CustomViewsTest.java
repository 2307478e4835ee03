/*
 * Builds a TintableImageView whose tintColor attribute points at the control_tint color resource,
 * then checks that its SRC_IN color filter follows the view's state through normal, pressed and
 * disabled.
 */
package com.meldetec.suarakatakmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    @Test
    public void tintableImageViewTintsByDrawableState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "@color/control_tint").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        view.setImageDrawable(new ColorDrawable(0xFFFFFFFF));
        // Clickable, so that setPressed yields the pressed drawable state.
        view.setClickable(true);
        assertEquals(tint(0xFF2E7D32), view.getColorFilter());
        view.setPressed(true);
        assertEquals(tint(0xFFFFC107), view.getColorFilter());
        view.setPressed(false);
        view.setEnabled(false);
        assertEquals(tint(0xFF9E9E9E), view.getColorFilter());
    }

    /**
     * The asserts compare filters by value, that is by their color and mode.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
