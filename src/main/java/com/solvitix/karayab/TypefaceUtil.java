/*
 * Replaces one of Typeface's static font fields with a font loaded from the app's assets, using
 * reflection so that later reads of that field return the custom typeface.
 */
package com.solvitix.karayab;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {
    public static void overrideFont( Context context, String defaultFontField, String customFontPath) {
        try {
            final Typeface typeface = Typeface.createFromAsset(context.getAssets(), customFontPath);
            // An unknown field name throws and only logs.
            final Field field = Typeface.class.getDeclaredField(defaultFontField);
            field.setAccessible(true);
            // A null receiver works only because the field is static; a final or inaccessible
            // field, or a missing asset, also ends in the log line below.
            field.set(null, typeface);
        } catch (final Exception e) {
            Log.e("overrideFont", "Can not set custom font " + customFontPath + " instead of " + defaultFontField);
        }
    }
}
