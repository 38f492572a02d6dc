/*
 * Binds model.AnimalImage entries to cards showing name, number and thumbnail. Each bind gives the
 * card's settings button a new SettingsPopupListener holding this adapter and the row's position,
 * which the popup actions use to reach the list and context. A tap on the whole card goes instead
 * to an OnSettingsClickListener, with the holder's current position.
 */
package gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apps.one.studio.draw.animals.R;

import java.util.List;

public class SavedAdapter extends RecyclerView.Adapter {
    /**
     * Package-visible so that SettingsPopupListener and SaveAndDeleteListener can read the context
     * and change the list.
     */
    Context context;
    List items;
    private OnSettingsClickListener settingsListener;

    public SavedAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    public void bindSaved(final SavedHolder holder, final int position) {
        model.AnimalImage item = (model.AnimalImage) items.get(position);
        holder.title.setText(item.getName());
        holder.subtitle.setText(item.getNumber());
        // The bitmap is set after the URI and replaces it, so the bitmap is what the view shows.
        holder.thumbnail.setImageURI(item.getImageUri());
        holder.thumbnail.setImageBitmap(item.getBitmap());

        // The position is fixed at bind time. The data-set refresh after a delete rebinds rows, so
        // later popups get current positions.
        holder.settingsButton.setOnClickListener(new SettingsPopupListener(this, position));
    }

    @Override
    public SavedHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_thumbnail_two, viewGroup, false);
        // The listener is captured when the holder is created, so setSettingsClickListener must
        // come before rows are built.
        return new SavedHolder(itemView, settingsListener);
    }

    public void setSettingsClickListener(OnSettingsClickListener listener) {
        this.settingsListener = listener;
    }

    public interface OnSettingsClickListener {
        void onSettingsClick(int position);
    }

    public class SavedHolder extends RecyclerView.ViewHolder {
        public ImageButton settingsButton;
        private ImageView thumbnail;
        private TextView title;
        private TextView subtitle;

        private SavedHolder(View view, final OnSettingsClickListener listener) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            title = (TextView) view.findViewById(R.id.card_view_image_title);
            subtitle = (TextView) view.findViewById(R.id.card_view_sub_title);
            settingsButton = view.findViewById(R.id.setting);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getBindingAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onSettingsClick(position);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SavedHolder holder = (SavedHolder) viewHolder;
        bindSaved(holder, i);

    }
}
