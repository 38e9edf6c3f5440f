/*
 * Saves JPEG data to a file and returns its full path, or null when there is nothing to write or
 * the write fails. A Bitmap is compressed at quality 50. A camera Image is converted through
 * YUVUtil when it is YUV_420_888, or its JPEG plane is copied as it is. Missing directory and file
 * names default to the public Pictures folder and a millisecond timestamp.
 */
package jp.co.welrirel.android.cameraaimanager.file;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.media.YUVUtil;

/**
 * JpegWriterクラス
 */
public class JpegWriter {
    /** DEBUG TAG */
    private static final String TAG = "JpegWriter";

    /** JPEG圧縮時の品質 */
    private static final int JPEG_QUALITY = 50;
    /** ベースPATH */
    public static final String PICTURES_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";

    /**
     * bitmapデータを保存する
     * @param _bitmap 保存するbitmapデータ
     * @param _saveDirPath 保存先ディレクトリのPATH Nullの場合、PICTURES_PATHを使用
     * @param _fileName 保存ファイル名 「.jpg」を含めて指定する Nullの場合、現時刻での年月日_時分秒_ミリ秒を使用
     */
    public static String saveBitmap(Bitmap _bitmap, String _saveDirPath, String _fileName){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compresses the whole bitmap into memory first, then hands the bytes to the shared
        // writer.
        _bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
        return saveByteArray(stream.toByteArray(),_saveDirPath,_fileName);
    }

    /**
     * JPEGのデータを保存する
     * @param _jpegBytes JPEGBytesデータ
     * @param _saveDirPath 保存先ディレクトリのPATH Nullの場合、PICTURES_PATHを使用
     * @param _fileName 保存ファイル名 「.jpg」を含めて指定する Nullの場合、現時刻での年月日_時分秒_ミリ秒を使用
     * @return String
     */
    private static String saveByteArray(byte[] _jpegBytes, String _saveDirPath, String _fileName){
        // Null arrives here, for example, when saveImage gets a format other than YUV_420_888 or
        // JPEG.
        if(_jpegBytes==null){
            return null;
        }

        // ファイル名の設定
        if ( _fileName == null) {
            // Names have millisecond resolution. Two saves in the same millisecond to the same
            // directory produce the same name, and the second overwrites the first.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            Date date = new Date();
            _fileName = format.format(date) + ".jpg";
        }

        if ( _saveDirPath == null) {
            _saveDirPath = PICTURES_PATH;
        }

        // ディレクトリを作成
        File fileDir = new File(_saveDirPath);
        // mkdir creates only the last directory level. If it cannot be created, opening the stream
        // below fails and null is returned.
        if (!fileDir.exists()) {
            // フォルダがないため作成
            fileDir.mkdir();
        }

        // The directory and name are joined without a separator, so the directory path must end
        // with a slash, as PICTURES_PATH does.
        String filePath = _saveDirPath + _fileName;
        AILog.d(TAG, "filePath=" + filePath);

        // 書き込み
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            fos.write(_jpegBytes);
            fos.flush();
            fos.close();
            AILog.d(TAG, "write end");
            return filePath;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fos.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }

    public static String saveImage(Image image, String _saveDirPath, String _fileName){
        byte[] bytes = null;

        // For any other format, bytes stays null and saveByteArray returns null without writing.
        if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            YUVUtil.imageToJPEG(image,stream);
            bytes = stream.toByteArray();
        }else if(image.getFormat() == ImageFormat.JPEG){
            // A JPEG Image holds its compressed data in a single plane. The bytes from the
            // buffer's current position to its limit are copied out.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        }
        return saveByteArray(bytes,_saveDirPath, _fileName);
    }
}
