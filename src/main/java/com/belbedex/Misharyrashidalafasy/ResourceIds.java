package com.belbedex.Misharyrashidalafasy;

/**
 * Resource ids that the views read by name.
 */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class StyleableAttrs {
        /** Index 0 is the scrim drawable (insetForeground). */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableAttrs() {
        }
    }
}
