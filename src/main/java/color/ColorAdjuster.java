/*
 * Recolors an ARGB color by an amount that grows with distance. computeFactor turns a distance in
 * pixels into a factor of at most 1 through display density. applyShadow mixes the color toward
 * the tint by that factor, optionally multiplies in the shadow color, and then restores the
 * input's alpha. applyIfEnabled applies this only when enabled and the color matches the stored
 * alpha.
 */
package color;

import res.ColorPrefKeys;
import theme.ThemeSettings;
import palette.ThemeColors;
import graphics.ColorOps;

import android.content.Context;
import android.graphics.Color;

/**
 * Compute color appearance.
 */
public class ColorAdjuster {

    /**
     * round(0.02 × 255) = round(5.1) = 5, the alpha given to the shadow color before it is
     * multiplied in.
     */
    private static final int DEFAULT_LEVEL = (int) Math.round(0.02 * 255.0);
    final private boolean enabled;
    final private int tintColor;
    final private int shadowColor;
    final private int alpha;
    private final float density;

    public ColorAdjuster(Context context) {
        this(
                ThemeSettings.getBoolean(context, ColorPrefKeys.ENABLED, false),
                ThemeColors.getInt(context, ColorPrefKeys.TINT_COLOR, 0),
                ThemeColors.getInt(context, ColorPrefKeys.SHADOW_COLOR, 0),
                ThemeColors.getInt(context, ColorPrefKeys.ALPHA, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ColorAdjuster(boolean enabled, int tintColor, int shadowColor, int alpha,
                         float density) {
        this.enabled = enabled;
        this.tintColor = tintColor;
        this.shadowColor = shadowColor;
        this.alpha = alpha;
        this.density = density;
    }

    private boolean matchesAlpha(int color) {
        return ColorOps.withAlpha(color, 255) == alpha;
    }

    public float computeFactor(float distance) {
        if (density <= 0 || (distance <= 0)) return 0;
        // With density 2 and distance 2 the index is 1, so the factor is (ln 2 × 4.5 + 2) / 100 ≈
        // 0.051. A zero or negative density or distance gives 0.
        float index = distance / density;
        float factor = (float) Math.log1p(index) * 4.5f + 2.0f;
        factor /= 100;
        factor = Math.min(factor, 1.0f);
        return factor;
    }

    public int applyShadow(int color, float distance) {
        float factor = computeFactor(distance);
        // This local is the input color's alpha, not the alpha field, and it is put back on the
        // result at the end.
        int alpha = Color.alpha(color);
        int opaque = ColorOps.withAlpha(color, 255);
        int tinted = ThemeColors.mix(opaque, tintColor, factor);
        if (factor > 0 && shadowColor != Color.TRANSPARENT) {
            tinted = ThemeColors.multiply(tinted,
                    ColorOps.withAlpha(shadowColor, DEFAULT_LEVEL));
        }
        return ColorOps.withAlpha(tinted, alpha);
    }

    public int applyIfEnabled(int color, float distance) {
        if (isEnabled() && matchesAlpha(color)) {
            return applyShadow(color, distance);
        }
        return color;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
