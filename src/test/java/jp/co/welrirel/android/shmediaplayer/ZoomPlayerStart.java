package jp.co.welrirel.android.shmediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import app.zoom.ZoomInfoRecorder;

import host.SurfaceFrames;

import jp.co.welrirel.android.cameraaimanager.CameraHost;
import jp.co.welrirel.android.cameraaimanager.CameraHostStart;
import jp.co.welrirel.android.shframecapture.trimmovie.ExportService;
import jp.co.welrirel.android.shmediaplayer.zoom.MovieView;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the zoom player on a video file as a device would: a VIEW intent with the file's Uri that
 * names the zoom player, resolved through the manifest, after the user has allowed the app to read
 * videos and pictures. The device's part is that of the movie player's start, plus the board
 * (-Dboard, default Dozle), the system's binding of the face-library service, the frames that the
 * movie shows on its surface (stubs/device/host/SurfaceFrames) and the frame-capture app's export
 * service (stubs/device). It plays for the given seconds and prints each zoom the player applies to
 * the picture, saves a screenshot, then chooses Save in the menu and in the save dialog, as a user
 * does, and prints the dialog's bar, the capture intent and the zoomed ranges of the database that
 * the intent hands to the frame-capture app. Without -Dvideo it plays the camera-AI library's
 * sample clip (a person on grass), written to target/camera-sample.mp4.
 * mvn -B test -Dtest=ZoomPlayerStart [-Dvideo=FILE] [-Dseconds=3.5] [-Dscreenshot=target/zoom-player.png]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoHost.ShadowVideoPlayer.class, VideoHost.ShadowVideoSurface.class, SurfaceFrames.class},
        qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomPlayerStart {
    static final String FRAME_CAPTURE = "jp.co.welrirel.android.shframecapture";

    @Test
    public void start() throws Exception {
        String name = System.getProperty("video");
        File video = (name != null ? new File(name) : CameraHostStart.writeSample(new File("target/camera-sample.mp4")))
                .getAbsoluteFile();
        File screenshot = new File(System.getProperty("screenshot", "target/zoom-player.png")).getAbsoluteFile();
        host(video, System.getProperty("board", "Dozle"));
        Application app = RuntimeEnvironment.getApplication();

        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4")
                .setClassName(app, SHZoomPlayerActivity.class.getName());
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
        MovieView movie = (MovieView) ((ViewGroup) activity.findViewById(R.id.MovieViewLayout)).getChildAt(0);
        Size size = videoSize(video);
        String last = "";
        long seconds = Math.round(Double.parseDouble(System.getProperty("seconds", "3.5")) * 10);
        for (int step = 0; step < seconds; step++) {
            VideoHost.run(Duration.ofMillis(100));
            String zoom = zoom(movie, size);
            if (!zoom.equals(last)) {
                System.out.printf("%5d ms: %s%n", movie.getCurrentPosition(), zoom);
                last = zoom;
            }
        }
        System.out.printf("%s: state %d, position %d ms, duration %d ms%n", target.activityInfo.name,
                movie.getMovieState(), movie.getCurrentPosition(), movie.getDuration());
        VideoHost.screenshot(activity.getWindow().getDecorView(), movie, video, movie.getCurrentPosition(), screenshot);
        System.out.println("screenshot: " + screenshot);

        shadowOf(activity).clickMenuItem(R.id.ZoomplayerMenuSave);
        VideoHost.run(Duration.ofMillis(500));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("save dialog: " + shadowOf(dialog).getTitle() + " / bar: " + blueRuns(shadowOf(dialog).getView()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VideoHost.run(Duration.ofMillis(100));
        Intent capture = shadowOf(activity).getNextStartedActivity();
        System.out.println("capture intent: " + capture + " " + capture.getExtras());
        System.out.println("zoomed ranges (ms): " + ranges(app, capture));
    }

    /**
     * The device's part: the board, the face-library service, the movie's metadata and frames, the
     * user's permissions and the frame-capture app's export service, which it returns.
     */
    static ExportService host(File video, String board) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.setBoard(board);
        CameraHost.bindFaceLibraryService(app);
        VideoHost.register(video);
        SurfaceFrames.watch();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        ExportService exporter = Robolectric.buildService(ExportService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(FRAME_CAPTURE, FRAME_CAPTURE + ".trimmovie.ExportService"), exporter.onBind(null));
        return exporter;
    }

    static Size videoSize(File video) throws Exception {
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
        Size size = demuxer.getVideoTrack().getMeta().getVideoCodecMeta().getSize();
        demuxer.close();
        return size;
    }

    /**
     * The zoom the screen shows: the movie view's size against the picture fitted to its area, and
     * the point of the video at the area's centre.
     */
    static String zoom(MovieView movie, Size video) {
        View area = (View) movie.getParent();
        float fit = Math.min((float) area.getWidth() / video.getWidth(), (float) area.getHeight() / video.getHeight());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) movie.getLayoutParams();
        float scale = lp.width / (video.getWidth() * fit);
        int x = Math.round((area.getWidth() / 2f - lp.leftMargin) / lp.width * video.getWidth());
        int y = Math.round((area.getHeight() / 2f - lp.topMargin) / lp.height * video.getHeight());
        return String.format("zoom x%.1f on (%d, %d) of the %dx%d video", scale, x, y, video.getWidth(), video.getHeight());
    }

    /** The blue stretches of the save dialog's bar, in percent of its width. */
    static String blueRuns(View bar) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) bar).getDrawable()).getBitmap();
        StringBuilder runs = new StringBuilder();
        int start = -1;
        for (int x = 0; x <= bitmap.getWidth(); x++) {
            boolean blue = x < bitmap.getWidth() && bitmap.getPixel(x, 0) == 0xFF00B0F0;
            if (blue && start < 0) {
                start = x;
            } else if (!blue && start >= 0) {
                runs.append(String.format("[%d%%..%d%%] ", start * 100 / bitmap.getWidth(), x * 100 / bitmap.getWidth()));
                start = -1;
            }
        }
        return runs.length() == 0 ? "no zoomed stretch" : runs.toString().trim();
    }

    /** What the frame-capture app reads: the database behind the intent's provider Uri. */
    static ArrayList<Rect> ranges(Application app, Intent capture) throws Exception {
        Uri db = Uri.parse(capture.getStringExtra(FRAME_CAPTURE + ".EXTRA_ZOOMIN_FILE_PROVIDER_URI"));
        File copy = new File("target/zoom-player/zoominfo.db").getAbsoluteFile();
        copy.getParentFile().mkdirs();
        try (InputStream in = app.getContentResolver().openInputStream(db)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ZoomInfoRecorder recorder = new ZoomInfoRecorder();
        recorder.prepare(app, ZoomInfoRecorder.RecorderState.READ, copy.getPath());
        ArrayList<Rect> rects = new ArrayList<>();
        recorder.collectRects(rects, 0, 1000);
        recorder.close();
        return rects;
    }
}
