/*
 * Lists the pictures from the cut-in image loader in a vertical RecyclerView and handles the
 * actions on each row. The constructor builds the row listener before setUp hands it to the
 * adapter, and it keeps the data and type of the activity's launching intent for the trim action.
 * Tapping a picture opens a detail screen with every path; trim asks another app to cut the video
 * around the picture's time; share sends the image with its MIME type from the media store.
 * Deletion takes two steps: deleteImage records selectedUri and asks the media store for the
 * user's confirmation, then removeSelected takes that picture out of the list.
 */
package app.gartanor;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cutin.graphics.CutinImageLoader;
import app.movie.info.AppLog;
import app.movie.info.MediaQuery;
import app.picture.PictureItemAnimator;
import app.picture.PictureRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.shmediaplayer.DugaPictureDetailActivity;
import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;

/**
 * Controller of the picture area. This class controls the behavior of the pop images
 * that is displayed in the player panel showing the images that got cut out from the video
 */
public class PictureAreaControl {

    /**
     * Activity that is assigned to the {@link PictureRecyclerAdapter} class
     */
    private final SHMediaMoviePlayerActivity activity;
    /**
     * Reference of our home made {@link PictureRecyclerAdapter} to manage our pop pictures
     */
    private PictureRecyclerAdapter adapter;
    /**
     * A {@link RecyclerView} to display the cut images
     */
    private RecyclerView recyclerView;
    /**
     * A {@link TextView} to display a message while no pop images is displayed in the picture area
     */
    private TextView emptyMessage;
    /**
     * Uri passed to the last deleteImage call and kept for removeSelected; it is cleared once that
     * picture leaves the list.
     */
    private Uri selectedUri;

    /**
     * Must be assigned before setUp runs, since setUp passes this field to the adapter.
     */
    private PictureRecyclerAdapter.PictureActionListener itemListener;
    /**
     * Data and type of the intent that started the activity; the trim action does nothing while
     * either of them is null.
     */
    private Uri intentUri;
    private String intentType;

    public PictureAreaControl(SHMediaMoviePlayerActivity activity, CutinImageLoader loader) {
        this.selectedUri = null;


        this.itemListener = new PictureRecyclerAdapter.PictureActionListener() {

            @Override
            public void onImage(View view, int position) {
                if (position > adapter.getItemCount()) return;

                int index = position;
                // The detail screen receives every picture path plus the tapped index, and its
                // result returns to the activity with request code 1.
                Intent intent = new Intent();
                intent.setClass(activity.getApplicationContext(), DugaPictureDetailActivity.class);

                String[] paths = new String[adapter.getItemCount()];

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    paths[i] = adapter.getPicturePath(i);
                }

                intent.putExtra("EXTRA_ALL_IMAGE_PATH", paths);
                intent.putExtra("EXTRA_SHOW_IMAGE_INDEX", index);
                activity.startActivityForResult(intent, 1);
            }

            @Override
            public void onContentCut(View view, int position) {
                long offsetMs = adapter.getPictureTime(position);
                long centerTimeUS = offsetMs * 1000L;

                if (intentUri == null || intentType == null) {
                    return;
                }

                // A negative picture time sends no trim request.
                if (centerTimeUS >= 0L) {
                    // 0x4c4b40 is 5,000,000 µs on each side of the centre. Example: a picture at
                    // 3000 ms gives a centre of 3,000,000, so the start of -2,000,000 is clamped
                    // to 0 and the end is 8,000,000.
                    long startTimeUS = centerTimeUS - 0x4c4b40;
                    if (startTimeUS < 0L) {
                        startTimeUS = 0L;
                    }
                    long endTimeUS = centerTimeUS + 0x4c4b40;
                    // The request is limited to one package; if nothing handles it, startActivity
                    // throws and a toast reports that no application is available.
                    Intent trimIntent = new Intent("jp.co.welrirel.android.shframecapture.TRIMVIDEO");
                    trimIntent.setDataAndType(intentUri, intentType);
                    trimIntent.setPackage("jp.co.welrirel.android.shframecapture");
                    trimIntent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_START_USEC", startTimeUS);
                    trimIntent.putExtra("jp.co.welrirel.android.shframecapture.EXTRA_END_USEC", endTimeUS);

                    try {
                        activity.startActivity(trimIntent);
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onDelete(View view, int position) {
                Uri uri = adapter.getUri(position);
                deleteImage(uri);
            }

            @Override
            public void onShare(View view, int position) {
                Uri uri = adapter.getUri(position);

                if (uri == null) {
                    return;
                }

                ContentResolver contentResolver = activity.getContentResolver();
                Cursor cursor = null;
                String type = null;

                // The MIME type is read from the first row of a query on the picture's uri; no row
                // or any query failure cancels the share, and the cursor is closed on every path,
                // including the early return.
                try {
                    final String[] columns = {MediaStore.Images.ImageColumns.MIME_TYPE};
                    cursor = contentResolver.query(uri, columns, null, null, null);

                    if (cursor == null || cursor.getCount() < 1) {
                        return;
                    }
                    cursor.moveToFirst();
                    type = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));

                } catch (Exception e) {
                    e.printStackTrace();
                    return;

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (AppLog.debugEnabled) {
                    AppLog.debug("PictureAreaControl", "[DEBUG] onShareClick() uri="
                            + uri.toString() + ", type=" + type);
                }
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The type comes straight from the media store row and may be null if that column
                // holds null.
                intent.setType(type);
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.text_not_application_err, Toast.LENGTH_SHORT).show();
                }
            }
        };

        this.activity = activity;
        setUp(loader);

        // If the activity has no intent, both fields stay null and trimming stays disabled.
        Intent intent = activity.getIntent();

        if (intent != null) {
            intentUri = intent.getData();
            intentType = intent.getType();
        }
    }

    public void refresh(boolean orientationChange) {
        // The adapter refresh is posted to the calling thread's looper, so it runs after the
        // current message instead of inside it.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Set the recycler adapter to the picture RecyclerView
     */
    public void setUp(CutinImageLoader loader) {
        adapter = new PictureRecyclerAdapter(loader, activity);
        this.adapter.setActionListener(this.itemListener);
        recyclerView = (RecyclerView) activity.findViewById(R.id.pictureRecyclerView);
        recyclerView.setItemAnimator(new PictureItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusable(false);
        // With a view cache size of 0, rows scrolled off screen go straight to the recycled pool
        // and are bound again when they return.
        recyclerView.setItemViewCacheSize(0);

        emptyMessage = (TextView) activity.findViewById(R.id.msg_no_picture);
        // The empty message is made visible here only when the list starts empty.
        if (adapter.getItemCount() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
        }

        final View decorView = activity.getWindow().getDecorView();
        // After the first global layout the adapter rebinds once, and the listener then removes
        // itself so later layouts do not repeat it.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adapter.notifyDataSetChanged();
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


    }

    /**
     * Scrolls the list so that the item at the given position is at the top
     */
    public void scrollToPosition(int centreOffset) {

        // Positions at or past the item count are ignored; a valid one is placed at the top with
        // no offset.
        if (centreOffset < adapter.getItemCount()) {
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            if (llm != null) {
                llm.scrollToPositionWithOffset(centreOffset, 0);
            }
        }
    }

    /**
     * Removes the picture with the given uri from the list
     *
     * @param uri The Uri that needs to be removed
     */
    public void removeImage(Uri uri) {
        if (uri == null) {
            return;
        }

        // Only the first row whose uri equals the argument is removed; the empty message appears
        // when that leaves the list empty.
        for (int i = 0; i < adapter.getItemCount(); i++) {

            if (uri.equals(adapter.getUri(i))) {

                adapter.deletePicture(activity, i);

                if (adapter.getItemCount() == 0) {
                    emptyMessage.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }


    /**
     * Requests the deletion of the image with the given uri from the media store
     *
     * @param uri The {@link Uri} that needs to be deleted
     * @see MediaStore#createDeleteRequest
     */
    public void deleteImage(Uri uri) {
        if (uri == null) {
            return;
        }

        // Recorded before the request so removeSelected can drop the same picture from the list
        // afterwards.
        selectedUri = uri;
        List<Uri> uriList = new ArrayList<Uri>();

        // The file path of the given uri is looked up, and the picture's row in external images is
        // found by its DATA column; the uri to delete is built from the external images uri and
        // that row's id.
        String sourcePath = MediaQuery.queryDataPath(activity, uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        String imageSelection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[]{Uri.parse(sourcePath).toString()};
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = activity.getContentResolver();

        try {

            Cursor imageCursor = resolver.query(baseUri, new String[]{MediaStore.Images.Media._ID}, imageSelection, selectionArgs, null);
            // If no row matches, uriList stays empty; any exception in the query is only logged.
            if (imageCursor.moveToFirst()) {
                long id = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                Uri finalUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                uriList.add(finalUri);
            }
            imageCursor.close();

        } catch (Exception e) {
            AppLog.debug("PictureAreaControl", e.toString());
        }

        // The media store returns a PendingIntent that asks the user to confirm; the result comes
        // back to the activity with request code 210.
        PendingIntent deletedIntent = MediaStore.createDeleteRequest(resolver, uriList);

        try {
            activity.startIntentSenderForResult(deletedIntent.getIntentSender(), 210, null, 0, 0, 0);

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the picture of {@link #selectedUri} from the list
     */
    public void removeSelected() {
        // Works like removeImage for the uri recorded by deleteImage, except that selectedUri is
        // cleared only when a matching row is found.
        if (selectedUri == null) {
            return;
        }

        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (selectedUri.equals(adapter.getUri(i))) {
                adapter.deletePicture(activity, i);

                if (adapter.getItemCount() == 0) {
                    emptyMessage.setVisibility(View.VISIBLE);
                }
                selectedUri = null;
                break;
            }
        }
    }
}
