/*
 * Positive-button handler of the slideshow hidden-layer dialog. It flips the hidden flag of the
 * layer at the stored index, removes the touch listener from touchOverlay, calls G0 on
 * drawingView, refreshes the layer list row, and closes the dialog.
 */
package apps.one.studio.draw.animals.activity;

import android.content.DialogInterface;

import model.LayerItem;

class SlideshowUnhideLayerListener implements DialogInterface.OnClickListener
{
    final SlideshowHiddenLayerTouchListener listener;

    SlideshowUnhideLayerListener(SlideshowHiddenLayerTouchListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id)
    {
        // Only the toggle is bounds-checked; for example, with 3 layers, indices 0 to 2 are
        // toggled. The steps below run for any index.
        if(SlideshowDialogFragment.layers.size() > listener.layerIndex && listener.layerIndex >= 0)
        {
            LayerItem layerItem = (LayerItem) SlideshowDialogFragment.layers.get(listener.layerIndex);
            layerItem.setHidden(!layerItem.isHidden());
        }
        listener.fragment.touchOverlay.setOnTouchListener(null);
        if(listener.fragment.drawingView != null){
            listener.fragment.drawingView.G0(listener.layerIndex);
        }
        listener.fragment.layerAdapter.notifyItemChanged(listener.layerIndex);
        dialogInterface.cancel();
    }
}
