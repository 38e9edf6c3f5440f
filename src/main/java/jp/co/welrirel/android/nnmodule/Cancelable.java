/*
 * Single-method contract; cancel reports its outcome as a boolean.
 */
package jp.co.welrirel.android.nnmodule;

public interface Cancelable {
    boolean cancel();
}
