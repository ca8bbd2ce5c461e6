package com.privator.med_abdelmutalib;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme and from the toolbar theme.
 */
public class ThemeUtils {

    /**
     * The colour the theme gives to a colour attribute such as R.attr.colorPrimary (0 if none).
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // Recycled as soon as the value is read, so the array is never used after recycle().
        values.recycle();
        return color;
    }

    /**
     * The resource a reference attribute such as R.attr.toolbar_theme points to (0 if none).
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * Resources resolved through the wrapper use themeResId, for example the toolbar theme that
     * resolveResourceId finds.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a themed context: the colour of active toolbar controls.
     */
    public static int getPrimaryTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of a themed context: the colour of inactive toolbar controls, or
     * defaultColor when the theme has none.
     */
    public static int getSecondaryTextColor(Context themedContext, int defaultColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // Falls back to defaultColor rather than 0, so a theme without a secondary text colour
        // still yields a usable colour.
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
