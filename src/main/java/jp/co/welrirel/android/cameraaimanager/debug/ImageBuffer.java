/*
 * Keeps the most recent camera frame in static fields as an NV21-ordered byte array, then writes
 * it to storage on request. YUV_420_888toNV21 captures a frame and records its size. save then
 * encodes that frame to JPEG on the calling thread, or takes the raw bytes, and hands them to
 * saveByteArray. saveByteArray names the file, writes it on a separate thread and then asks
 * FileUtil to scan it. Calling save before any frame has been captured does nothing.
 */
package jp.co.welrirel.android.cameraaimanager.debug;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.welrirel.android.cameraaimanager.file.FileUtil;

public class ImageBuffer {
    private static final String TAG = "ImageBuffer";
    /**
     * Ends with "/" because saveByteArray joins the folder and the filename with no separator. Any
     * folderName passed in needs the same trailing separator.
     */
    public static final String DCIM_DEBUG_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/DEBUG/";
    /**
     * Static state, so there is only one captured frame for the whole process. The width and
     * height recorded with it are used for the JPEG encoding.
     */
    private static ByteBuffer mBuffer;
    private static int mImageWidth = 0;
    private static int mImageHeight = 0;

    public enum FileType {
        JPEG,
        YUV
    }

    private static void NV21toJPEG(byte[] nv21, int width, int height, OutputStream out) {
        // Null strides are passed, so the bytes are read as tightly packed NV21. The whole frame
        // is compressed at quality 100.
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);
    }


    /**
     * Must run before save. Each call allocates a new array, so a write already running on the
     * save thread keeps the older frame's bytes untouched.
     */
    public static void YUV_420_888toNV21(Image image) {
        mImageWidth = image.getWidth();
        mImageHeight = image.getHeight();
        mBuffer = fromNV21(image);
    }

    private static ByteBuffer fromNV21(Image image) {
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer();

        // Rewinding first copies each plane from offset 0 across its full capacity. Rewinding
        // afterwards returns both buffers to position 0 for any other reader of the Image.
        yBuffer.rewind();
        vuBuffer.rewind();


        int ySize = yBuffer.capacity();
        int vuSize = vuBuffer.capacity();

        // Plane 0's bytes come first, followed directly by all of plane 2's bytes.
        byte[] nv21 = new byte[ySize + vuSize];

        yBuffer.get(nv21, 0, ySize);
        vuBuffer.get(nv21, ySize, vuSize);

        yBuffer.rewind();
        vuBuffer.rewind();

        return ByteBuffer.wrap(nv21);
    }

    private static String getFileTypeExtension(FileType fileType) {
        String extension;
        switch (fileType) {
            case JPEG:
                extension = ".jpg";
                break;
            case YUV:
                extension = ".yuv";
                break;
            default:
                extension = "";
                break;
        }

        return extension;
    }

    public static void save(Context context, String folderName, String filename, FileType fileType) {
        if (mBuffer == null) {
            return;
        }

        byte[] buff;
        // JPEG encoding runs synchronously on the caller's thread. The YUV option passes the
        // captured array as it is.
        if (fileType == FileType.JPEG) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NV21toJPEG(mBuffer.array(), mImageWidth, mImageHeight, out);
            buff = out.toByteArray();
        } else {
            buff = mBuffer.array();
        }
        saveByteArray(context, buff, folderName, filename, fileType);
    }

    private static void saveByteArray(Context context, byte[] bytes, String folderName, String filename, FileType fileType) {
        if (bytes == null) {
            return;
        }

        if (filename == null) {
            // A null filename becomes a timestamp made of the date, the time and milliseconds, so
            // saves a few milliseconds apart still get different names.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            filename  = timeFormat.format(new Date());
        }

        String folder;
        if(folderName != null) {
            folder = folderName;
        } else {
            folder = DCIM_DEBUG_PATH;
        }
        File dir = new File(folder);
        // mkdir creates only the last folder level, so the parent must already exist.
        if (!dir.exists()) {
            dir.mkdir();
        }
        // ファイル保存
        final String filePath = folder + filename + getFileTypeExtension(fileType);

        // The write runs on a thread named "AI-Debug", so the caller never waits on disk I/O.
        // FileUtil.scan is called only after the stream has been closed.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(filePath);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                    FileUtil.scan(context, filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        fos.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }, "AI-Debug");
        thread.start();
    }
}
