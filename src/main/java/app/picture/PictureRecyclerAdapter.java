/*
 * Feeds a RecyclerView of picture cards built from the non-deleted entries of a CutinImageLoader.
 * Each PictureItem keeps the loader's own index, so an adapter position can be mapped back when
 * deleting. Card width follows the content view's width, and the first card gets extra top margin
 * from getColumnCount. Thumbnails come from the loader's cache at once or arrive later through
 * ThumbnailLoadCallback. Clicks on a card's controls go, with the adapter position, to a
 * PictureActionListener set by the host. Bitmaps the cache does not hold are recycled when their
 * holder is recycled or a load lands on a holder that has moved.
 */
package app.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.cutin.graphics.CutinImageLoader;
import app.cutin.graphics.CutinImageLoader.LoadRequest;
import app.cutin.graphics.CutinImageLoader.LoadRequestListener;
import jp.co.welrirel.android.shmediaplayer.R;
import jp.co.welrirel.android.shmediaplayer.SHApplication;
import jp.co.welrirel.android.shmediaplayer.SHMediaMoviePlayerActivity;
import app.movie.info.AppLog;
import app.movie.info.PlayerUtil;
import movie.button.MovieButtonCompat;

//RecyclerView.Adapterクラスを継承して作る。

public class PictureRecyclerAdapter extends RecyclerView.Adapter<PictureViewHolder> {

    /**
     * These static dimensions are read from the application's resources once, when the class is
     * initialised, and do not follow later configuration changes.
     */
    private static final int cardWidth = SHApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.picture_card_width);
    private static final int sideMargin = SHApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.picture_card_side_margin);
    private static final int imageHeight = SHApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.picture_image_height);
    private static final int areaTopMargin = SHApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.picture_area_top_margin_base);
    private static final int statusBarHeight = SHApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.interim_status_bar);

    private CutinImageLoader pictureSource = null;
    private SHMediaMoviePlayerActivity activity = null;

    /**
     * index is the position in pictureSource, which differs from the adapter position once deleted
     * entries are skipped. time is the cut-in time that is formatted for display.
     */
    private class PictureItem {
        int index;
        Uri uri;
        String path;
        int time;
    }

    private ArrayList<PictureItem> items = new ArrayList<PictureItem>();

    //コンストラクタ
    public PictureRecyclerAdapter(CutinImageLoader cutinImageLoader, SHMediaMoviePlayerActivity activity) {
        pictureSource = cutinImageLoader;
        this.activity = activity;

        // Example: with loader entries 0 to 3 and entry 1 deleted, items holds indexes 0, 2 and 3
        // at adapter positions 0, 1 and 2.
        for (int i = 0; i < pictureSource.getCount(); i++) {
            if (!pictureSource.isDeleted(i)) {
                PictureItem item = new PictureItem();
                item.uri = pictureSource.getUri(i);
                item.path = CutinImageLoader.getFilePath(i);
                item.time = pictureSource.getCutInTime(i);
                item.index = i;
                items.add(item);
            }
        }
    }

    public Uri getUri(int position) {
        if (position >= items.size()) {
            return null;
        }
        return items.get(position).uri;
    }

    /**
     * Returns the top inset in pixels, which onBindViewHolder adds to the first card's top margin.
     * In multi-window mode an inset larger than twice the status bar height gives 0 instead.
     * Example: with a status bar of 24, an inset of 60 gives 0 in multi-window mode and 60 outside
     * it.
     */
    public int getColumnCount() {
        int topInset = PlayerUtil.getTopInset(activity);
        if (activity.isInMultiWindowMode() && topInset > statusBarHeight * 2) {
            return 0;
        } else {
            return topInset;
        }
    }

    private class ThumbnailLoadCallback implements LoadRequestListener {
        private final PictureViewHolder holder;
        private final int position;

        public ThumbnailLoadCallback(PictureViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public boolean shouldLoad(LoadRequest request) {
            // Loads only while holder.getAdapterPosition() still equals the position this request was made for.
            return position == holder.getAdapterPosition();
        }

        @Override
        public void onLoaded(LoadRequest request) {
            if(request.bitmap == null) {
                return;
            }

            // A holder rebound to another position does not show the bitmap. The bitmap is
            // recycled unless the cache holds it.
            if (position == holder.getAdapterPosition()) {
                holder.imageView.setImageBitmap(request.bitmap);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.loadingView.setVisibility(View.GONE);
            } else if(!CutinImageLoader.isCached(request.path)) {
                request.bitmap.recycle();
            }

        }
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        Long t1 = Long.MIN_VALUE;
        if (AppLog.verboseEnabled) t1 = System.currentTimeMillis();

        if (position > items.size()) {
            return;
        }

        PictureItem item = items.get(position);
        String path = item.path;

        // A copy of the current params is changed and set back, so the new width takes effect
        // through setLayoutParams.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(holder.cardLayout.getLayoutParams());

        // The content view's width is 0 before its first layout pass, and cardWidth is then used
        // unchanged. Example: with card 360, margins 16 and content 380, 392 exceeds 380, so the
        // width becomes 348.
        int screenWidth = activity.findViewById(android.R.id.content).getWidth();
        if (screenWidth > 0) {
            if (cardWidth + sideMargin + sideMargin > screenWidth) {
                params.width = screenWidth - sideMargin - sideMargin;
            } else {
                params.width = cardWidth;
            }
        } else {
            params.width = cardWidth;
        }
        holder.cardLayout.setLayoutParams(params);

        //画像のロード
        LoadRequest request = new CutinImageLoader.LoadRequest();
        request.path = path;
        request.listener = new ThumbnailLoadCallback(holder, position);
        int width = params.width;
        // The thumbnail is requested at the card's final width and the fixed image height.
        request.size = new Size(width, imageHeight);
        Bitmap bitmap = CutinImageLoader.getCachedBitmap(request);
        if(bitmap != null) {
            //アクティビティー表示時にBitmapがキャッシュされている場合、即時表示。
            holder.imageView.setImageBitmap(bitmap);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.GONE);
        } else {
            // On a cache miss both views are reset, because a recycled holder may still show the
            // previous item's image.
            holder.imageView.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.VISIBLE);
        }
        try {
            // If formatting throws, the error is logged and the time view keeps whatever text it
            // had before.
            String timestamp = PlayerUtil.formatTime(item.time);
            holder.timeView.setText(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Holders are pooled by view type, so only holders of the top-row layout ever receive this
        // extra margin.
        if (getItemViewType(position) == 0) { // 先頭の場合
            int topInset = getColumnCount(); // 通知バーの高さ取得
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.cardView.getLayoutParams();
            lp.setMargins(lp.leftMargin, areaTopMargin + topInset, lp.rightMargin, lp.bottomMargin);
        }

        if (AppLog.verboseEnabled) AppLog.verbose("PictureRecyclerViewAdapter", "onBindViewHolder: time=%dms.", (int) (System.currentTimeMillis() - t1));
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater;
        int layoutId;
        // The view type from getItemViewType picks the layout: 0 gives the top row, 2 the bottom
        // row, and any other value the middle row.
        if (viewType == 0) {
            inflater = LayoutInflater.from(parent.getContext());
            layoutId = R.layout.picture_recyclerview_row_top;
        } else if (viewType == 2) {
            inflater = LayoutInflater.from(parent.getContext());
            layoutId = R.layout.picture_recyclerview_row_bottom;
        } else {
            inflater = LayoutInflater.from(parent.getContext());
            layoutId = R.layout.picture_recyclerview_row_middle;
        }

        View view = inflater.inflate(layoutId, parent, false);
        final PictureViewHolder holder = new PictureViewHolder(view);
        // One listener serves all four controls and dispatches by view id. It reads holder.getAdapterPosition() at
        // click time and ignores the click when that value is negative or no action listener is
        // set.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && actionListener != null) {
                    switch (view.getId()) {
                    case R.id.picture_recyclerview_row_image:
                        actionListener.onImage(view, position);
                        break;
                    case R.id.picture_recyclerview_row_delete:
                        actionListener.onDelete(view, position);
                        break;
                    case R.id.picture_recyclerview_row_share:
                        actionListener.onShare(view, position);
                        break;
                    case R.id.picture_recyclerview_row_contentcut:
                        actionListener.onContentCut(view, position);
                        break;
                    default:
                        break;
                    }
                }
            }
        };
        holder.imageView.setOnClickListener(listener);
        holder.deleteButton.setOnClickListener(listener);
        holder.shareButton.setOnClickListener(listener);
        holder.cutButton.setOnClickListener(listener);

        // hideView is applied to each new holder's delete button after its click has been wired.
        MovieButtonCompat.viewAdapterFor(parent.getContext()).hideView(holder.deleteButton);
        return holder;
    }

    @Override
    public void onViewRecycled(PictureViewHolder holder) {
        super.onViewRecycled(holder);
        // getAdapterPosition can be NO_POSITION (-1) here, for example after the item was removed,
        // and then nothing is recycled.
        int position = holder.getAdapterPosition();

        if(position < 0 || position >= items.size()) {
            return;
        }
        String path = items.get(position).path;
        if(CutinImageLoader.isCached(path)) {
            return;
        }
        BitmapDrawable drawable = (BitmapDrawable)holder.imageView.getDrawable();
        if(drawable != null) {
            drawable.getBitmap().recycle();
        }
    }

    /**
     * Deletes from the loader by its own index, then from items, so each later adapter position
     * moves down by one. Example: removing position 2 of 6 reports a removal at 2 and then a
     * change of 4 items from 1, so the neighbours rebind with the right type and margin.
     */
    public void deletePicture(Context context, int position) {
        if (position >= items.size()) {
            return;
        }

        pictureSource.deleteImage(context, items.get(position).index);
        items.remove(position);

        notifyItemRemoved(position);
        int start = Math.max(position - 1, 0);
        notifyItemRangeChanged(start, items.size() - start);
    }

    public interface PictureActionListener {
        void onImage(View view, int position);
        void onDelete(View view, int position);
        void onShare(View view, int position);
        void onContentCut(View view, int position);
    }

    /**
     * Null until setActionListener is called, and clicks are ignored while it is null.
     */
    private PictureActionListener actionListener = null;
    public void setActionListener(PictureActionListener actionListener) {
        this.actionListener = actionListener;
    }

    // アイテムの数を返します。
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 items, position 0 is Top, 4 is Bottom and 1 to 3 are Middle. With one
        // item, position 0 is Top, not Bottom.
        int viewType = 1; // Middle
        if (position == 0) {
            viewType = 0; // Top
        } else if (position == (items.size()- 1)) {
            viewType = 2; // Bottom
        }
        return viewType;
    }

    public int getPictureTime(int position) {
        if (position >= items.size()) {
            // -1 marks a position past the end of the list.
            return -1;
        }
        return items.get(position).time;
    }

    public String getPicturePath(int position) {
        if (position >= items.size()) {
            return null;
        }
        return items.get(position).path;
    }
}
