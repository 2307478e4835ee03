/*
 * An ImageView that colors its drawable from a color state list read from the tintColor attribute,
 * using a PorterDuff color filter in SRC_IN mode. The tint is applied once after the attributes
 * load and again on each drawable state change when the list is stateful.
 */
package com.meldetec.suarakatakmp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no entry matches the current state, 0 is used as the color.
            int colorForState = tintList.getColorForState(getDrawableState(), 0);
            // SRC_IN keeps the drawable's alpha shape and replaces its color with the chosen one.
            this.setColorFilter(colorForState, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource reference is resolved through AppCompatResources; an inline color
                // value gives 0 here and is read directly instead.
                int colorResource = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                if (colorResource != 0)
                    tintList = AppCompatResources.getColorStateList(context, colorResource);
                else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);

                a.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException ignored) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A single-color list never changes with state, so it is applied only once, at load time.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
