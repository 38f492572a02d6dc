/*
 * Dismisses the popup it was built with on any touch that reaches the view it is set on, and
 * returns true so that touch goes no further.
 */
package gallery;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

class DismissTouchListener implements View.OnTouchListener {

    final PopupWindow window;
    final SettingsPopupListener parent;

    DismissTouchListener(SettingsPopupListener settingspopuplistener, PopupWindow popupwindow) {
        this.parent = settingspopuplistener;
        this.window = popupwindow;
    }

    public boolean onTouch(View v1, MotionEvent m) {
        this.window.dismiss();
        return true;
    }
}
