/*
 * Exposes one int constant, resId, assigned once in a static initializer.
 */
package app.res;

public final class ResIds {
    public static final int resId;
    static {
        resId = 2131820819;
    }
}
