/*
 * A check box that can replace its tint with a cached list of four state-based colors. The
 * constructor reads styled attributes, passes the k_2.R2 value to androidx.core.widget.c_2.c when
 * present, and stores the k_2.S2 flag, which defaults to false. Attaching with the flag on lets
 * setUseMaterialThemeColors build and apply that list.
 */
package app.checkbox;

import a1.b_2;
import a1.j_2;
import a1.k_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.g_2;

import app.theme.c_2;

public class MaterialCheckBox extends g_2 {
  private static final int defStyleRes = j_2.m;
  /**
   * Rows are tried in order and the first match wins, so row i pairs with colorsList[i]. A negated
   * attribute means that state must be absent.
   */
  private static final int[][] stateTintStates =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
      };
  private boolean useMaterialThemeColors;
  private ColorStateList themeTintList;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, b_2.c);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(r1.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);

    context = getContext();
    TypedArray a =
        com.google.android.material.internal.j_2.h(
            context, attrs, k_2.Q2, defStyleAttr, defStyleRes);

    if (a.hasValue(k_2.R2)) {
      androidx.core.widget.c_2.c(this, c_2.a(context, a, k_2.R2));
    }
    useMaterialThemeColors = a.getBoolean(k_2.S2, false);
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // The list is built on the first call and then reused, so the three theme colors are read only
    // once per instance.
    if (themeTintList != null) {
      return themeTintList;
    }

    // One color per entry of stateTintStates, each layered over the same base color.
    int[] colorsList = new int[stateTintStates.length];
    int defaultThemeColor = g1.a_2.c(this, b_2.f);
    int checkedColor = g1.a_2.c(this, b_2.k);
    int disabledThemeColor = g1.a_2.c(this, b_2.h);

    // The fractions by row are 1 for enabled-checked, 0.54 for enabled-unchecked and 0.38 for both
    // disabled rows. Only the first row uses defaultThemeColor.
    colorsList[0] = g1.a_2.f(checkedColor, defaultThemeColor, 1f);
    colorsList[1] = g1.a_2.f(checkedColor, disabledThemeColor, 0.54f);
    colorsList[2] = g1.a_2.f(checkedColor, disabledThemeColor, 0.38f);
    colorsList[3] = g1.a_2.f(checkedColor, disabledThemeColor, 0.38f);

    themeTintList = new ColorStateList(stateTintStates, colorsList);
    return themeTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The list is applied only when androidx.core.widget.c_2.b(this) returns null; otherwise
    // attaching leaves things unchanged.
    if (useMaterialThemeColors && androidx.core.widget.c_2.b(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;

    // False passes null rather than an earlier value, while the cached list stays available for a
    // later true.
    androidx.core.widget.c_2.c(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
  }
}
