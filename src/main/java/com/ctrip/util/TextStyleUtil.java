/*
 * Makes a TextView's text bold with the platform's default bold typeface.
 */
package com.ctrip.util;

import android.graphics.Typeface;
import android.widget.TextView;

public class TextStyleUtil {

    public static void apply(TextView textView) {
        textView.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
