/*
 * Opens a video file, classifies its first video track into a decode mode, and can decode it on
 * its own thread without rendering output. open hands a MediaExtractor to prepareExtractor, which
 * sets format, mimeType, profile and decodeMode. For HDR10 HEVC it may run the thread briefly to
 * learn the output color info. The decode thread and callers coordinate through this object's
 * monitor: play sets PLAY and wakes the waiting loop, pause sets PAUSE, and stopDecoding clears
 * running and interrupts. start does nothing until open has succeeded, or once run has begun.
 */
package video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import app.movie.info.AppLog;

public class VideoDecoderThread extends Thread {

    private MediaCodec codec;
    private MediaExtractor extractor;
    private MediaFormat format;
    private String mimeType;
    private int profile;
    // 2 = plain, 3 = HDR10 / BT.2020 PQ, 4 = BT.2020 HLG, 5 = Dolby Vision
    private int decodeMode;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat outputFormat;
    /**
     * Set as soon as run begins, not when decoding ends, so start returns early once the thread
     * has run.
     */
    private boolean finished = false;
    private boolean running = true;
    private PlaybackState state;

    public VideoDecoderThread() {
        this.state = PlaybackState.PAUSE;
    }

    /**
     * Nulling codec even after a failed stop or release makes the next PLAY pass in decodeLoop
     * create a fresh decoder.
     */
    private synchronized void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (IllegalStateException ignored) {
            }
            codec = null;
        }
    }

    private void decodeLoop() {
        while (running) {
            try {
                // The monitor is held for the whole decoding pass and given up only in the wait
                // calls, so pause and play from another thread take effect at those points.
                synchronized (this) {
                    if (state == PlaybackState.PAUSE) {
                        // Sleeps until play's notifyAll or an interrupt, and continue rechecks
                        // running and state after waking.
                        wait();
                        continue;
                    }
                    if (codec == null) {
                        // The codec is created lazily on the first PLAY pass and configured with
                        // no output surface, asking for flexible YUV 4:2:0 output.
                        codec = MediaCodec.createDecoderByType(mimeType);
                        format.setInteger(
                          MediaFormat.KEY_COLOR_FORMAT,
                          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                        codec.configure(format, null, null, 0);
                        codec.start();
                        bufferInfo = new MediaCodec.BufferInfo();
                    }
                    // This inner loop checks only running. It is left on end of stream, on an
                    // output-format change, or through an exception.
                    while (running) {
                        // Timeouts are in microseconds, so each dequeue waits at most 1 ms. A
                        // negative index just skips that half of the pass.
                        int inIndex = codec.dequeueInputBuffer(1000);
                        if (inIndex >= 0) {
                            ByteBuffer buffer = codec.getInputBuffer(inIndex);
                            long sampleTime = extractor.getSampleTime();
                            int sampleSize = extractor.readSampleData(buffer, 0);
                            // At end of stream the extractor reports -1 for size and time, and
                            // both are clamped to 0 so no negative value is queued; the buffer is
                            // flagged as the end instead. Of the extractor's flags only sync
                            // carries over, as the codec's key-frame flag of the same value.
                            int sampleFlags = sampleSize < 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                    : extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC;
                            codec.queueInputBuffer(inIndex, 0,
                                    Math.max(sampleSize, 0),
                                    Math.max(sampleTime, 0),
                                    sampleFlags);
                            if (state != PlaybackState.PAUSE) {
                                extractor.advance();
                            }
                        }
                        int outIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
                        if (outIndex >= 0) {
                            codec.releaseOutputBuffer(outIndex, false);
                        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // Records the output format for prepareExtractor's HDR probe, then
                            // releases the codec and leaves decodeLoop entirely, which ends run.
                            outputFormat = codec.getOutputFormat();
                            releaseCodec();
                            return;
                        }
                        // bufferInfo holds the last dequeued output. Once it carries end of stream
                        // the state becomes PAUSE, and the outer loop goes back to waiting.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            pause();
                            break;
                        }
                        // Waiting zero ms plus one nanosecond briefly releases the monitor so
                        // other threads can enter pause, play or releaseCodec.
                        wait(0L, 1);
                    }
                }
            } catch (InterruptedException ite) {
                break;
            } catch (IllegalArgumentException ignored) {

            } catch (Exception ex) {
                // Other failures are logged and the codec is released. running is unchanged, so
                // the next PLAY pass builds a new codec. An IllegalArgumentException skips even
                // the logging and just loops again.
                AppLog.warnThrowable("LowVideoDecoder",
                        ex, "decodeMain: failed.");
                releaseCodec();
            }
        }
    }

    private int findVideoTrack(MediaExtractor extractor) {
        if (extractor == null) return -1;
        int trackCount = extractor.getTrackCount();
        int videoTrackIndex = -1;
        for (int index = 0; index < trackCount; index++) {
            MediaFormat format = extractor.getTrackFormat(index);
            String mimeType = format.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("video/")) {
                videoTrackIndex = index;
                break;
            }
        }
        return videoTrackIndex;
    }

    private boolean prepareExtractor(MediaExtractor extractor, boolean isHdrLoad) {
        try {
            int videoTrackIndex = findVideoTrack(extractor);
            if (videoTrackIndex < 0) {
                return false;
            }
            extractor.selectTrack(videoTrackIndex);
            synchronized (this) {
                // Published under the monitor because start reads extractor under the same lock.
                this.extractor = extractor;
            }
            format = extractor.getTrackFormat(videoTrackIndex);
            mimeType = format.getString(MediaFormat.KEY_MIME);
            // A track with no profile key is taken as no profile, so it gets mode 2 below.
            profile = format.getInteger(MediaFormat.KEY_PROFILE, -1);
            // Dolby Vision counts as mode 5 only for the listed profiles; any other Dolby Vision
            // profile falls through to mode 2.
            if (mimeType.startsWith("video/dolby-vision")
                    && ((profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvavPen)
                    || (profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvavPer)
                    || (profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDen)
                    || (profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDer)
                    || (profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDtb)
                    || (profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDth)
                    || (profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDtr)
                    || (profile == MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheStn))) {
                decodeMode = 5;
                return true;
            } else if (mimeType.startsWith("video/hevc")
                       && profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10){
                decodeMode = 3;
                if (isHdrLoad) {
                    // Decode briefly to read the output color info, then stop.
                    int elapsedTime = 0;
                    start();
                    play();
                    while (outputFormat == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {

                        }
                        // Allows up to 101 sleeps of 100 ms, about 10 s, for an output format
                        // before giving up. Interrupts during the sleep are ignored.
                        if (++elapsedTime > 100) {
                            break;
                        }
                    }
                    if (outputFormat != null) {
                        applyColorInfo(outputFormat);
                    }
                    pause();
                    stopDecoding();
                }
                return true;
            }
            decodeMode = 2;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Only BT.2020 with HLG or with ST 2084 changes the mode. Anything else, including missing
     * keys read as 0, leaves decodeMode as it was and returns false, a result the caller does not
     * use.
     */
    private boolean applyColorInfo(MediaFormat format) {
        int colorStandard = format.getInteger(MediaFormat.KEY_COLOR_STANDARD, 0);
        int colorTransfer = format.getInteger(MediaFormat.KEY_COLOR_TRANSFER, 0);
        if (colorStandard == MediaFormat.COLOR_STANDARD_BT2020) {
            if (colorTransfer == MediaFormat.COLOR_TRANSFER_HLG) {
                decodeMode = 4;
                return true;
            } else if (colorTransfer == MediaFormat.COLOR_TRANSFER_ST2084) {
                decodeMode = 3;
                return true;
            }
        }
        return false;
    }

    public void stopDecoding() {
        running = false;
        interrupt();
    }

    public int getDecodeMode() {
        return decodeMode;
    }

    public boolean isFinished() {
        return finished;
    }

    public synchronized void pause() {
        state = PlaybackState.PAUSE;
    }

    public boolean open(String filePath, boolean isHdrLoad) {
        if (filePath != null) {
            try {
                File file = new File(filePath);
                FileInputStream fis = new FileInputStream(file);
                FileDescriptor fd = fis.getFD();
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(fd);
                fis.close();
                return prepareExtractor(extractor, isHdrLoad);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public synchronized void play() {
        state = PlaybackState.PLAY;
        // Wakes the decode thread if it already waits in PAUSE.
        notifyAll();
    }

    @Override
    public void run() {
        finished = true;
        releaseCodec();
        decodeLoop();
        releaseCodec();
    }

    @Override
    public void start() {
        synchronized (this) {
            if (extractor == null) return;
        }
        // mimeType and format are set by prepareExtractor, so start is a no-op until open has
        // succeeded.
        if (mimeType == null || format == null || isFinished()) return;
        super.start();
    }

    enum PlaybackState {
        PAUSE,
        PLAY
    }
}
