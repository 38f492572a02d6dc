/*
 * Negative-button handler for the hidden-layer dialog that SlideshowHiddenLayerTouchListener
 * builds; a click only cancels the dialog and leaves the layers untouched.
 */
package apps.one.studio.draw.animals.activity;

import android.content.DialogInterface;

class SlideshowCloseDialogListener implements DialogInterface.OnClickListener
{
    final SlideshowHiddenLayerTouchListener listener;

    SlideshowCloseDialogListener(SlideshowHiddenLayerTouchListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int id)
    {
        dialogInterface.cancel();
    }
}
