package jp.co.welrirel.android.shmediaplayer;

import java.io.File;
import java.io.IOException;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;

/**
 * Makes a sample MP4 with jcodec for the starts: 320x180 at 10 frames a second, a white square
 * crossing a blue-to-green picture once a second. Run by name:
 * mvn -B test -Dtest=SampleVideo -Dvideo=target/sample.mp4 [-Dseconds=20]
 */
public class SampleVideo {

    public static File write(File file, int seconds) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        Picture picture = Picture.create(320, 180, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int frame = 0; frame < seconds * 10; frame++) {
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
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file;
    }

    @Test
    public void write() throws IOException {
        File file = new File(System.getProperty("video", "target/sample.mp4")).getAbsoluteFile();
        write(file, Integer.parseInt(System.getProperty("seconds", "20")));
        System.out.println("sample video: " + file);
    }
}
