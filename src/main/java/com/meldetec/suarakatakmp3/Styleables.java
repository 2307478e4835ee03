package com.meldetec.suarakatakmp3;

/** The custom views' attribute arrays. */
final class Styleables {
    static final class Attrs {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
