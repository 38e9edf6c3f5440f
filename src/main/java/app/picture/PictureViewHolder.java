/*
 * Holds the views of one picture card row, looked up once by id from whichever row layout was
 * inflated, so the adapter can bind without searching again. The constructor also adjusts two
 * controls. On a device whose Build.BOARD equals "Nee", the cut button is made invisible. The
 * share button's icon is set through the MovieButtonCompat view adapter.
 */
package app.picture;

import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.welrirel.android.shmediaplayer.R;
import movie.button.MovieButtonCompat;

public class PictureViewHolder extends RecyclerView.ViewHolder {
    public FrameLayout cardLayout;
    public ImageView imageView;
    public TextView timeView;
    public ImageView deleteButton;
    public ImageView shareButton;
    public ImageView cutButton;
    public FrameLayout loadingView;
    public CardView cardView;

    public PictureViewHolder(View rootView) {
        super(rootView);

        // Every row layout must define each of these ids, since the constructor and the adapter
        // use the fields without null checks.
        cardLayout = rootView.findViewById(R.id.card_layout);
        imageView = rootView.findViewById(R.id.picture_recyclerview_row_image);
        timeView = rootView.findViewById(R.id.picture_recyclerview_row_time);
        deleteButton = rootView.findViewById(R.id.picture_recyclerview_row_delete);
        shareButton = rootView.findViewById(R.id.picture_recyclerview_row_share);
        cutButton = rootView.findViewById(R.id.picture_recyclerview_row_contentcut);
        loadingView = rootView.findViewById(R.id.picture_recyclerview_loading_img);
        cardView = rootView.findViewById(R.id.card_view);

        // INVISIBLE rather than GONE keeps the button's space in the row layout.
        if(Build.BOARD.equals("Nee")){
            //ボード名がNeeの場合、コンテンツカットのアイコンを表示しません。
            cutButton.setVisibility(View.INVISIBLE);
        }
        MovieButtonCompat.viewAdapterFor(rootView.getContext()).setShareIcon(shareButton);
    }
}
