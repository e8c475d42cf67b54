/*
 * Loads typefaces from the app's assets by file name and keeps each one in a static map, so later
 * requests for the same name reuse the already loaded object.
 */
package com.lti.trucam2printrelay.CustomUI;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {
    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(String fontname, Context context)
    {
        Typeface typeface = fontCache.get(fontname);

        if (typeface == null)
        {
            try
            {
                typeface = Typeface.createFromAsset(context.getAssets(), fontname);
            }
            catch (Exception e)
            {
                // A failed load returns null and caches nothing, so the next request for that name
                // tries the asset again.
                return null;
            }

            fontCache.put(fontname, typeface);
        }

        return typeface;
    }
}
