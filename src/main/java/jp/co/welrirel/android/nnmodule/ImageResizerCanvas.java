/*
 * Resizes an ARGB preview frame by drawing it through one precomputed Matrix onto a Canvas, then
 * copies the drawn bitmap into outputBuffer. The constructor builds that matrix and allocates both
 * bitmaps once; each resize() call reuses them. The matrix moves the preview centre to the origin,
 * scales according to the resize mode, rotates, then moves to the centre of outputSize. Some modes
 * then fill the blank area around the image with mirrored copies or grey. release() recycles the
 * bitmaps, so resize() must not be called after it.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Size;

public class ImageResizerCanvas extends ImageResizerBase {

    // 入力ビットマップ
    Bitmap bmpInput = null;
    // 出力ビットマップ
    Bitmap bmpOutput = null;
    // プレビューイメージから画像処理用画像にするための行列
    Matrix mPreview2Cropped;
    // 画像処理用サイズ。画像表示用サイズと異なる場合がある。
    Size nnSize;
    // 表示用サイズ
    Size outputSize;

    /**
     * コンストラクタ
     * @param size        プレビューイメージのサイズ
     * @param outputSize  出力サイズ（画像処理サイズを兼ねる）
     * @param rotation    回転角
     * @param resizeMode  リサイズの方式
     */
    public ImageResizerCanvas( Size size, Size outputSize, float rotation, NNMImage.ResizeMode resizeMode ) {
        // Uses outputSize as the processing size as well, so the buffer and bitmap are exactly the
        // output size and the RM_THROUGH mirroring below never runs.
        this( size, outputSize, outputSize, rotation, resizeMode);
    }

    /**
     * コンストラクタ
     * @param size        プレビューイメージのサイズ
     * @param outputSize  出力サイズ
     * @param nnSize      画像処理サイズ
     * @param rotation    回転角
     * @param resizeMode  リサイズの方式
     */
    public ImageResizerCanvas( Size size, Size outputSize, Size nnSize, float rotation, NNMImage.ResizeMode resizeMode ) {
        this.rotation = rotation;
        this.resizeMode = resizeMode;
        // Sized to the larger of the two sizes in each axis, matching bmpOutput, so the getPixels
        // copy at the end fills it exactly; e.g. output 224x224 and processing 256x256 give 65536
        // ints.
        outputBuffer = new int[ Math.max( outputSize.getWidth(), nnSize.getWidth() ) * Math.max( outputSize.getHeight(), nnSize.getHeight() ) ];
        this.outputSize = outputSize;
        this.nnSize = nnSize;

        int cx = size.getWidth() / 2;
        int cy = size.getHeight() / 2;
        mPreview2Cropped = new Matrix();
        mPreview2Cropped.postTranslate(-cx, -cy);
        // RM_THROUGH, and any mode matching none of these branches, keeps scale 1.
        if ( resizeMode == NNMImage.ResizeMode.RM_STRETCH ) {
            // Each axis is scaled on its own, so the aspect ratio is not kept; 640x480 into
            // 224x224 gives 0.35 by 0.4667.
            float fScale_x = (float)  outputSize.getWidth() / size.getWidth();
            float fScale_y = (float) outputSize.getHeight() / size.getHeight();
            mPreview2Cropped.postScale( fScale_x, fScale_y );
        }
        else if ( resizeMode == NNMImage.ResizeMode.RM_CROP_INNER ) {
            // Only the output height is used as the target for both axes; 640x480 into 224 gives
            // 224/480 = 0.4667, so the width becomes about 299 and whatever lies outside the
            // bitmap is cut off.
            float scale = (float) outputSize.getHeight() / Math.min( (float) size.getWidth(), (float) size.getHeight() );    // 入力の短辺を元に倍率を求める
            mPreview2Cropped.postScale( scale, scale );
        }
        else if ( (resizeMode == NNMImage.ResizeMode.RM_PAD_OUTER) || (resizeMode == NNMImage.ResizeMode.RM_PAD_OUTER2) ) {
            // 640x480 into 224x224 gives 0.35, a 224x168 image with 28 blank rows above and below.
            float scale = (float) outputSize.getHeight() / Math.max( (float) size.getWidth(), (float) size.getHeight() );    // 入力の長辺を元に倍率を求める
            mPreview2Cropped.postScale( scale, scale );
        }
        else if ( resizeMode == NNMImage.ResizeMode.RM_THROUGH ) {
            // 拡大縮小しない
        }

        // Rotation is applied after scaling, so the scale factors act along the preview's own
        // axes.
        if ( rotation != 0.0f ) {
            mPreview2Cropped.postRotate( rotation );
        }

        mPreview2Cropped.postTranslate(outputSize.getWidth()/2, outputSize.getHeight()/2);


        bmpInput = Bitmap.createBitmap( size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888 );
        bmpOutput = Bitmap.createBitmap( Math.max( outputSize.getWidth(), nnSize.getWidth() ),
                                            Math.max( outputSize.getHeight(), nnSize.getHeight() ),
                                            Bitmap.Config.ARGB_8888 );
    }

    Size getNnSize() { return nnSize; }

    @Override
    public boolean release()
    {
        if ( bmpInput != null ) {
            bmpInput.recycle();
            bmpInput = null;
        }

        if ( bmpOutput != null ) {
            bmpOutput.recycle();
            bmpOutput = null;
        }

        return true;
    }

    @Override
    public void resize( int[] inBuffer )
    {
        // inBuffer must hold at least width*height of the preview size.
        bmpInput.setPixels( inBuffer, 0, bmpInput.getWidth(), 0, 0, bmpInput.getWidth(), bmpInput.getHeight() );

        // The bitmap is reused, so it is cleared on every call; RM_PAD_OUTER2 leaves its margins
        // opaque grey, while the other modes start transparent.
        if ( resizeMode == NNMImage.ResizeMode.RM_PAD_OUTER2 )
            bmpOutput.eraseColor( 0xFF808080 );
        else
            bmpOutput.eraseColor( 0x00000000 );

        Canvas canvas = new Canvas( bmpOutput );

        canvas.drawBitmap( bmpInput, mPreview2Cropped, null );

        if ( resizeMode == NNMImage.ResizeMode.RM_PAD_OUTER ) {
            // 余白を埋める
            Matrix mat;
            // 0 or 180 degrees give 0, so the margins are above and below; 90 or 270 give 1, so
            // they are left and right; -90 gives -1 and also takes the else branch.
            int angle = Math.round(rotation/90.0f) % 2;
            if ( angle == 0 ) {
                // 上下のブランク部分を（反転コピーで）埋める
                mat = new Matrix();
                // Row y goes to H/4 - y. For 640x480 into 224x224 this is 56 - y, so image rows
                // 29..56 mirror into the 28 blank top rows; the transparent rows 0..27 draw over
                // rows 29..56 and leave them unchanged.
                mat.postScale(1.0f, -1.0f);
                mat.postTranslate(0, bmpOutput.getHeight() / 4);
                canvas.drawBitmap(bmpOutput, mat, null);
                mat = new Matrix();
                mat.postScale(1.0f, -1.0f);
                // Row y goes to 7H/4 - y (392 - y for H = 224), which mirrors about row 196, the
                // bottom edge of the image in the example above.
                mat.postTranslate(0, bmpOutput.getHeight() * 7 / 4);
            }
            else {
                // 左右のブランク部分を（反転コピーで）埋める
                mat = new Matrix();
                mat.postScale(-1.0f, 1.0f);
                mat.postTranslate(bmpOutput.getWidth() / 4, 0);
                canvas.drawBitmap(bmpOutput, mat, null);
                mat = new Matrix();
                mat.postScale(-1.0f, 1.0f);
                mat.postTranslate(bmpOutput.getWidth() * 7 / 4, 0);
            }
            canvas.drawBitmap( bmpOutput, mat, null );
        }

        // When the processing size exceeds the output size, the strip beyond the output width or
        // height is filled by mirroring. Column x goes to 2W-1-x, so for W = 224 column 223 lands
        // on 224 and column 192 lands on 255.
        if ( resizeMode == NNMImage.ResizeMode.RM_THROUGH ) {
            Matrix mat;
            if ( outputSize.getWidth() < nnSize.getWidth() ) {
                mat = new Matrix();
                mat.postScale(-1.0f, 1.0f);
                mat.postTranslate(outputSize.getWidth() * 2 - 1, 0);
                canvas.drawBitmap( bmpOutput, mat, null );
            }
            if ( outputSize.getHeight() < nnSize.getHeight() ) {
                mat = new Matrix();
                mat.postScale(1.0f, -1.0f);
                mat.postTranslate(0, outputSize.getHeight() * 2 - 1);
                canvas.drawBitmap( bmpOutput, mat, null );
            }
            // The bottom-right corner is outside both single-axis strips, so it gets a copy
            // flipped in both directions.
            if ( (outputSize.getWidth() < nnSize.getWidth()) && (outputSize.getHeight() < nnSize.getHeight()) ) {
                mat = new Matrix();
                mat.postScale(-1.0f, -1.0f);
                mat.postTranslate(outputSize.getWidth() * 2 - 1, outputSize.getHeight() * 2 - 1);
                canvas.drawBitmap( bmpOutput, mat, null );
            }
        }

        // Copies the whole bitmap at its full width as the row stride, including any area beyond
        // outputSize.
        bmpOutput.getPixels( outputBuffer, 0, bmpOutput.getWidth(), 0, 0, bmpOutput.getWidth(), bmpOutput.getHeight() );
        bProcessed = true;
    }
}
