/*
 * Guards a hidden layer in DrawActivity. On the first touch of each gesture it shows a dialog that
 * offers to unhide the layer at layerIndex (UnhideLayerListener) or to close
 * (CloseDialogListener). Both button handlers read the activity and the index back through this
 * listener.
 */
package apps.one.studio.draw.animals.activity;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import apps.one.studio.draw.animals.R;

class HiddenLayerTouchListener implements View.OnTouchListener {
    final DrawActivity activity;
    final int layerIndex;

    HiddenLayerTouchListener(DrawActivity activity, int layerIndex) {
        this.activity = activity;
        this.layerIndex = layerIndex;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialog);
            builder.setMessage("Current Layer is Hidden")
                    .setCancelable(true)
                    .setPositiveButton("UNHIDE LAYER", new UnhideLayerListener(this))
                    .setNegativeButton("CLOSE", new CloseDialogListener(this));
            AlertDialog alert = builder.create();
            // The window is made non-focusable while it is shown, so the dialog does not take
            // focus and bring back the system bars hidden by systemUiFlags. The flag is cleared
            // after show so the buttons can accept input.
            alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alert.getWindow().getDecorView().setSystemUiVisibility(DrawActivity.systemUiFlags);
            if (!activity.isFinishing() && !alert.isShowing()) {
                alert.show();
            }
            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // Every event is consumed, so touches never reach the view beneath while this listener is
        // set.
        return true;
    }
}
