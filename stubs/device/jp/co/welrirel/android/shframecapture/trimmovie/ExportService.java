package jp.co.welrirel.android.shframecapture.trimmovie;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import trimmovie.IExportService;

/**
 * Stand-in for the export service of the frame-capture app (package
 * jp.co.welrirel.android.shframecapture, not in this tree), which the zoom player binds to ask
 * whether an export is running before it saves. It exports for real: each start command trims the
 * movie of its data Uri to the span between its EXTRA_START_USEC and EXTRA_END_USEC extras (the
 * whole movie without them), decoding and encoding the frames with jcodec on a worker thread into
 * an MP4 in the service's files directory; isExporting is true while such an export runs.
 */
public class ExportService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger running = new AtomicInteger();
    private final IExportService.Stub binder = new IExportService.Stub() {
        @Override
        public boolean isExporting() {
            return running.get() > 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running.incrementAndGet();
        worker.execute(() -> {
            try {
                trim(intent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                running.decrementAndGet();
            }
        });
        return START_NOT_STICKY;
    }

    private void trim(Intent intent) throws Exception {
        long startUs = intent.getLongExtra("jp.co.welrirel.android.shframecapture.EXTRA_START_USEC", 0L);
        long endUs = intent.getLongExtra("jp.co.welrirel.android.shframecapture.EXTRA_END_USEC", Long.MAX_VALUE);
        File out = new File(getFilesDir(), "export_" + System.currentTimeMillis() + ".mp4");
        try (ParcelFileDescriptor in = getContentResolver().openFileDescriptor(intent.getData(), "r");
                FileChannelWrapper channel = new FileChannelWrapper(new FileInputStream(in.getFileDescriptor()).getChannel())) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            double fps = meta.getTotalFrames() / meta.getTotalDuration();
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(out, (int) Math.round(fps));
            int first = (int) (startUs / 1e6 * fps);
            grab.seekToFramePrecise(first);
            Picture picture;
            for (int i = first; i / fps * 1e6 < endUs && (picture = grab.getNativeFrame()) != null; i++) {
                Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
                ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
                encoder.encodeNativeFrame(rgb);
            }
            encoder.finish();
        }
    }

    /** Lets the running exports finish. */
    @Override
    public void onDestroy() {
        worker.shutdown();
        try {
            worker.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
