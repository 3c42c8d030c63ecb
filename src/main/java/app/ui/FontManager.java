/*
 * Loads typefaces from the app's assets and caches them by asset path, so each font file is read
 * once per process. getTypeface maps an integer code to one asset path and fetches it through the
 * cache. applyTypeface applies the result to a TextView, but does nothing in the layout editor's
 * preview.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class FontManager {
    // Loaded typefaces, keyed by asset path.
    public static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Looks in the cache first and creates the typeface from assets only on a miss, storing it
     * under the same path.
     */
    private static Typeface loadTypeface(Context context, String filePath) {
        Typeface typeface;
        if (typefaces.containsKey(filePath)) {
            typeface = typefaces.get(filePath);
        } else {
            typeface = Typeface.createFromAsset(context.getAssets(), filePath);
            typefaces.put(filePath, typeface);
        }

        return typeface;
    }

    public static Typeface getTypeface(Context context, int fontType) {
        String typefacePath;
        // Codes 1, 3, 5, 7, 9 and 13 each select a fixed asset. Any other code, such as 0 or 2,
        // falls through to the regular face.
        switch (fontType) {
            case 1:
                typefacePath = "fonts/SF-UI-Display-Bold.otf";
                break;
            case 3:
                typefacePath = "fonts/SF-UI-Display-Medium.otf";
                break;
            case 5:
                typefacePath = "fonts/tsys_icon_font.ttf";
                break;
            case 7:
                typefacePath = "fonts/SF-UI-Display-Light.otf";
                break;
            case 9:
                typefacePath = "fonts/SF-UI-Display-Semibold.otf";
                break;
            case 13:
                typefacePath = "fonts/SF-UI-Display-Thin.otf";
                break;
            default:
                typefacePath = "fonts/SF-UI-Display-Regular.otf";
                break;
        }

        return FontManager.loadTypeface(context, typefacePath);
    }

    public static void applyTypeface(Context context, TextView view, int typefaceStyle) {
        // In edit mode the asset loading is skipped and the view keeps its default typeface.
        if (view.isInEditMode()) {
            return;
        }

        view.setTypeface(getTypeface(context, typefaceStyle));
    }
}
