/*
 * Gives a plain TextView the SemiBold typeface, loaded from the app's assets at the path below.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Views set in Montserrat SemiBold, from the app's assets.
 */
public class bfgMontserratSemiBoldViews {

    /**
     * The path is relative to the assets root, as Typeface.createFromAsset expects.
     */
    private static final String BFG_SEMI_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-SemiBold.ttf";

    public static class bfgMontserratSemiBoldTextView extends TextView {

        /**
         * Only the Context constructor exists, so this view can't be inflated from layout XML,
         * which needs a constructor taking an AttributeSet.
         */
        public bfgMontserratSemiBoldTextView(Context context) {
            super(context);
            setTypeface(Typeface.createFromAsset(context.getAssets(), BFG_SEMI_BOLD_FONT_FILE_PATH));
        }
    }
}
