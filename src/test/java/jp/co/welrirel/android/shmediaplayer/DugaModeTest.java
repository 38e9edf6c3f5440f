/*
 * Drives SHMediaMoviePlayerActivity in its movie-with-photos mode through a simulated host. A
 * movie and photos are written to disk and registered as MediaStore rows. Each test starts the
 * activity with an intent naming photo ids, advances playback with VideoHost.run, and acts through
 * touches, clicks, menus and dialogs. The helpers share the current controller, activity and movie
 * view, so start must run before them, and a later start in the same test replaces all three. The
 * tests read photos 101, 102 and 103 at 12000, 2500 and 7000 ms, listed in the order 2500, 7000,
 * 12000.
 */
package jp.co.welrirel.android.shmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;

import app.gartanor.CutinController;
import app.picture.PictureRecyclerAdapter;
import host.MediaStoreRows;
import host.OtherApps;
import jp.co.welrirel.android.shmediaplayer.duga.view.CutinLayout;
import jp.co.welrirel.android.shmediaplayer.movie.MovieView;
import movie.button.MovieButtonCompat;
import preference.CutinPreference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The movie player with its photos (mode 1), started as the album app starts it: the movie and
 * its photos are MediaStore rows, and the intent names the photos' ids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoHost.ShadowVideoPlayer.class, VideoHost.ShadowVideoSurface.class}, qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DugaModeTest {
    // Written once for the whole class. The tests expect the movie to end at 20000 ms.
    private static File video;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private File[] photos;
    private Uri movieUri;
    private ActivityController<SHMediaMoviePlayerActivity> controller;
    private SHMediaMoviePlayerActivity activity;
    private MovieView movie;

    @BeforeClass
    public static void makeVideo() throws Exception {
        video = SampleVideo.write(new File("target/duga-video.mp4").getAbsoluteFile(), 20);
    }

    @Before
    public void host() throws Exception {
        // Points the application singleton at the test application and clears MovieButtonCompat's
        // instance, so no state carries over from an earlier test.
        ReflectionHelpers.setStaticField(SHApplication.class, "instance", app);
        ReflectionHelpers.setStaticField(MovieButtonCompat.class, "instance", null);
        // Builds the photos with the times 12000, 2500 and 7000 ms, in that order, so the first
        // photo file is the latest one.
        photos = SampleVideo.photos(new File("target/duga-photos").getAbsoluteFile(), 20, 12000, 2500, 7000);
        for (int i = 0; i < photos.length; i++) {
            // Photo i gets MediaStore id 101+i, which the intents below name.
            MediaStoreRows.addImage(photos[i], 101 + i);
        }
        movieUri = MediaStoreRows.add(video, 1);
        VideoHost.register(video, movieUri.toString());
        // Without these read permissions the activity could not read the movie and photo rows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        // Installs the other apps, so the share, trim and export intents resolve to an activity.
        OtherApps.install(app);
    }

    private Intent withPhotos(String ids) {
        // EXTRA_KEY_IMAGES carries the photo ids as one comma-separated string. An empty string
        // names no photos.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(movieUri, "video/mp4")
                .setClass(app, SHMediaMoviePlayerActivity.class).putExtra("EXTRA_KEY_IMAGES", ids);
    }

    private void start(Intent intent, long ms) throws Exception {
        // setup takes the activity through create, start and resume, and the host time that
        // follows lets playback begin.
        controller = Robolectric.buildActivity(SHMediaMoviePlayerActivity.class, intent).setup();
        activity = controller.get();
        movie = activity.getMovieView();
        VideoHost.run(Duration.ofMillis(ms));
    }

    /** Plays until the movie is at the given position. */
    private void playTo(int ms) throws Exception {
        // Runs only forward by the distance to the target. If the movie is already past ms, it
        // runs 0 ms and does not seek back.
        VideoHost.run(Duration.ofMillis(Math.max(0, ms - movie.getCurrentPosition())));
    }

    // Finds the cut-in by scanning the movie root's children, because it is added there only while
    // shown. null means no cut-in is up.
    private CutinLayout cutin() {
        ViewGroup root = activity.findViewById(R.id.MovieViewRoot);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CutinLayout) {
                return (CutinLayout) root.getChildAt(i);
            }
        }
        return null;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.pictureRecyclerView);
    }

    // The row is a child index among the laid-out rows, which matches the adapter position only
    // while the list is scrolled to its top.
    private String time(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.picture_recyclerview_row_time)).getText().toString();
    }

    private void click(int row, int id) throws Exception {
        list().getChildAt(row).findViewById(id).performClick();
        // 200 ms lets the click's work and any animation finish before the result is read.
        VideoHost.run(Duration.ofMillis(200));
    }

    /** A finger down on the window at (x0, y0), two moves to (x1, y1) and up, stepMs apart. */
    private static void stroke(View window, float x0, float y0, float x1, float y1, long stepMs) {
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // f is 0, 0.5, 1, 1: the down at the start point, a move halfway, a move to the end
            // point, and the up there, each stepMs later.
            float f = Math.min(i, 2) / 2f;
            MotionEvent event = MotionEvent.obtain(down, down + stepMs * i, actions[i], x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A quick vertical stroke across the middle of the window, by dy pixels. */
    private void fling(float dy) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The stroke runs from dy/2 above the window's middle to dy/2 below it in 60 ms.
        // fling(-200) moves the finger up 200 px, and the following second lets the scroll settle.
        stroke(window, window.getWidth() / 2f, window.getHeight() / 2f - dy / 2, window.getWidth() / 2f, window.getHeight() / 2f + dy / 2, 20);
        VideoHost.run(Duration.ofMillis(1000));
    }

    /** A tap on the middle of the movie, when its controls are hidden, shows them. */
    private void showControls() throws Exception {
        // Returns early because a tap while the controls are shown could hide them again.
        if (movie.getMovieController().isControllerShown()) {
            return;
        }
        View window = activity.getWindow().getDecorView();
        // A zero-length stroke at one third of the height acts as a tap on the movie.
        stroke(window, window.getWidth() / 2f, window.getHeight() / 3f, window.getWidth() / 2f, window.getHeight() / 3f, 20);
        VideoHost.run(Duration.ofMillis(500));
    }

    @Test
    public void photosOpenTheSecondPageSortedByTheTimesInTheirNames() throws Exception {
        // the time is the third part of the name when it is a number, else the second; other names are no cut-ins
        String[] names = {"CLIP_9000_a.jpg", "PHOTO_5000.jpg", "PHOTO_x_y.jpg"};
        for (int i = 0; i < names.length; i++) {
            // Copies of the first photo under new names get ids 104 to 106. Only CLIP_9000_a
            // becomes a row: its third part "a" is no number, so its time is the second part,
            // 9000.
            File copy = new File(photos[0].getParent(), names[i]);
            Files.copy(photos[0].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            MediaStoreRows.addImage(copy, 104 + i);
        }
        start(withPhotos("101,102,103,104,105,106"), 500);
        assertEquals(1, CutinPreference.getMode());
        View pictures = activity.findViewById(R.id.picture_area_layout);
        // The photo area starts right where the movie's main layout ends, so it sits on the second
        // page below the movie.
        assertEquals(activity.findViewById(R.id.MovieMainLayoutRoot).getHeight(), pictures.getTop());
        PictureRecyclerAdapter rows = (PictureRecyclerAdapter) list().getAdapter();
        // Ids 101 to 104 give four rows. 105 and 106 are left out.
        assertEquals(4, rows.getItemCount());
        int[] times = {2500, 7000, 9000, 12000};
        for (int i = 0; i < times.length; i++) {
            assertEquals(times[i], rows.getPictureTime(i));
        }
        // 2500 ms is shown as 0:02, in whole seconds.
        assertEquals("0:02", time(0));
        assertEquals(View.GONE, activity.findViewById(R.id.msg_no_picture).getVisibility());
        // 7 is the state the movie shows here while playing. Later tests see 6 after a pause and 9
        // at the end.
        assertEquals(7, movie.getMovieState());

        // photos that are no cut-ins leave the page empty, and a movie without photos is a plain movie
        start(withPhotos("105,106"), 100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_no_picture).getVisibility());
        start(withPhotos(""), 100);
        assertEquals(0, CutinPreference.getMode());
        // With no photos, mode 0 builds no scrolling page at all.
        assertNull(activity.findViewById(R.id.root_scroll_view));
    }

    @Test
    public void aCutInFadesInZoomsHoldsAndFadesOutAtItsTime() throws Exception {
        start(withPhotos("101,102,103"), 100);
        playTo(2000);
        // The earliest photo is at 2500 ms, so nothing shows at 2000, and at 2700 the cut-in is
        // 200 ms in.
        assertNull(cutin());
        playTo(2700);
        CutinLayout cutin = cutin();
        assertNotNull(cutin);
        // 200 ms in, the cut-in is at scale 0.8 and the filter over the movie at alpha 0.7.
        assertEquals(0.8f, cutin.getScaleX(), 0.01f);
        assertEquals(0.7f, activity.findViewById(R.id.MovieViewFilter).getAlpha(), 0.01f);
        assertTrue(CutinController.getInstance().isShowing());
        // By 3700, 1200 ms after the photo's time, the cut-in has faded out and its view has been
        // removed.
        playTo(3700);
        assertFalse(CutinController.getInstance().isShowing());
        assertNull(cutin());
        assertEquals(0f, activity.findViewById(R.id.MovieViewFilter).getAlpha(), 0.01f);
    }

    @Test
    public void afterASeekTheCutInsComeFromThePlayheadAndTheMoviePlaysOnToItsEnd() throws Exception {
        start(withPhotos("101,102,103"), 1000);
        showControls();
        SeekBar bar = activity.findViewById(R.id.MovieSeekBar);
        // After the seek to 6 s, the 2500 photo lies behind the playhead. The next cut-in is the
        // one at 7000, absent at 6500 and shown at 7200.
        seekBarTo(bar, 6);
        playTo(6500);
        assertNull(cutin());
        playTo(7200);
        assertNotNull(cutin());
        // back before the first one, which comes again
        playTo(8000);
        showControls();
        // A seek back to 1 s puts the 2500 photo ahead again, so it shows at 2700.
        seekBarTo(bar, 1);
        playTo(2700);
        assertNotNull(cutin());
        playTo(19500);
        assertEquals(7, movie.getMovieState());
        // Running past the end leaves the position held at 20000 ms, in state 9.
        playTo(20500);
        assertEquals(9, movie.getMovieState());
        assertEquals(20000, movie.getCurrentPosition());
    }

    /** The user drags the seek bar's thumb to the given second. */
    private void seekBarTo(SeekBar bar, int seconds) throws Exception {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        // The thumb's x is the bar's track width scaled by seconds/20, which treats the bar as 20
        // steps of one second. The drag ends there after starting 40 px to the left.
        float x = at[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * seconds / 20f;
        stroke(activity.getWindow().getDecorView(), x - 40, y, x, y, 100);
        VideoHost.run(Duration.ofMillis(100));
        // The bar's progress must equal the requested second, or the drag landed elsewhere.
        assertEquals(seconds, bar.getProgress());
    }

    @Test
    public void theWithPhotosBoxTurnsTheCutInsOffAndIsKeptForTheNextStart() throws Exception {
        start(withPhotos("101,102,103"), 500);
        CheckBox box = activity.findViewById(R.id.cutin_btn_check);
        assertTrue(box.isChecked());
        // Unchecking the box turns cut-ins off, so the 2500 photo does not show at 2700.
        box.performClick();
        playTo(2700);
        assertNull(cutin());
        // The activity is fully torn down, so the next start reads the stored choice.
        controller.pause().stop().destroy();

        start(withPhotos("101,102,103"), 100);
        assertFalse(((CheckBox) activity.findViewById(R.id.cutin_btn_check)).isChecked());
        // the caller's word wins
        start(withPhotos("101,102,103").putExtra("WITH_PHOTOS", true), 100);
        assertTrue(((CheckBox) activity.findViewById(R.id.cutin_btn_check)).isChecked());
    }

    @Test
    public void flingUpShowsThePhotosAndPausesAndFlingDownGoesBack() throws Exception {
        start(withPhotos("101,102,103"), 1000);
        View scroll = activity.findViewById(R.id.root_scroll_view);
        // The finger moves up, so the page scrolls down to the photo area's top and playback
        // pauses (state 6).
        fling(-200);
        assertEquals(activity.findViewById(R.id.picture_area_layout).getTop(), scroll.getScrollY());
        assertEquals(6, movie.getMovieState());
        // The finger moves down, which scrolls back to the movie at 0.
        fling(200);
        assertEquals(0, scroll.getScrollY());
        // the Photos button goes there too
        activity.findViewById(R.id.highlight_button).performClick();
        VideoHost.run(Duration.ofMillis(1000));
        assertEquals(activity.findViewById(R.id.picture_area_layout).getTop(), scroll.getScrollY());
    }

    @Test
    public void deleteAsksTheSystemAndThenThePhotoLeavesTheListAndTheCutIns() throws Exception {
        start(withPhotos("101,102,103"), 500);
        fling(-200);
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.picture_recyclerview_row_delete).getVisibility());
        click(0, R.id.picture_recyclerview_row_delete);
        // Delete goes through an IntentSender request with code 210. The file stays until the
        // system's answer arrives.
        assertEquals(210, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertTrue(photos[1].exists());
        // A positive answer deletes the photo file (photos[1], at 2500) and drops its row, so the
        // first row shows 0:07.
        MediaStoreRows.answerDeleteRequest(activity, true);
        VideoHost.run(Duration.ofMillis(500));
        assertFalse(photos[1].exists());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("0:07", time(0));

        fling(200);
        showControls();
        activity.findViewById(R.id.MoviePlayButtonBig).performClick();
        // With the 2500 photo deleted, no cut-in shows at 2700 after playback resumes.
        playTo(2700);
        assertNull(cutin());
    }

    @Test
    public void shareSendsThePhotoAndTrimAsksTheFrameCaptureAppForTenSecondsAroundIt() throws Exception {
        start(withPhotos("101,102,103"), 500);
        fling(-200);
        click(0, R.id.picture_recyclerview_row_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Row 0 holds the 2500 photo, whose MediaStore id is 102.
        assertEquals(Uri.parse("content://media/external/images/media/102"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Row 1 is the photo at 7000 ms, so the clip spans 7 s ± 5 s, that is 2000000 to 12000000
        // µs.
        click(1, R.id.picture_recyclerview_row_contentcut);
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherApps.FRAME_CAPTURE + ".TRIMVIDEO", trim.getAction());
        assertEquals(OtherApps.FRAME_CAPTURE, trim.getPackage());
        assertEquals(movieUri, trim.getData());
        assertEquals(2000000L, trim.getLongExtra(OtherApps.FRAME_CAPTURE + ".EXTRA_START_USEC", -1));
        assertEquals(12000000L, trim.getLongExtra(OtherApps.FRAME_CAPTURE + ".EXTRA_END_USEC", -1));
        assertNotNull(app.getPackageManager().resolveActivity(trim, 0));
        // the clip never starts before the movie
        click(0, R.id.picture_recyclerview_row_contentcut);
        assertEquals(0L, shadowOf(activity).getNextStartedActivity().getLongExtra(OtherApps.FRAME_CAPTURE + ".EXTRA_START_USEC", -1));
    }

    @Test
    public void theExportButtonOffersAStillOrAClipOfThePlayingMoment() throws Exception {
        start(withPhotos("101,102,103"), 3000);
        activity.findViewById(R.id.export_button).performClick();
        VideoHost.run(Duration.ofMillis(100));
        // The export button pauses the movie (state 6). The paused position, in microseconds, is
        // the moment both choices use.
        assertEquals(6, movie.getMovieState());
        long at = movie.getCurrentPosition() * 1000L;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.export_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(2, shadowOf(dialog).getAdapter().getCount());
        // the labels are dark on the light dialog
        TextView label = shadowOf(dialog).getAdapter().getView(0, null, null).findViewById(R.id.capture_action_select_row_text);
        // Luminance below 0.5 means dark text.
        assertTrue(Color.luminance(label.getCurrentTextColor()) < 0.5f);
        shadowOf(dialog).clickOnItem(0);
        Intent still = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherApps.FRAME_CAPTURE + ".VIEW", still.getAction());
        assertEquals(at, still.getLongExtra(OtherApps.FRAME_CAPTURE + ".EXTRA_START_USEC", -1));
        assertNotNull(app.getPackageManager().resolveActivity(still, 0));

        activity.findViewById(R.id.export_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        VideoHost.run(Duration.ofMillis(200));
        Intent clip = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherApps.FRAME_CAPTURE + ".TRIMVIDEO", clip.getAction());
        assertEquals(movieUri, clip.getData());
        // the clip never starts before the movie
        assertEquals(0L, clip.getLongExtra(OtherApps.FRAME_CAPTURE + ".EXTRA_START_USEC", -1));
        assertEquals(at + 5000000L, clip.getLongExtra(OtherApps.FRAME_CAPTURE + ".EXTRA_END_USEC", -1));
    }

    @Test
    public void theDetailPanelShowsTheMovieRowsTitleDateResolutionAndSize() throws Exception {
        // on a display that shows HLG, the movie's track, which names no profile, is read as SDR
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 500f, 500f, 0f,
                Display.HdrCapabilities.HDR_TYPE_HLG);
        // Maps any file descriptor to the movie's path, so the extractor finds the track
        // registered for that path.
        DataSource.setFileDescriptorTransform((fd, offset) -> video.getPath());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat("video/avc", 320, 180), new byte[0]);
        start(withPhotos("101,102,103"), 500);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.ContentDetailInfo));
        assertEquals("duga-video", detail(R.id.MovieDetailInfoTitleText));
        // lastModified is cut to whole seconds before formatting, in the default time zone, as the
        // panel shows it.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(video.lastModified() / 1000 * 1000), detail(R.id.MovieDetailInfoDateText));
        assertEquals("320x180", detail(R.id.MovieDetailInfoDisplaysizeText));
        // Size in KB by integer division of the byte count.
        assertEquals(video.length() / 1024 + "KB", detail(R.id.MovieDetailInfoFilesizeText));
        assertEquals("SDR", detail(R.id.MovieDetailInfoHDRTypeText));
    }

    private String detail(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the photo of the row, and starts the screen it asks for as the system does. */
    private DugaPictureDetailActivity openPhoto(int row) throws Exception {
        fling(-200);
        click(row, R.id.picture_recyclerview_row_image);
        // Robolectric only records the request (code 1), so the detail screen is built from its
        // intent by hand.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, opened.requestCode);
        DugaPictureDetailActivity detail = Robolectric.buildActivity(DugaPictureDetailActivity.class, opened.intent).setup().get();
        VideoHost.run(Duration.ofMillis(500));
        return detail;
    }

    @Test
    public void aTapOpensThePhotoFullScreenWhereItPagesAndBackScrollsTheListToIt() throws Exception {
        start(withPhotos("101,102,103"), 500);
        DugaPictureDetailActivity detail = openPhoto(1);
        ViewPager pager = detail.getViewPager();
        assertEquals(1, pager.getCurrentItem());
        // Every page the pager has laid out must show a loaded image.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView photo = pager.getChildAt(i).findViewById(R.id.pictureDetailImage);
            assertEquals(View.VISIBLE, photo.getVisibility());
            assertNotNull(photo.getDrawable());
        }
        View window = detail.getWindow().getDecorView();
        // A leftward swipe across the window at y 150 moves from page 1 to page 2.
        stroke(window, window.getWidth() * 0.8f, 150, window.getWidth() * 0.2f, 150, 20);
        VideoHost.run(Duration.ofMillis(500));
        assertEquals(2, pager.getCurrentItem());

        // Back returns the shown index 2, and passing it into the list's activity scrolls the list
        // so row 2 is the last visible one.
        detail.onBackPressed();
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(2, result.getIntExtra("EXTRA_SHOW_IMAGE_INDEX", -1));
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, result);
        VideoHost.run(Duration.ofMillis(300));
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        assertEquals(2, rows.findLastVisibleItemPosition());
    }

    @Test
    public void onTheFullScreenPhotoAPinchAndADoubleTapZoomIn() throws Exception {
        start(withPhotos("101,102,103"), 500);
        DugaPictureDetailActivity detail = openPhoto(0);
        View pager = detail.getViewPager();
        View window = detail.getWindow().getDecorView();
        // a single tap shows the system bars
        stroke(window, 320, 180, 320, 180, 10);
        VideoHost.run(Duration.ofMillis(500));
        assertEquals(0, window.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // The fingers spread from 200 px apart to 500.
        pinch(window, 200, 500);
        VideoHost.run(Duration.ofMillis(1000));
        assertTrue(pager.getScaleX() > 1.2f);
        // a pinch back settles at the whole photo
        pinch(window, 500, 200);
        // The pinch back goes from 500 to 200, and 2500 ms lets the zoom settle at scale 1 with no
        // offset.
        VideoHost.run(Duration.ofMillis(2500));
        assertEquals(1f, pager.getScaleX(), 0.001f);
        assertEquals(0f, pager.getX(), 0.5f);

        // a double tap goes to 3, the next one back to 1
        doubleTap(window);
        assertEquals(3f, pager.getScaleX(), 0.001f);
        doubleTap(window);
        assertEquals(1f, pager.getScaleX(), 0.001f);
    }

    // Two taps 100 ms apart make a double tap, and the second that follows lets the zoom animation
    // finish.
    private static void doubleTap(View window) throws Exception {
        for (int tap = 0; tap < 2; tap++) {
            stroke(window, 320, 180, 320, 180, 10);
            VideoHost.run(Duration.ofMillis(100));
        }
        VideoHost.run(Duration.ofMillis(1000));
    }

    /** Two fingers on the window's middle, from the given distance apart to the other. */
    private static void pinch(View window, float from, float to) {
        float cx = window.getWidth() / 2f;
        float cy = window.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Per event, the gap is: down and second finger down at `from`, a move at the midpoint, a
        // move at `to`, then both lifts at `to`. From 200 to 500 the fingers sit at cx±100, cx±175
        // and cx±250.
        float[] gaps = {from, from, (from + to) / 2, to, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The first down and the last up carry one pointer. The four events between carry two,
            // with the second finger going down and up at index 1.
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                // Pointer 0 sits left of the middle and pointer 1 right, each half the gap away.
                coords[p].x = cx + (p == 0 ? -gaps[i] : gaps[i]) / 2;
                coords[p].y = cy;
                coords[p].pressure = 1;
                coords[p].size = 1;
            }
            // The events are 30 ms apart, all from the same down time.
            MotionEvent event = MotionEvent.obtain(down, down + 30 * i, actions[i], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
