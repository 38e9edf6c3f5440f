/*
 * Holds one int, assignable by subclasses or the package, and read through getStatus.
 */
package app.movie.info;

/**
 * 値を保持する.<br>
 */
public class ValueHolder {

    protected int value;

    /**
     * 値取得
     */
    public int getStatus() {
      return this.value;
    }
}
