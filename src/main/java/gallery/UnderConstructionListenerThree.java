/*
 * On click it shows a long "Under Construction" toast using the application context and closes the
 * popup window passed in at construction.
 */
package gallery;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

class UnderConstructionListenerThree implements View.OnClickListener {

    final PopupWindow window;
    final SettingsPopupListener parent;

    UnderConstructionListenerThree(SettingsPopupListener settingspopuplistener, PopupWindow popupwindow) {
        this.parent = settingspopuplistener;
        this.window = popupwindow;
    }

    public void onClick(View v1) {
        Toast.makeText(v1.getContext().getApplicationContext(), "Under Construction ", Toast.LENGTH_LONG).show();
        this.window.dismiss();
    }
}
