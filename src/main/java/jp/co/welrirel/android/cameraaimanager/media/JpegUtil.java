/*
 * Decodes JPEG files into Bitmaps, turns them upright from their Exif orientation tag, pads them
 * onto a black 4:3 canvas, and draws translucent rectangle outlines or lines of text onto Bitmaps.
 * getRotatedMatrix turns the Exif orientation into a Matrix, and getRotatedBitmap and both
 * addWhiteBox overloads apply that Matrix through Bitmap.createBitmap. getRotatedBitmapForCVF
 * builds on getRotatedBitmap. Every box outline uses a stroke of width/200 pixels, but no less
 * than 3, with alpha 120. addWhiteBox draws before it rotates, so its rectangles are in the file's
 * stored, unrotated pixel coordinates.
 */
package jp.co.welrirel.android.cameraaimanager.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;

/**
 * Jpegユーティリティ。
 */
public class JpegUtil {
    /**
     * TAG
     */
    private static final String TAG = JpegUtil.class.getSimpleName();

    /** 枠を描画する幅の最小値 */
    private static final int DRAW_WIDTH_MIN = 3;
    /** 枠を描画する幅の割合 (横方向) */
    private static final int DRAW_WIDTH_WIDTH_RATIO = 200;


    /**
     * Jpeg画像をExifの向きに合わせて回転したBitmapを返す
     */
    public static Bitmap getRotatedBitmap(String filePath) {
        // A null path returns null before any file access.
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        Matrix mat = new Matrix();
        // getRotatedMatrix returns the non-null matrix it is given, so mat keeps its identity when
        // the Exif data cannot be read.
        mat = getRotatedMatrix(file, mat);

        Bitmap rotatedBitmap = null;
        // decodeFile yields null when the file cannot be decoded, and that null is returned
        // unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap != null) {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
        } else {
            rotatedBitmap = bitmap;
        }

        return rotatedBitmap;
    }
    /**
     * 回転補正したJpeg画像を、CVFに適用するため黒地に中央配置して4:3のアスペクトへ変換する
     */
    public static Bitmap getRotatedBitmapForCVF(String filePath) {
        Bitmap org = getRotatedBitmap(filePath);
        if (org == null) {
            return null;
        }

        int resampledWidth;
        int resampledHeight;
        // Wider than 4:3 keeps the width and derives the height. For example, 4000x2000 becomes
        // 4000x3000, and 3000x4000 takes the else branch and becomes 5333x4000. An exact 4:3 image
        // also takes the else branch and keeps its size.
        if (4.0f/3.0f<(float)org.getWidth()/org.getHeight()) {
            resampledWidth = org.getWidth();
            resampledHeight = (int)(3.0f*org.getWidth()/4.0f);
        } else {
            resampledWidth = (int)(4.0f*org.getHeight()/3.0f);
            resampledHeight = org.getHeight();
        }

        Bitmap forCVF = Bitmap.createBitmap(
                resampledWidth,
                resampledHeight,
                org.getConfig());
        Canvas canvas = new Canvas(forCVF);
        // Fills the new canvas with opaque black so the padding bands are black, not transparent.
        canvas.drawColor(0xFF000000);
        // Integer division centers the image. 3000 wide in 5333 gives a left offset of 1166, so an
        // odd difference leaves the extra pixel on the right or bottom.
        canvas.drawBitmap(
                org,
                (forCVF.getWidth()-org.getWidth())/2,
                (forCVF.getHeight()-org.getHeight())/2,
                null);

        AILog.d(TAG, "org w="+org.getWidth()+" h="+org.getHeight()+" forCVF w="+forCVF.getWidth()+" h="+forCVF.getHeight());

        return forCVF;

    }
    /**
     * Jpeg画像のExifの向きから回転補正行列を作成する
     */
    public static Matrix getRotatedMatrix(File file, Matrix matrix) {
        // A caller's matrix is modified in place, and the post operations below apply after any
        // transform it already holds.
        Matrix mat = matrix;
        if (mat == null) {
            mat = new Matrix();
        }

        ExifInterface exif;
        try {
            exif = new ExifInterface(file.getPath());

        } catch (Exception e) {
            AILog.w(TAG, "getRotatedMatrix()", e);
            // When the Exif data cannot be read, the matrix is returned with no orientation step
            // added.
            return mat;
        }
        // A missing tag reads as ORIENTATION_UNDEFINED, which adds no transform.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        // Rotations and flips are about the origin, and Bitmap.createBitmap places the mapped
        // result in its own bounds, so no translation is added. In the two combined cases the
        // rotate must come before the flip because matrix steps do not commute.
        switch(orientation) {
        case ExifInterface.ORIENTATION_UNDEFINED:
            AILog.d(TAG, "ORIENTATION_UNDEFINED:"+orientation);
            break;
        case ExifInterface.ORIENTATION_NORMAL:
            AILog.d(TAG, "ORIENTATION_NORMAL:"+orientation);
            break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            AILog.d(TAG, "ORIENTATION_FLIP_HORIZONTAL:"+orientation);
            mat.postScale(-1, 1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            AILog.d(TAG, "ORIENTATION_ROTATE_180:"+orientation);
            mat.postRotate(180);
            break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            AILog.d(TAG, "ORIENTATION_FLIP_VERTICAL:"+orientation);
            mat.postScale(1, -1);
            break;
        case ExifInterface.ORIENTATION_TRANSPOSE:
            AILog.d(TAG, "ORIENTATION_TRANSPOSE:"+orientation);
            // ORIENTATION_ROTATE_270 とORIENTATION_FLIP_VERTICAL の組み合わせ
            mat.postRotate(-90);
            mat.postScale(1, -1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_90:
            AILog.d(TAG, "ORIENTATION_ROTATE_90:"+orientation);
            mat.postRotate(90);
            break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
            AILog.d(TAG, "ORIENTATION_TRANSVERSE:"+orientation);
            // ORIENTATION_ROTATE_90 とORIENTATION_FLIP_VERTICAL の組み合わせ
            mat.postRotate(90);
            mat.postScale(1, -1);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            AILog.d(TAG, "ORIENTATION_ROTATE_270:"+orientation);
            mat.postRotate(-90);
            break;
        }

        return mat;
    }

    /**
     * Exifの画像サイズから画像全体のRectを取得する
     */
    public static Rect getRect(File file) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(file.getPath());

        } catch (Exception e) {
            AILog.w(TAG, "getRect() file not found", e);
            return null;
        }
        // The size comes from the Exif tags without decoding pixels, and a missing tag reads as 0.
        int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

        // Either dimension being 0 counts as missing Exif size data, so null is returned.
        if (width == 0 || height == 0) {
            //error
            AILog.w(TAG, "Exif data not found");
            return null;
        }

        Rect rect = new Rect(0, 0, width, height);
        AILog.d(TAG, "getRect() rect="+rect);

        return rect;
    }

    /**
     * Draws directly on the given bitmap and returns the same instance, so the bitmap must be
     * mutable for Canvas. A null rect leaves it untouched.
     */
    public static Bitmap addBox(Bitmap bitmap, Rect rect, int color) {
        AILog.d(TAG, "bitmap width=" + bitmap.getWidth() +
                " height=" + bitmap.getHeight());
        if (rect != null) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // A 4000-pixel-wide image gets a 20-pixel stroke, and a 400-pixel-wide one computes 2,
            // which is raised to 3.
            paint.setStrokeWidth(
                    Math.max(bitmap.getWidth() / DRAW_WIDTH_WIDTH_RATIO, DRAW_WIDTH_MIN));
            paint.setColor(color);
            // Set after setColor, so the fixed alpha of 120/255 replaces the color's own alpha.
            paint.setAlpha(120);
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }
        return bitmap;
    }

    /**
     * Same drawing as the single-rect overload, with one shared Paint for every rectangle. A null
     * or empty list draws nothing.
     */
    public static Bitmap addBox(Bitmap bitmap, ArrayList<Rect> areas, int color) {
        AILog.d(TAG, "bitmap width=" + bitmap.getWidth() +
                " height=" + bitmap.getHeight());
        if (areas != null) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(
                    Math.max(bitmap.getWidth() / DRAW_WIDTH_WIDTH_RATIO, DRAW_WIDTH_MIN));
            paint.setColor(color);
            paint.setAlpha(120);
            for (Rect rect : areas) {
                canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
            }
        }
        return bitmap;
    }

    /**
     * Draws each string on its own line in place on the given bitmap. The text size is the shorter
     * side divided by 20, and that same value is used as the left margin and the line spacing.
     */
    public static Bitmap addText(Bitmap bitmap, int color, String... str) {
        final int textScale = 20;
        int textHeight = Math.min(bitmap.getWidth(), bitmap.getHeight()) / textScale;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(textHeight);
        for (int i = 0; i < str.length; i++) {
            // For a 4000x3000 bitmap, textHeight is 150, so line i has its baseline at y =
            // 150*(i+1) and starts at x = 150.
            canvas.drawText(str[i], textHeight, textHeight * (i + 1), paint);
        }
        return bitmap;
    }

    /**
     * The file is decoded mutable so the Canvas can draw on it. The path must decode to a Bitmap,
     * because its width is read right away.
     */
    public static Bitmap addWhiteBox(
            Context context, String filePath, Rect rect, int color, boolean rotated) {
        AILog.d(TAG, "addWhiteBox() start filePath=" + filePath + " rect=" + rect);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        AILog.d(TAG, "bitmap width=" + bitmap.getWidth() +
                 " height=" + bitmap.getHeight());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(
                Math.max(bitmap.getWidth() / DRAW_WIDTH_WIDTH_RATIO, DRAW_WIDTH_MIN));
        paint.setColor(color);
        paint.setAlpha(120);
        // The box is drawn before rotation, so it turns with the image into the upright result.
        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        // A null matrix means the copy below is made with no transform.
        Matrix mat = null;
        if (rotated) {
            File file = new File(filePath);
            mat = getRotatedMatrix(file, new Matrix());
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
    }

    public static Bitmap addWhiteBox(
            Context context, String filePath, ArrayList<Rect> rectLists, int color, boolean rotated) {
        // rectLists is dereferenced for logging, so it must not be null.
        AILog.d(TAG, "addWhiteBox() start filePath=" + filePath + " rect="+rectLists.size());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        AILog.d(TAG, "bitmap width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(bitmap.getWidth() / DRAW_WIDTH_WIDTH_RATIO, DRAW_WIDTH_MIN));
        paint.setColor(color);
        paint.setAlpha(120);
        for (Rect rect : rectLists) {
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }
        Matrix mat = null;
        if (rotated) {
            File file = new File(filePath);
            mat = getRotatedMatrix(file, new Matrix());
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
    }
    /**
     * Returns the raw Exif orientation constant, not degrees. The value is ORIENTATION_UNDEFINED
     * when the tag is missing or the file cannot be read.
     */
    public static int getRotation(String filePath) {
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            AILog.w(TAG, "Fail to getRotation", e);
        }

        return orientation;
    }
}
