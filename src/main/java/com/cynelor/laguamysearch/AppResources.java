package com.cynelor.laguamysearch;

/**
 * Resource arrays handed to views by name.
 */
final class AppResources {

    private AppResources() {
    }

    static final class StyleableAttributes {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
