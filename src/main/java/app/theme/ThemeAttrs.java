/*
 * Resolves styled attribute values from a TypedArray. Colors and drawables that point at a
 * resource id go through ResourceLoader first, and the array's own lookup is used when that gives
 * nothing. Dimensions that are theme attribute references are looked up in the context's theme.
 * The class also builds a ThemedContext from a style id and compares the configured font scale
 * against fixed thresholds. Every method is static and stateless, and none of them recycles the
 * array passed in.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import resources.ResourceLoader;

public class ThemeAttrs {


    /**
     * TypedArrayからColorStateListを取得する.
     * ResourceLoaderで取得できない場合はTypedArrayから取得する
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray attrs, int index) {
        if (attrs.hasValue(index)) {
            int resId = attrs.getResourceId(index, 0);
            // A resource id of ID_NULL (0) means the attribute holds an inline value such as a
            // literal color, so ResourceLoader is skipped.
            if (resId != Resources.ID_NULL) {
                ColorStateList res = ResourceLoader.loadColorStateList(context, resId);
                if (res != null) {
                    return res;
                }
            }
        }
        // This is reached when the attribute is absent, is not a resource reference, or
        // ResourceLoader returned null; the array then resolves the value itself and yields null
        // when it is unset.
        return attrs.getColorStateList(index);
    }

    /**
     * TypedArrayからColorStateListを取得する. (Compat版)
     * ResourceLoaderで取得できない場合はTintTypedArrayから取得する
     */
    public static ColorStateList resolveColorStateListCompat(Context context, TintTypedArray attrs, int index) {
        // This follows the same order as the plain TypedArray variant but reads from the AppCompat
        // TintTypedArray wrapper.
        if (attrs.hasValue(index)) {
            int resId = attrs.getResourceId(index, 0);
            if (resId != Resources.ID_NULL) {
                ColorStateList res = ResourceLoader.loadColorStateList(context, resId);
                if (res != null) {
                    return res;
                }
            }
        }
        return attrs.getColorStateList(index);
    }

    /**
     * TypedArrayからDimensionを取得する
     * 属性参照の場合はテーマから解決する
     */
    public static int resolveDimensionPixelSize(Context context, TypedArray attrs, int index, int invalidResourceValue) {
        TypedValue value = new TypedValue();
        if (attrs.getValue(index, value)) {
            // For a theme reference, value.data holds the referenced attribute id, so the
            // dimension is read from the context's theme instead of from the array.
            if(value.type == TypedValue.TYPE_ATTRIBUTE){
                TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{value.data});
                int dimensionPixelSize = ta.getDimensionPixelSize(0, invalidResourceValue);
                // Only this temporary array, created here, is recycled.
                ta.recycle();
                return dimensionPixelSize;
            }
        }
        // Direct dimension values are read here, and invalidResourceValue is returned when the
        // attribute is unset.
        return attrs.getDimensionPixelSize(index, invalidResourceValue);
    }

    /**
     * TypedArrayからDrawableを取得する.
     * ResourceLoaderで取得できない場合はTypedArrayから取得する
     */
    public static Drawable resolveDrawable(Context context, TypedArray attrs, int index) {
        if (attrs.hasValue(index)) {
            int resId = attrs.getResourceId(index, 0);
            if (resId != Resources.ID_NULL) {
                Drawable res = ResourceLoader.loadDrawable(context, resId);
                if (res != null) {
                    return res;
                }
            }
        }
        return attrs.getDrawable(index);
    }

    /**
     * 値が設定されていればそのインデックスを、なければ代替のインデックスを返す
     */
    static int resolveValueIndex(TypedArray attrs, int index, int fallbackDefaultIndex) {
        // For example, if index 3 is unset and the fallback is 5, this returns 5, and the caller
        // then reads from index 5.
        if (attrs.hasValue(index)) {
            return index;
        }
        return fallbackDefaultIndex;
    }

    /**
     * 指定されたリソースIDからThemedContextを生成する
     *
     * @return リソースIDが指定されていなければ null
     */
    public static ThemedContext resolveThemeContext(Context context, TypedArray attrs, int index) {
        if (attrs.hasValue(index)) {
            int resId = attrs.getResourceId(index, 0);
            // The id is used as the theme for the wrapping context, so an inline value or missing
            // attribute gives null instead.
            if (resId != Resources.ID_NULL) {
                return new ThemedContext(context, resId);
            }
        }
        return null;
    }

    /**
     * 大きいフォントか判定
     *
     * @param context コンテキスト
     * @return 大きいフォントなら true
     */
    public static boolean isLargeFontScale(Context context) {
        float val = context.getResources().getConfiguration().fontScale;
        // A scale of exactly 1.3 counts as large and 1.29 does not.
        return val >= 1.3F;
    }

    /**
     * 特大フォントか判定
     *
     * @param context コンテキスト
     * @return 特大フォントなら true
     */
    public static boolean isExtraLargeFontScale(Context context) {
        float val = context.getResources().getConfiguration().fontScale;
        // Any scale of 2.0 or more also passes isLargeFontScale.
        return val >= 2.0F;
    }
}
