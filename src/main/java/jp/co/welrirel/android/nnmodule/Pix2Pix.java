/*
 * Holds an image result as a Bitmap built from packed ARGB pixel values, at the width and height
 * fixed in the constructor.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.Bitmap;

public class Pix2Pix {

    public static class Result {
        public long tsFrame;
        public long tsReport;
        private Bitmap resultImg = null;
        private int width;
        private int height;

        public Result(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Bitmap getImage() {
            return resultImg;
        }

        public void setImage(int[] v) {
            setImage(v, width);
        }

        public void setImage(int[] v, int range) {
            // range is the row stride in ints, so v needs at least (height - 1) * range + width
            // entries; setImage(v) passes width, meaning tightly packed rows.
            resultImg = Bitmap.createBitmap(v, 0, range, width, height, Bitmap.Config.ARGB_8888);
        }
    }
}
