package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the picture a device's video decoder puts on a SurfaceView's surface, as PixelCopy
 * reads it back (Robolectric decodes no video): the frame of the movie at the position of the
 * MediaPlayer shown on that surface (the one given the surface's holder with setDisplay), decoded
 * from the player's file with jcodec, turned by the track's rotation and scaled to the bitmap. A
 * surface with no prepared player on it has no data. The start registers it as a shadow and calls
 * watch before the app creates its players.
 */
@Implements(PixelCopy.class)
public class SurfaceFrames {
    private static final List<WeakReference<MediaPlayer>> PLAYERS = new ArrayList<>();
    private static File file;
    private static FrameGrab grab;
    private static double fps;
    private static int rotation;
    private static int frame;
    private static Bitmap picture;

    /** Follows the players the app creates from now on. */
    public static void watch() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (PLAYERS) {
                PLAYERS.add(new WeakReference<>(player));
            }
        });
    }

    @Implementation
    protected static void request(SurfaceView source, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener,
            Handler handler) {
        int result = copy(source.getHolder(), dest);
        handler.post(() -> listener.onPixelCopyFinished(result));
    }

    private static MediaPlayer playerOn(SurfaceHolder holder) {
        synchronized (PLAYERS) {
            for (WeakReference<MediaPlayer> ref : PLAYERS) {
                MediaPlayer player = ref.get();
                if (player != null && ReflectionHelpers.getField(player, "mSurfaceHolder") == holder) {
                    return player;
                }
            }
        }
        return null;
    }

    private static synchronized int copy(SurfaceHolder holder, Bitmap dest) {
        try {
            MediaPlayer player = playerOn(holder);
            ShadowMediaPlayer.State state = player == null ? null : shadowOf(player).getState();
            if (state != ShadowMediaPlayer.State.STARTED && state != ShadowMediaPlayer.State.PAUSED
                    && state != ShadowMediaPlayer.State.PREPARED && state != ShadowMediaPlayer.State.PLAYBACK_COMPLETED) {
                return PixelCopy.ERROR_SOURCE_NO_DATA;
            }
            String source = ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
            decode(new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source), player.getCurrentPosition());
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            RectF turned = new RectF(0, 0, picture.getWidth(), picture.getHeight());
            matrix.mapRect(turned);
            matrix.postTranslate(-turned.left, -turned.top);
            matrix.postScale(dest.getWidth() / turned.width(), dest.getHeight() / turned.height());
            new Canvas(dest).drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return PixelCopy.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
            return PixelCopy.ERROR_UNKNOWN;
        }
    }

    /** Decodes on from the last frame while the position moves forward, and seeks otherwise. */
    private static void decode(File video, int positionMs) throws Exception {
        if (!video.equals(file)) {
            file = video;
            grab = null;
        }
        int target = (int) Math.floor(positionMs / 1000.0 * fps);
        if (grab == null || target < frame) {
            grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            fps = meta.getTotalFrames() / meta.getTotalDuration();
            rotation = meta.getOrientation() == null ? 0 : Integer.parseInt(meta.getOrientation().name().substring(2));
            target = Math.min((int) Math.floor(positionMs / 1000.0 * fps), meta.getTotalFrames() - 1);
            grab.seekToFramePrecise(target);
            frame = target - 1;
        }
        Picture next = null;
        while (frame < target) {
            Picture decoded = grab.getNativeFrame();
            if (decoded == null) {
                break;
            }
            next = decoded;
            frame++;
        }
        if (next != null) {
            picture = bitmap(next);
        }
    }

    /** A decoded picture as an ARGB bitmap of its visible (cropped) size. */
    public static Bitmap bitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = (row * picture.getWidth() + col) * 3;
                pixels[row * width + col] = Color.rgb(data[i] + 128, data[i + 1] + 128, data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
