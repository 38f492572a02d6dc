/*
 * Binds a list of model.LayerItem entries to rows showing the layer number, its bitmap and a hide
 * toggle, and highlights one selected row. Tapping a row moves selectedPosition and redraws every
 * row, so the old and new rows both update. Taps on the hide button or on the layer image go
 * instead to an OnLayerClickListener, with the holder's current adapter position.
 */
package gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import apps.one.studio.draw.animals.R;

import java.util.List;

public class LayerAdapter extends RecyclerView.Adapter {
    /**
     * Index of the highlighted row. It starts at 0, so the first row is highlighted before any
     * tap.
     */
    public int selectedPosition;
    boolean hasSelection = false;
    private List items;
    private Context context;
    private OnLayerClickListener layerListener;
    private int selectedIndex = -1;

    static {
        // Lets vector drawables be loaded from resources through AppCompat. This is set once when
        // the class loads and again on each bind.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public LayerAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        selectedPosition = 0;
    }

    /**
     * Does nothing when position is outside the list, leaving the holder with whatever it showed
     * before.
     */
    public void bindLayer(LayerHolder holder, final int position) {
        if (items.size() > position && position >= 0) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

            // The row's view carries its item as tag, so code holding only the view can reach the
            // item.
            holder.itemView.setTag(items.get(position));
            model.LayerItem item = (model.LayerItem) items.get(position);
            holder.layerNumber.setText(String.valueOf(item.getNumber()));
            holder.layerImage.setImageBitmap(item.getBitmap());
            // Both the selected state and the icon follow isHidden: hidden layers show hide_di,
            // visible ones show hide_ac.
            holder.hideButton.setSelected(item.isHidden());

            if ((item.isHidden())) {
                holder.hideButton.setImageResource(R.drawable.hide_di);
            } else holder.hideButton.setImageResource(R.drawable.hide_ac);


            // Only the row at selectedPosition gets the selector background. The others are
            // cleared because holders are reused for other rows.
            if (selectedPosition == position) {
                Drawable d = ResourcesCompat.getDrawable(context.getResources(), R.drawable.selector, null);
                holder.layerImage.setBackground(d);
            } else
                holder.layerImage.setBackground(null);

            // The layer image and hide button have their own click handlers and take the taps that
            // land on them. So this row handler moves the selection only for taps elsewhere in the
            // row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int previous = selectedPosition;
                    selectedPosition = position;
                    // A full refresh rebinds every row so the old highlight is cleared. A tap on
                    // row 2 after row 0 redraws both rows.
                    notifyDataSetChanged();
                }
            });


        }
    }

    @Override
    public LayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layers_layout, parent, false);

        // The listener is captured when the holder is created, so setLayerClickListener must run
        // before rows are built. Holders built earlier keep the listener they were given.
        return new LayerHolder(itemView, layerListener);
    }

    public void setLayerClickListener(OnLayerClickListener listener) {
        this.layerListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        LayerHolder holder = (LayerHolder) viewHolder;

        bindLayer(holder, i);


    }

    public interface OnLayerClickListener {
        void onHideClick(View view, int position);

        void onLayerClick(View view, int position, ImageView im);
    }

    public static class LayerHolder extends RecyclerView.ViewHolder {
        boolean checked = false;
        public ImageButton hideButton;
        public ImageView layerImage;
        public TextView layerNumber;
        private CardView cardView;

        /**
         * Both click handlers ask for the binding adapter position at tap time rather than bind
         * time. They skip NO_POSITION, which a holder reports while it is not bound to an item.
         */
        private LayerHolder(View view, final OnLayerClickListener listener) {
            super(view);
            layerImage = (ImageView) view.findViewById(R.id.layer_image);
            cardView = (CardView) view.findViewById(R.id.cardview);
            layerNumber = (TextView) view.findViewById(R.id.layer_number);
            hideButton = (ImageButton) view.findViewById(R.id.hide);

            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getBindingAdapterPosition();

                        if (position != RecyclerView.NO_POSITION) {
                            listener.onHideClick(v, position);

                        }
                    }
                }
            });


            layerImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getBindingAdapterPosition();

                        if (position != RecyclerView.NO_POSITION) {
                            // The image view itself is passed along so the receiver can act on the
                            // tapped view directly.
                            listener.onLayerClick(v, position, layerImage);

                        }
                    }
                }
            });
        }
    }
}
