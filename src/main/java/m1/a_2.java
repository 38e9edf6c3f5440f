/*
 * Checkbox widget built on s_2 that reads the CheckBox styleable attributes through a
 * theme-overlay-wrapped context. When a buttonTint attribute is present, the constructor resolves
 * it to a ColorStateList and passes it to c_2.c. The useMaterialThemeColors flag is read there
 * too. On attach, if the flag is set and c_2.b returns null, a four-state list built once from
 * theme colors is passed to c_2.c instead.
 */
package m1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.s_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.j_2;

import color.Colors;
import overlay.ThemeOverlay;
import res.Attrs;
import res.Styleables;
import res.Styles;
import app.theme.ThemeAttrs;

public class a_2 extends s_2 {

    private static final int defStyleRes = Styles.checkBoxDefault;
    /**
     * Order matters: ColorStateList uses the first matching entry, and indexes 0 to 3 line up with
     * the colors built in getMaterialThemeColorsTintList. A negative id means the state must be
     * absent.
     */
    private static final int[][] enabledCheckedStates =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    private ColorStateList materialThemeColors;

    private boolean useMaterialThemeColors;

    public a_2(Context context, AttributeSet attrs) {
        this(context, attrs, Attrs.checkboxStyle);
    }

    public a_2(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped before super runs, so getContext below returns the wrapped one
        // used for the attribute lookup.
        super(ThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        Context context2 = getContext();

        TypedArray a =
                j_2.h(
                        context2,
                        attrs,
                        Styleables.CheckBox,
                        defStyleAttr,
                        defStyleRes);

        if (a.hasValue(Styleables.CheckBox_buttonTint)) {
            c_2.c(
                    this, ThemeAttrs.resolveColorStateList(
                            context2, a, Styleables.CheckBox_buttonTint));
        }
        useMaterialThemeColors = a.getBoolean(Styleables.CheckBox_useMaterialThemeColors, false);
        // Recycled once both values are read; the array must not be used afterward.
        a.recycle();
    }

    /**
     * Built on first use and cached, so later calls return the same list even if theme colors
     * change. Enabled and checked gets primary over accent at weight 1, enabled and unchecked gets
     * onSurface at 0.54, and both disabled entries get onSurface at 0.38.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialThemeColors == null) {
            int[] controlActivatedColors = new int[enabledCheckedStates.length];
            int primaryColor = Colors.getColor(this, Attrs.colorPrimary);
            int onSurfaceColor = Colors.getColor(this, Attrs.colorOnSurface);
            int accentColor = Colors.getColor(this, Attrs.colorAccent);
            controlActivatedColors[0] = Colors.layer(accentColor, primaryColor, 1f);
            controlActivatedColors[1] = Colors.layer(accentColor, onSurfaceColor, 0.54f);
            controlActivatedColors[2] = Colors.layer(accentColor, onSurfaceColor, 0.38f);
            controlActivatedColors[3] = Colors.layer(accentColor, onSurfaceColor, 0.38f);
            materialThemeColors = new ColorStateList(enabledCheckedStates, controlActivatedColors);
        }
        return materialThemeColors;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied only when the flag is set and c_2.b(this) returns null.
        if (useMaterialThemeColors && c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Passing false hands null to c_2.c.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        c_2.c(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
