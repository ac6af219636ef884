/*
 * Static helper that builds the Open Sans Regular typeface from the app's bundled assets for a
 * given context.
 */
package com.alvonia.insight.pokefit.gui;

import android.content.Context;
import android.graphics.Typeface;

public class TYPEFACE {

    public static final Typeface OpenSans_Regular(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
    }
}
