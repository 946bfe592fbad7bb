package com.midatix;

/**
 * The attribute arrays that the custom views read, from attrs.xml.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
