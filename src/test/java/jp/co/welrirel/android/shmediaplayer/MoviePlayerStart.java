package jp.co.welrirel.android.shmediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.time.Duration;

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
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoHost.ShadowVideoPlayer.class, VideoHost.ShadowVideoSurface.class}, qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoviePlayerStart {

    @Test
    public void start() throws Exception {
        File video = new File(System.getProperty("video")).getAbsoluteFile();
        File screenshot = new File(System.getProperty("screenshot", "target/movie-player.png")).getAbsoluteFile();
        VideoHost.register(video);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);

        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/mp4");
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, target.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
        VideoHost.run(Duration.ofSeconds(Long.parseLong(System.getProperty("seconds", "3"))));

        MovieView movie = ((SHMediaMoviePlayerActivity) activity).getMovieView();
        System.out.printf("%s: state %d, position %d ms, duration %d ms%n", target.activityInfo.name,
                movie.getMovieState(), movie.getCurrentPosition(), movie.getDuration());
        VideoHost.screenshot(activity.getWindow().getDecorView(), movie, video, movie.getCurrentPosition(), screenshot);
        int[] at = new int[2];
        movie.getLocationInWindow(at);
        System.out.println("video at " + at[0] + "," + at[1] + " size " + movie.getWidth() + "x" + movie.getHeight());
        System.out.println("screenshot: " + screenshot);
    }
}
