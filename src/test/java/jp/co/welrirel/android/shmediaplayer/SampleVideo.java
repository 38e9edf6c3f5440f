package jp.co.welrirel.android.shmediaplayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;

/**
 * Makes a sample MP4 with jcodec for the starts: 320x180 at 10 frames a second, a white square
 * crossing a blue-to-green picture once a second. Run by name:
 * mvn -B test -Dtest=SampleVideo -Dvideo=target/sample.mp4 [-Dseconds=20] [-Dphotos=target/photos]
 * With photos, it also writes four photos of the sample at an eighth, 35 %, 60 % and 80 % of it.
 */
public class SampleVideo {

    public static File write(File file, int seconds) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        Picture picture = Picture.create(320, 180, ColorSpace.RGB);
        for (int frame = 0; frame < seconds * 10; frame++) {
            paint(frame, seconds, picture.getPlaneData(0));
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file;
    }

    /** The sample's picture at the given frame, as signed RGB bytes. */
    private static void paint(int frame, int seconds, byte[] rgb) {
        int box = (frame % 10) * 32;
        int green = 255 * frame / (seconds * 10);
        for (int row = 0; row < 180; row++) {
            for (int col = 0; col < 320; col++) {
                boolean inBox = col >= box && col < box + 32 && row >= 74 && row < 106;
                int i = (row * 320 + col) * 3;
                rgb[i] = (byte) ((inBox ? 255 : 20) - 128);
                rgb[i + 1] = (byte) ((inBox ? 255 : green) - 128);
                rgb[i + 2] = (byte) ((inBox ? 255 : 255 - green) - 128);
            }
        }
    }

    /**
     * Photos of the sample taken at the given times, as a camera takes them while it records: JPEG
     * files named PHOTO_n_ms.jpg, the time in ms being what the player reads from the name, each
     * the movie's picture at that time in a white frame.
     */
    public static File[] photos(File dir, int seconds, int... times) throws IOException {
        dir.mkdirs();
        File[] files = new File[times.length];
        byte[] rgb = new byte[320 * 180 * 3];
        for (int n = 0; n < times.length; n++) {
            paint(times[n] / 100, seconds, rgb);
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            for (int row = 0; row < 180; row++) {
                for (int col = 0; col < 320; col++) {
                    int i = (row * 320 + col) * 3;
                    boolean frame = row < 12 || row >= 168 || col < 12 || col >= 308;
                    image.setRGB(col, row, frame ? 0xFFFFFF
                            : (rgb[i] + 128) << 16 | (rgb[i + 1] + 128) << 8 | (rgb[i + 2] + 128));
                }
            }
            files[n] = new File(dir, "PHOTO_" + (n + 1) + "_" + times[n] + ".jpg");
            ImageIO.write(image, "jpg", files[n]);
        }
        return files;
    }

    @Test
    public void write() throws IOException {
        File file = new File(System.getProperty("video", "target/sample.mp4")).getAbsoluteFile();
        int seconds = Integer.parseInt(System.getProperty("seconds", "20"));
        write(file, seconds);
        System.out.println("sample video: " + file);
        if (System.getProperty("photos") != null) {
            File dir = new File(System.getProperty("photos")).getAbsoluteFile();
            photos(dir, seconds, seconds * 125, seconds * 350, seconds * 600, seconds * 800);
            System.out.println("sample photos: " + dir);
        }
    }
}
