/*
 * Negative-button handler for the hidden-layer dialog that HiddenLayerTouchListener builds; a
 * click only cancels the dialog and changes nothing else.
 */
package apps.one.studio.draw.animals.activity;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
    final HiddenLayerTouchListener listener;

    CloseDialogListener(HiddenLayerTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
