/*
 * Resizes an ARGB preview frame with RenderScript, then rotates the result into outputBuffer.
 * First it blurs the frame with a radius derived from the downscale ratio, then it resizes it
 * bicubically to the output size. The constructor stores the sizes, allocates one reusable source
 * bitmap and builds the rotation matrix. Each resize() call gets the RenderScript context from the
 * NNEngine singleton and creates new output bitmaps.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;
import android.util.Size;

import jp.co.welrirel.android.nnengine.NNEngine;

public class ImageResizerStretchHQ extends ImageResizerBase {
    private static final String TAG = "ImageResizerStretchHQ";
    static {
        System.loadLibrary("nnm");
    }

    private Matrix matRotation;
    private Bitmap srcImg;
    private int srcW;
    private int srcH;
    private int dstW;
    private int dstH;
    public ImageResizerStretchHQ( Size size, Size outputSize, float rotation, NNMImage.ResizeMode resizeMode ) {
        super( size, outputSize, rotation, resizeMode );
        srcW = size.getWidth();
        srcH = size.getHeight();
        dstW = outputSize.getWidth();
        dstH = outputSize.getHeight();

        srcImg = Bitmap.createBitmap( srcW, srcH, Bitmap.Config.ARGB_8888 );
        matRotation = new Matrix();
        matRotation.postRotate( rotation );
    }

    public static Bitmap resizeBitmap2(RenderScript rs, Bitmap srcImg, int maxWidth, int maxHeight) {
        Bitmap.Config config = srcImg.getConfig(); // Bitmap形式(RGB565, ARGB_8888等)を取得
        float SIGMA = 2.5f; // 標準偏差 (一旦固定)
        // The radius comes from the width ratio alone. For 1280 to 224 it is 5.714/π×2.5 - 1.5 ≈
        // 3.05. When the ratio is small the result is negative, so it is clamped to 0.0001; the
        // upper limit is 25, the largest radius ScriptIntrinsicBlur accepts.
        float blurRadius = Math.max(0.0001f, (float)srcImg.getWidth() / (float)maxWidth / (float)Math.PI * SIGMA - 1.5f); // ブラー半径の逆算
        blurRadius = Math.min(25, blurRadius); // blurRadiusの最大値は25.0f
        int width = srcImg.getWidth(); // 元画像の横幅
        int height = srcImg.getHeight(); // 元画像の縦幅

        // ブラーを掛ける
        Allocation inAllocation = Allocation.createFromBitmap(rs, srcImg); // 元画像のBitmapを渡す
        // Holds the blurred image; it must outlive inAllocation because the resize step reads from
        // it.
        Allocation outAllocation = Allocation.createTyped(rs, inAllocation.getType()); // 出力時のType
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, inAllocation.getElement()); // ブラーのスクリプト生成
        blurScript.setRadius(blurRadius); // ブラーの半径を指定
        blurScript.setInput(inAllocation); // Allocationを入力設定
        blurScript.forEach(outAllocation); // 出力先のAllocationを渡す
        inAllocation.destroy();
        blurScript.destroy();

        // 画像サイズを変更
        Bitmap dstImg = Bitmap.createBitmap(maxWidth, maxHeight, config); // 出力用のBitmap作成
        // Same element as the blurred data at the target size, so copyTo a bitmap of the source
        // config matches.
        Allocation allocationOut = Allocation.createTyped(rs, Type.createXY(rs, outAllocation.getElement(), maxWidth, maxHeight)); // 出力時のAllocationのType作成
        ScriptIntrinsicResize resizeScript = ScriptIntrinsicResize.create(rs); // リサイズのスクリプト生成
        resizeScript.setInput(outAllocation); // 入力設定
        resizeScript.forEach_bicubic(allocationOut); // リサイズ後のAllocationを出力
        allocationOut.copyTo(dstImg); // 出力用のBitmapにコピー

        // Release
        outAllocation.destroy();
        allocationOut.destroy();
        resizeScript.destroy();

        return dstImg;
    }

    /**
     * Only for exactly 90 degrees: compares the top-left quarter of the source with the rotated
     * destination and logs the mismatch count at error level, which Logger always emits. For any
     * other angle it returns true.
     */
    boolean check_rotation_data( Bitmap srcImg, Bitmap dstImg, float rotation ) {
        boolean result = true;
        if ( rotation == 90 ) {
            int errCount = 0;
            // A 90° turn maps source (i, j) to destination (dstW - j - 1, i).
            for ( int j = 0; j < srcImg.getHeight()/2; j++ )
                for ( int i = 0; i < srcImg.getWidth()/2; i++ )
                    if ( srcImg.getPixel( i, j ) != dstImg.getPixel( dstImg.getWidth() - j - 1, i ) )
                        errCount++;

            if ( errCount > 0 ) {
                Logger.e(TAG, "pixel mismatch count : " + errCount);
                result = false;
            }
        }
        return result;
    }

    public int getDstH() {
        return dstH;
    }

    public int getDstW() {
        return dstW;
    }

    @Override
    public boolean release() {
        if ( srcImg != null )
            srcImg = null;

        return true;
    }

    @Override
    public void resize( int[] pixels ) {
        // pixels must hold at least srcW*srcH values.
        srcImg.setPixels( pixels, 0, srcW, 0, 0, srcW, srcH );
        RenderScript rs = NNEngine.getInstance().getRenderScript();
        Bitmap bitmap = resizeBitmap2( rs, srcImg, dstW, dstH );
        // With filtering on, a 90 or 270 degree turn swaps width and height, and other angles give
        // a larger bounding box.
        Bitmap bitmapRot = Bitmap.createBitmap( bitmap, 0, 0, dstW, dstH, matRotation, true );

        // 処理結果をoutputBufferに格納
        boolean swapped = bitmapRot.getWidth() == dstH && bitmapRot.getHeight() == dstW;
        int outW = swapped ? dstH : dstW;
        int outH = swapped ? dstW : dstH;
        // If the angle is not a multiple of 90, only the top-left dstW x dstH region of the larger
        // rotated bitmap is copied.
        bitmapRot.getPixels( outputBuffer, 0, outW, 0, 0, outW, outH );
        bProcessed = true;
    }
}
