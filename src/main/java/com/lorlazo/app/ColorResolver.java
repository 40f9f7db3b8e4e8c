/*
 * Turns configuration strings into Android values: color codes into packed ARGB ints through
 * Color.parseColor, and image file names into drawable resource ids looked up by name. Each
 * successful result is kept in a static map for the life of the process, so later lookups skip the
 * parse or search.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.zenrirex.util.Logger;

import java.util.HashMap;

public class ColorResolver {
    /**
     * Keyed by the exact code string; only successful parses are stored, so a bad code is parsed
     * and logged again on every call.
     */
    private static HashMap<String, Integer> colorCache = new HashMap<>();
    private static HashMap<String, Integer> drawableCache = new HashMap<>();

    /**
     * Returns null for empty input or a rejected code; for example "#FF0000" yields 0xFFFF0000.
     */
    public static Integer parseColor(String colorCode) {
        if (TextUtils.isEmpty(colorCode)) {
            return null;
        }

        Integer color = colorCache.get(colorCode);

        if (color == null) {
            try {
                color = Color.parseColor(colorCode);

                colorCache.put(colorCode, color);
            } catch (Exception e) {
                Logger.error("ColorResolver", e);
            }
        }

        return color;
    }

    public static Integer getDrawableId(Context context, String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }

        // Strips one known image extension so "logo.png" and "logo" share the resource name "logo"
        // and one cache entry.
        if (imageName.endsWith(".jpg")) {
            imageName = imageName.substring(0, imageName.indexOf(".jpg"));
        }
        if (imageName.endsWith(".jpeg")) {
            imageName = imageName.substring(0, imageName.indexOf(".jpeg"));
        }
        if (imageName.endsWith(".png")) {
            imageName = imageName.substring(0, imageName.indexOf(".png"));
        }

        Integer drawableId = drawableCache.get(imageName);

        if (drawableId == null) {
            try {
                // getIdentifier returns 0 when no drawable has that name, and that 0 is cached and
                // returned like any other id.
                drawableId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

                drawableCache.put(imageName, drawableId);
            } catch (Exception e) {
                Logger.error("ColorResolver", e);
            }
        }

        return drawableId;
    }
}
