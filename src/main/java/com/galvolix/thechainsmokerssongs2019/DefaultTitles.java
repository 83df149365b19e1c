/*
 * Picks and reads fallback share titles from one string-array resource: pickIndex returns a random
 * valid index, and getTitle looks that index up.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.Context;

import java.util.Random;

/**
 * Fallback titles for sharing when nothing is playing, from R.array.default_titles.
 */
final class DefaultTitles {
    private DefaultTitles() {
    }

    /** A random index into the titles. */
    static int pickIndex(final Context context) {
        // Random.nextInt throws IllegalArgumentException when the array is empty, because its
        // bound must be positive.
        return new Random().nextInt(context.getResources().getStringArray(R.array.default_titles).length);
    }

    static String getTitle(final Context context, final int index) {
        return context.getResources().getStringArray(R.array.default_titles)[index];
    }
}
