/*
 * Resolves theme attributes to style ids, colours and derived themes. colorOf is the shared step
 * that turns an attribute into a colour, whether the theme holds it as a literal value or as a
 * colour resource.
 */
package com.sellarex.KicauBurungLengkap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style id that the theme attribute holds, 0 if none.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end; resourceId is 0
        // when the attribute holds a literal value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style applied over it.
     */
    public static Resources.Theme obtainTheme(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme, so applying the style does not
        // change the context's own theme.
        theme.setTo(context.getTheme());
        // force true lets the style's values override those already in the copied theme.
        theme.applyStyle(style, true);
        return theme;
    }

    /**
     * The theme's primary text colour: the accent of the play and pause buttons and the times.
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        return colorOf(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The accent blended half-way into the theme's colorPrimary: the dimmed colour of the
     * shuffle and repeat indicators while they are off.
     */
    public static int getSecondaryColor(Resources.Theme theme, int accent) {
        int background = colorOf(theme, R.attr.colorPrimary);
        // Each channel is the integer mean and the alpha comes from the accent alone: accent
        // (255,255,255) over colorPrimary (63,81,181) gives (159,168,218).
        return Color.argb(Color.alpha(accent),
            (Color.red(accent) + Color.red(background)) / 2,
            (Color.green(accent) + Color.green(background)) / 2,
            (Color.blue(accent) + Color.blue(background)) / 2);
    }

    /**
     * The colour that the context's theme attribute holds.
     */
    public static int resolveColor(Context context, int attr) {
        return colorOf(context.getTheme(), attr);
    }

    private static int colorOf(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            // An attribute that the theme does not define gives black rather than an exception.
            return Color.BLACK;
        }
        if (value.resourceId != 0) {
            // The attribute points at a colour or colour-state-list resource, and that resource's
            // default colour is used.
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return value.data;
    }
}
