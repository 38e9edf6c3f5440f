package jp.co.welrirel.android.shmediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import host.MediaStoreRows;
import host.OtherApps;
import jp.co.welrirel.android.shmediaplayer.movie.MovieView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the movie player on a video file as a device would: a VIEW intent with the file's Uri,
 * resolved through the manifest, after the user has allowed the app to read videos. It plays for
 * a few seconds, then prints the player's state, position and duration and saves a screenshot.
 * mvn -B test -Dtest=MoviePlayerStart -Dvideo=FILE [-Dseconds=3] [-Dscreenshot=target/movie-player.png]
 * With -Dphotos=DIR or FILE,FILE... it starts the movie with its photos, as the album app does:
 * the video and the photos are MediaStore rows, the intent names the photos' ids, and the album,
 * frame-capture and digest-player apps are installed. After the first screenshot the user flings
 * up to the photos, and a second one is saved beside it (NAME-photos.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoHost.ShadowVideoPlayer.class, VideoHost.ShadowVideoSurface.class}, qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoviePlayerStart {

    @Test
    public void start() throws Exception {
        File video = new File(System.getProperty("video")).getAbsoluteFile();
        File screenshot = new File(System.getProperty("screenshot", "target/movie-player.png")).getAbsoluteFile();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4");
        String photos = System.getProperty("photos");
        if (photos != null) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            OtherApps.install(app);
            File dir = new File(photos).getAbsoluteFile();
            File[] files = dir.isDirectory() ? dir.listFiles() : Arrays.stream(photos.split(",")).map(File::new).toArray(File[]::new);
            Arrays.sort(files);
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < files.length; i++) {
                MediaStoreRows.addImage(files[i].getAbsoluteFile(), 101 + i);
                ids.append(i == 0 ? "" : ",").append(101 + i);
            }
            intent.setDataAndType(MediaStoreRows.add(video, 1), "video/mp4").putExtra("EXTRA_KEY_IMAGES", ids.toString());
        }
        VideoHost.register(video, intent.getDataString());

        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, target.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
        VideoHost.run(Duration.ofMillis((long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000)));

        MovieView movie = ((SHMediaMoviePlayerActivity) activity).getMovieView();
        System.out.printf("%s: state %d, position %d ms, duration %d ms%n", target.activityInfo.name,
                movie.getMovieState(), movie.getCurrentPosition(), movie.getDuration());
        View window = activity.getWindow().getDecorView();
        VideoHost.screenshot(window, movie, video, movie.getCurrentPosition(), screenshot);
        int[] at = new int[2];
        movie.getLocationInWindow(at);
        System.out.println("video at " + at[0] + "," + at[1] + " size " + movie.getWidth() + "x" + movie.getHeight());
        System.out.println("screenshot: " + screenshot);
        if (photos != null) {
            flingUp(window);
            VideoHost.run(Duration.ofSeconds(1));
            File second = new File(screenshot.getPath().replaceFirst("(\\.png)?$", "-photos.png"));
            VideoHost.screenshot(window, movie, video, movie.getCurrentPosition(), second);
            System.out.printf("flung up to the photos: state %d; screenshot: %s%n", movie.getMovieState(), second);
        }
    }

    /** A finger's quick stroke up the middle of the screen. */
    private static void flingUp(View window) {
        long down = SystemClock.uptimeMillis();
        float x = window.getWidth() / 2f;
        float y = window.getHeight() * 0.7f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, actions[i], x, y - 120 * i, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
