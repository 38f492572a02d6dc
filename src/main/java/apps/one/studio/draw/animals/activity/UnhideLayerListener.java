/*
 * Positive-button handler of DrawActivity's hidden-layer dialog. It flips the hidden flag of the
 * layer at the stored index, removes the touch listener from drawLayer, calls G0 when drawingView
 * exists, refreshes the adapter row, and closes the dialog.
 */
package apps.one.studio.draw.animals.activity;

import android.content.DialogInterface;

import model.LayerItem;

class UnhideLayerListener implements DialogInterface.OnClickListener {
    final HiddenLayerTouchListener listener;

    UnhideLayerListener(HiddenLayerTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The bounds check guards only the toggle; for example, an index of 5 with 5 layers skips
        // the toggle, yet the later steps still run.
        if (DrawActivity.layerList.size() > listener.layerIndex && listener.layerIndex >= 0) {
            LayerItem layerItem = (LayerItem) DrawActivity.layerList.get(listener.layerIndex);
            layerItem.setHidden(!layerItem.isHidden());
        }
        listener.activity.drawLayer.setOnTouchListener(null);
        if (listener.activity.drawingView != null) {
            listener.activity.drawingView.G0(listener.layerIndex);
        }
        listener.activity.layerAdapter.notifyItemChanged(listener.layerIndex);
        dialogInterface.cancel();
    }
}
