/*
 * Binds model.AnimalImage entries to grid cards showing name, number and an image that Glide loads
 * from the item's image URL. The nested RecyclerTouchListener turns touches on the RecyclerView
 * into item tap and long-press callbacks through a GestureDetector, without consuming them. For
 * that reason the adapter sets no click handlers on its rows.
 */
package gallery;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apps.one.studio.draw.animals.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter {
    private List items;
    private Context context;

    public ThumbnailAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    public void bindThumbnail(ThumbnailHolder holder, int i) {

        model.AnimalImage item = (model.AnimalImage) items.get(i);
        holder.title.setText(item.getName());
        holder.subtitle.setText(item.getNumber());
        // With no network the progress bar is hidden. The load still runs and can end in the disk
        // cache or the warning drawable.
        if (!network.NetworkState.getInstance(context).isAvailable()) {
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
        // Images are center-cropped, cached on disk in both source and transformed form, given
        // 30000 ms to load, and replaced by the warning drawable on failure.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions = (RequestOptions) requestOptions
                .centerCrop()
                .timeout(30000)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.warning);

        // The loaded image fades in rather than replacing the old one abruptly.
        com.bumptech.glide.Glide.with(context)
                .load(item.getImageUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(requestOptions)
                .into(holder.thumbnail);

    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_thumbnail, viewGroup, false);

        return new ThumbnailHolder(itemView);
    }

    public class ThumbnailHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        ProgressBar progressBar;
        private TextView subtitle;

        private ThumbnailHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            title = (TextView) view.findViewById(R.id.card_view_image_title);
            subtitle = (TextView) view.findViewById(R.id.card_view_sub_title);
            progressBar = view.findViewById(R.id.indeterminateBar);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ThumbnailHolder holder = (ThumbnailHolder) viewHolder;
        bindThumbnail(holder, i);

    }

    public interface ThumbnailClickListener {

        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ThumbnailAdapter.ThumbnailClickListener clickListener;

        /**
         * The detector reports onSingleTapUp as handled, so its onTouchEvent returns true on the
         * up event of a plain tap. Long presses are reported separately, from the detector's own
         * callback.
         */
        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ThumbnailAdapter.ThumbnailClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The row is found from the press point at the moment the long press fires.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // The order of the checks matters: the detector only sees events that land on a row
            // while a listener is set, so touches over empty grid space never count toward a tap.
            View child = rv.findChildViewUnder(e.getX(), e.getY());

            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClick(child, rv.getChildAdapterPosition(child));
            }

            // Returning false never takes over the gesture, so scrolling and the rows' own touch
            // handling keep working alongside the tap detection.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
