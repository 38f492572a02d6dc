/*
 * Opens a small popup below the tapped settings button of a saved card, keeping that card's
 * adapter and position. Each of its four rows gets a handler built with this listener and the
 * popup. The first three rows are disabled and greyed out with Light_gray; the fourth deletes the
 * item and saves the rest. Touches on the popup's root view dismiss it.
 */
package gallery;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import apps.one.studio.draw.animals.R;

class SettingsPopupListener implements View.OnClickListener {

    /**
     * Row index captured at bind time; the delete handler reads it through this field.
     */
    final int position;
    final SavedAdapter adapter;

    SettingsPopupListener(SavedAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void onClick(View view) {
        View popupView = ((LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_saved, null);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);


        // setElevation exists only from Lollipop, so older devices show the popup without the
        // raised shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20.0f);
        }

        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(view);


        LinearLayout line1 = popupView.findViewById(R.id.line1);
        // Each row handler receives this listener and the popup so that it can close the popup
        // after acting.
        line1.setOnClickListener(new UnderConstructionListenerOne(this, popupWindow));


        LinearLayout line2 = popupView.findViewById(R.id.line2);
        line2.setOnClickListener(new UnderConstructionListenerTwo(this, popupWindow));


        LinearLayout line3 = popupView.findViewById(R.id.line3);
        line3.setOnClickListener(new UnderConstructionListenerThree(this, popupWindow));


        LinearLayout line4 = popupView.findViewById(R.id.line4);
        // This is the only row left enabled, and its handler changes the data.
        line4.setOnClickListener(new SaveAndDeleteListener(this, popupWindow));

        ImageView img1 = popupView.findViewById(R.id.imageView1);
        TextView txt1 = popupView.findViewById(R.id.textView1);

        ImageView img3 = popupView.findViewById(R.id.imageView3);
        TextView txt3 = popupView.findViewById(R.id.textView3);

        ImageView img2 = popupView.findViewById(R.id.imageView2);
        TextView txt2 = popupView.findViewById(R.id.textView2);


        // The first three rows are disabled, and both the icon and the label of each are tinted
        // Light_gray to mark them unavailable.
        line1.setEnabled(false);
        line2.setEnabled(false);
        line3.setEnabled(false);

        ImageViewCompat.setImageTintList(img1,
                ColorStateList.valueOf(ContextCompat.getColor(adapter.context, R.color.Light_gray)));

        txt1.setTextColor(ContextCompat.getColor(adapter.context, R.color.Light_gray));

        ImageViewCompat.setImageTintList(img2,
                ColorStateList.valueOf(ContextCompat.getColor(adapter.context, R.color.Light_gray)));

        txt2.setTextColor(ContextCompat.getColor(adapter.context, R.color.Light_gray));

        ImageViewCompat.setImageTintList(img3,
                ColorStateList.valueOf(ContextCompat.getColor(adapter.context, R.color.Light_gray)));

        txt3.setTextColor(ContextCompat.getColor(adapter.context, R.color.Light_gray));


        // dismiss the popup window when touched
        popupView.setOnTouchListener(new DismissTouchListener(this, popupWindow));
    }


}
