/*
 * Handles the popup's delete row: it removes the item the popup was opened for, then rewrites the
 * saved state of every remaining item. Each bitmap is written as "apps"+number in the Draw folder
 * through ImageSaver. Names, numbers and the new count go to the "myfirst" preferences before the
 * popup closes.
 */
package gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;

import app.draw.ImageSaver;

class SaveAndDeleteListener implements View.OnClickListener {

    final PopupWindow window;
    final SettingsPopupListener parent;

    SaveAndDeleteListener(SettingsPopupListener settingspopuplistener, PopupWindow popupwindow) {
        this.parent = settingspopuplistener;
        this.window = popupwindow;
    }

    public void onClick(View v) {
        // When the captured position no longer fits the list, the removal is skipped but the
        // rewrite still runs.
        if (parent.adapter.items.size() > parent.position && parent.position >= 0) {

            parent.adapter.items.remove(parent.position);
            parent.adapter.notifyDataSetChanged();
        }


        SharedPreferences prefs = parent.adapter.context.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        for (int i = 0; i < parent.adapter.items.size(); i++) {
            model.AnimalImage item = (model.AnimalImage) parent.adapter.items.get(i);
            String name = item.getName();
            String number = item.getNumber();
            Bitmap bitmap = item.getBitmap();

            ImageSaver imageSaver = new ImageSaver(parent.adapter.context);

            String fileName = "apps" + number;
            imageSaver.setFileName(fileName).setFolderName("Draw").save(bitmap);

            // Keys are reindexed from 0. After deleting index 1 of three items, the former index 2
            // is stored under namee1, and sizee becomes 2.
            edit.putString("namee" + i, name);
            edit.putString("numberr" + i, number);


        }
        edit.putInt("sizee", parent.adapter.items.size());

        edit.apply();

        this.window.dismiss();
    }

}
