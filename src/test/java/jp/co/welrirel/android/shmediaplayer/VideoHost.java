package jp.co.welrirel.android.shmediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import host.SurfaceFrames;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part of playing a video file under Robolectric, for the starts and the tests: what
 * the media framework reports about the file (read from it with jcodec), the surface a SurfaceView
 * gets once its window shows it, the passing of time, and a screenshot of the window.
 */
public final class VideoHost {

    private static final Map<DataSource, int[]> SIZES = new HashMap<>();

    private VideoHost() {
    }

    /**
     * Registers the file's duration, picture size, rotation, type and tracks, under its path, its
     * file Uri and any other name (such as a MediaStore Uri) the device opens it by.
     */
    public static void register(File file, String... moreNames) throws IOException {
        ArrayList<String> names = new ArrayList<>(java.util.Arrays.asList(moreNames));
        names.add(file.getPath());
        names.add(Uri.fromFile(file).toString());
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
        DemuxerTrackMeta meta = demuxer.getVideoTrack().getMeta();
        int duration = (int) Math.round(meta.getTotalDuration() * 1000);
        Size size = meta.getVideoCodecMeta().getSize();
        int rotation = meta.getOrientation() == null ? 0 : Integer.parseInt(meta.getOrientation().name().substring(2));
        boolean audio = !demuxer.getAudioTracks().isEmpty();
        demuxer.close();
        // the display's HDR capabilities, which a device always reports: this one has no HDR type
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 500f, 500f, 0f);
        for (String name : names) {
            DataSource source = DataSource.toDataSource(name);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 100));
            SIZES.put(source, new int[] {size.getWidth(), size.getHeight()});
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(size.getWidth()));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(size.getHeight()));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
            if (audio) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
        }
    }

    /**
     * Lets the given time pass, on the main looper's clock and on the wall clock that the app's
     * timers and background threads use. Animation frames come as the time passes, one a vsync,
     * and the windows are drawn as the display draws them, which moves what scrolls by itself.
     */
    public static void run(Duration time) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        for (long ms = 0; ms < time.toMillis(); ms += 50) {
            Thread.sleep(50);
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawWindows();
        }
        settle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drawWindows() {
        ArrayList<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : new ArrayList<>(windows)) {
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Waits for the app's background tasks, so that they take no time on the looper's clock. */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(5);
        }
    }

    /**
     * Saves what the screen shows as a PNG: the video's frame at the given position in the
     * surface's place, under the window, through which the SurfaceView is a hole.
     */
    public static void screenshot(View window, SurfaceView surface, File video, int positionMs, File png)
            throws IOException, JCodecException {
        Bitmap windowLayer = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(windowLayer));
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        if (surface.isAttachedToWindow() && surface.getWidth() > 1) {
            int[] at = new int[2];
            surface.getLocationInWindow(at);
            canvas.drawBitmap(frame(video, positionMs), null,
                    new Rect(at[0], at[1], at[0] + surface.getWidth(), at[1] + surface.getHeight()), null);
        }
        canvas.drawBitmap(windowLayer, 0, 0, null);
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap frame(File video, int positionMs) throws IOException, JCodecException {
        return SurfaceFrames.bitmap(FrameGrab.createFrameGrab(NIOUtils.readableChannel(video))
                .seekToSecondPrecise(positionMs / 1000.0).getNativeFrame());
    }

    /** A player that also reports the picture size of what it plays, as a device's decoder does. */
    @Implements(MediaPlayer.class)
    public static class ShadowVideoPlayer extends ShadowMediaPlayer {
        @RealObject
        private MediaPlayer player;

        private int[] size() {
            int[] size = getDataSource() == null ? null : SIZES.get(getDataSource());
            return size == null ? new int[2] : size;
        }

        @Implementation
        protected int getVideoWidth() {
            return size()[0];
        }

        @Implementation
        protected int getVideoHeight() {
            return size()[1];
        }

        /** Playing at normal speed, which MediaPlayer.getTimestamp reads. */
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams().setSpeed(1f);
        }

        /**
         * Playback goes on from where the player now is, and only to the end from there: the end
         * that an earlier start counted (as start() does before a pending seek lands) is dropped.
         */
        @Override
        public void doStart() {
            Object scheduled = ReflectionHelpers.getField(this, "nextPlaybackEvent");
            if (scheduled != null) {
                getHandler().removeMessages(MEDIA_EVENT, scheduled);
            }
            super.doStart();
        }

        /** The size is reported just before the player says it is prepared. */
        @Override
        public void invokePreparedListener() {
            MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
            if (listener != null && size()[0] != 0) {
                listener.onVideoSizeChanged(player, size()[0], size()[1]);
            }
            super.invokePreparedListener();
        }
    }

    /**
     * Stands in for the system's part of LauncherApps.startAppDetailsActivity, which Robolectric
     * lacks: it starts the Settings app's details page of the component's package in a new task.
     */
    @Implements(LauncherApps.class)
    public static class ShadowAppDetails extends ShadowLauncherApps {
        @Implementation
        @Override
        protected void startAppDetailsActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle opts) {
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", component.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            details.setSourceBounds(sourceBounds);
            RuntimeEnvironment.getApplication().startActivity(details, opts);
        }
    }

    /** A SurfaceView whose surface is created once it is on screen and destroyed when it leaves. */
    @Implements(SurfaceView.class)
    public static class ShadowVideoSurface extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;
        private boolean watched;

        private void emit(boolean created) {
            SurfaceHolder holder = getFakeSurfaceHolder();
            ReflectionHelpers.setField(view, "mDrawFinished", created);
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            if (!watched) {
                watched = true;
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        emit(false);
                    }
                });
            }
            view.post(() -> emit(true));
        }
    }
}
