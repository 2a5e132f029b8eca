package com.valtetor.library;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

// loads the typefaces shipped in assets/fonts once and keeps them for every later view
public class FontManager {
    /**
     * Cache shared by every caller for the life of the process, keyed by the asset file name under
     * fonts/.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    // the named font, or null when the app does not ship it
    public static Typeface getTypeface(Context context, String fontName) {
        // Locked so two threads never load the same font at once or race on the map.
        synchronized (typefaces) {
            if (!typefaces.containsKey(fontName)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                } catch (Exception e) {
                    // no such font: the view keeps its default typeface
                }
                // A font that failed to load is cached as null too, so its asset is tried only
                // once per name.
                typefaces.put(fontName, typeface);
            }
            return typefaces.get(fontName);
        }
    }
}
