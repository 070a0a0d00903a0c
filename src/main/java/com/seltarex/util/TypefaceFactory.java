package com.seltarex.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the assets once per name; a null name gives null (the default typeface).
 */
public class TypefaceFactory {
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static synchronized Typeface createFontFromAssets(Context context, String assetName) {
        if (assetName == null)
            return null;
        Typeface typeface = cache.get(assetName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            cache.put(assetName, typeface);
        }
        return typeface;
    }
}
