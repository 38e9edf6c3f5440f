/*
 * Pages through full-size pictures given as file paths, inflating one view per page and getting
 * bitmaps through CutinImageLoader. instantiateItem shows a cached bitmap at once; otherwise it
 * hides the image and leaves the loading indicator showing. It attaches a PageLoadCallback to the
 * request handed to getCachedBitmap, so the page can be filled later. A page counts as visible
 * when it lies within the hosting activity's current item plus or minus the offscreen limit.
 * Bitmaps the cache does not hold are recycled when their page is destroyed or when a late load
 * arrives for a page out of range.
 */
package app.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.cutin.graphics.CutinImageLoader;
import app.cutin.graphics.CutinImageLoader.LoadRequest;
import app.cutin.graphics.CutinImageLoader.LoadRequestListener;
import jp.co.welrirel.android.shmediaplayer.DugaPictureDetailActivity;
import jp.co.welrirel.android.shmediaplayer.R;

public class PictureDetailPagerAdapter extends PagerAdapter {

    /**
     * Starts empty so that a null paths argument gives an adapter with no pages.
     */
    private String[] paths = new String[0];
    DugaPictureDetailActivity activity;

    public PictureDetailPagerAdapter(Context context, String[] paths) {
        super();
        // The context must be a DugaPictureDetailActivity, or the cast throws ClassCastException.
        this.activity = (DugaPictureDetailActivity)context;
        if(paths != null) {
            this.paths = paths;
        }
    }

    /**
     * Example: with current item 4 and an offscreen limit of 1, positions 3 to 5 are visible.
     */
    private boolean isPageVisible(int position) {
        final int active = activity.getViewPager().getCurrentItem();
        final int range = activity.getViewPager().getOffscreenPageLimit();
        int begin = active - range;
        int end = active + range;
        return begin <= position && position <= end;
    }

    private class PageLoadCallback implements LoadRequestListener {
        private View view;
        private int position;
        public PageLoadCallback(View view, int position) {
            this.view = view;
            this.position = position;
        }

        @Override
        public boolean shouldLoad(LoadRequest request) {
            // Answers the loader with the same window test, so pages that have scrolled out of
            // range are skipped.
            return isPageVisible(position);
        }

        @Override
        public void onLoaded(LoadRequest request) {
            if(request.bitmap == null) {
                return;
            }

            // A result for a page now out of range is not shown. Its bitmap is recycled unless the
            // cache still holds it for later hits.
            if(isPageVisible(position)) {
                ImageView imageView = view.findViewById(R.id.pictureDetailImage);
                imageView.setImageBitmap(request.bitmap);
                imageView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.detail_loading_img).setVisibility(View.GONE);
            } else if(!CutinImageLoader.isCached(paths[position])) {
                request.bitmap.recycle();
            }
        }
    }

    @Override
    public int getCount() {
        return paths.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object;
        ImageView imageView = (ImageView) view.findViewById(R.id.pictureDetailImage);
        // Only bitmaps the cache does not hold are recycled. The cast assumes the image holds a
        // BitmapDrawable or nothing.
        if(!CutinImageLoader.isCached(paths[position])) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                drawable.getBitmap().recycle();
            }
        }
        imageView.setImageBitmap(null);
        container.removeView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.duga_picture_detail_view, container, false);

        // A position past the end still gets an inflated page, but no image request.
        if(position < paths.length) {
            ImageView imageView = view.findViewById(R.id.pictureDetailImage);
            LoadRequest request = new CutinImageLoader.LoadRequest();
            request.path = paths[position];
            request.listener = new PageLoadCallback(view, position);
            Bitmap bitmap = CutinImageLoader.getCachedBitmap(request);
            if (bitmap != null) {
                //アクティビティー表示時にBitmapがキャッシュされている場合、即時表示。
                imageView.setImageBitmap(bitmap);
                view.findViewById(R.id.detail_loading_img).setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        container.addView(view);
        return view;
    }
}
