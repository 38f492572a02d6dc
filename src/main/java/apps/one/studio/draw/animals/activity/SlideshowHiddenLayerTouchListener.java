/*
 * Guards a hidden layer in SlideshowDialogFragment. When a touch starts, it shows a dialog that
 * offers to unhide the layer at layerIndex through SlideshowUnhideLayerListener or to close
 * through SlideshowCloseDialogListener. Both handlers reach the fragment and the index through
 * this listener's fields.
 */
package apps.one.studio.draw.animals.activity;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import apps.one.studio.draw.animals.R;

class SlideshowHiddenLayerTouchListener implements View.OnTouchListener
{
    final SlideshowDialogFragment fragment;
    final int layerIndex;

    SlideshowHiddenLayerTouchListener(SlideshowDialogFragment activity, int index)
    {
        this.fragment = activity;
        this.layerIndex = index;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Only on ACTION_DOWN, so one dialog per gesture rather than per move event.
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment, R.style.CustomAlertDialog);
            builder.setMessage("Current Layer is Hidden").setCancelable(true).setPositiveButton("UNHIDE LAYER", new SlideshowUnhideLayerListener(this)).setNegativeButton("CLOSE", new SlideshowCloseDialogListener(this));
            AlertDialog dialog = builder.create();
            // The window is non-focusable while it is shown, so showing the dialog does not take
            // focus and bring back the system bars hidden by systemUiFlags. The flag is cleared
            // after show so the buttons can take input.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().getDecorView().setSystemUiVisibility(SlideshowDialogFragment.systemUiFlags);
            // No dialog is shown once the host is finishing.
            if(!fragment.isFinishing() && !dialog.isShowing())
            {
                dialog.show();
            }
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // Every event is consumed, including moves and ups, so no touch passes through to the
        // views beneath while this listener is installed.
        return true;
    }
}
