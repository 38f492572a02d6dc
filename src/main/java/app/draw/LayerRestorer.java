/*
 * Restores a saved project's layers into the DrawingView and the shared layer list. startRestore
 * shows the progress view and posts restoreLayers to the main Looper; restoreLayers reads the
 * layer count and selected layer, rebuilds each layer while enough heap remains, then posts
 * finishRestore, which runs updateViews. updateViews selects the saved layer and, when
 * drawingView.Z is false for it, installs a touch listener that answers touches with an unhide
 * dialog. The keys and files read here are the ones ProjectSaver writes, with projectId in the
 * role of that class's savedCount.
 */
package app.draw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import apps.one.studio.draw.animals.R;

import model.LayerItem;

import com.raed.drawingview.DrawingView;

import gallery.LayerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Restores a saved project from SharedPreferences and per-layer image files, building layers and
 * updating views on the main thread.
 */
public class LayerRestorer {
    private final WeakReference contextRef;
    private WeakReference viewRef;
    private final WeakReference layoutRef;
    private final WeakReference recyclerRef;
    private final WeakReference progressRef;
    int projectId;
    /**
     * Static, so the list set by the latest LayerRestorer constructor is the one every instance
     * reads and clears.
     */
    public static ArrayList layers;
    private LayerAdapter controller;
    //declare variables
    SharedPreferences prefs;
    /**
     * Also the default when no frames_size key exists, so on a fresh instance a missing key gives
     * 0 layers and the loop does nothing.
     */
    int frameCount;
    int layerNumber;
    int selectedLayer;
    boolean memoryLow = false;
    Boolean layerVisible = false;
    Bitmap bitmap = null;
    static int hideFlags =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

    public LayerRestorer(Context context, DrawingView drawingView, RelativeLayout relativeLayout, ArrayList layers, LayerAdapter controller, int projectId, RecyclerView layerRecycler, View progressView) {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(drawingView);
        this.layoutRef = new WeakReference<>(relativeLayout);
        this.recyclerRef = new WeakReference<>(layerRecycler);
        this.progressRef = new WeakReference<>(progressView);
        this.projectId = projectId;
        this.layers = layers;
        this.controller = controller;
    }
    private void finishRestore() {
        updateViews();
    }
    private void restoreLayers(Handler handler) {
        DrawingView drawingView = (DrawingView) viewRef.get();
        //prepare prefs and frameCount
        prefs = ((Context) contextRef.get()).getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        // Key is "frames_size" plus projectId, so project 7 reads frames_size7.
        frameCount = prefs.getInt("frames_size" + projectId, frameCount);
        selectedLayer = prefs.getInt("selected_layer" + projectId, selectedLayer);
        if (drawingView != null) {
            drawingView.I();
            layers.clear(); // Clear any existing layers


            for (int i = 0; i < frameCount; i++) {
                // Rough free-heap estimate in bytes: with maxMemory 256,000,000, totalMemory
                // 240,000,000 and freeMemory 5,000,000 the sum is 21,000,000, above the 20,000,000
                // threshold, so the layer is restored; below it the layer is skipped, memoryLow is
                // set, and later layers are still tried.
                if ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) + Runtime.getRuntime().freeMemory() > 20000000) {
                    // alpha value of the layer at this position; saves from before the "_" keys
                    // are read by their old keys
                    int alphaValue = prefs.getInt("layers_alpha" + i + "_" + projectId, prefs.getInt("layers_alpha" + i + projectId, 255));
                    //prepare layer number and state
                    layerNumber = prefs.getInt("layers_number" + i + "_" + projectId, prefs.getInt("layers_number" + i + projectId, layerNumber));
                    // Falls back to the previous pass's value when neither key exists, so a layer
                    // with no saved state copies the one before it, and the first such layer
                    // starts hidden because layerVisible begins false.
                    layerVisible = prefs.getBoolean("layers_state" + i + "_" + projectId, prefs.getBoolean("layers_state" + i + projectId, layerVisible));
                    //prepare bitmap and set it as background
                    ImageSaver imageSaver = new ImageSaver((Context) contextRef.get())
                            .setFileName("myImage" + i)
                            .setFolderName("Draw3D" + projectId);
                    // This local shadows the bitmap field; a null load, as when no saved file
                    // exists, is passed on to the drawing view as null.
                    Bitmap bitmap = imageSaver.load();
                    if (bitmap != null) {
                        // copy with true gives a mutable ARGB_8888 bitmap however the file was
                        // decoded.
                        Bitmap myMutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        bitmap = myMutableBitmap;
                    }

                    LayerItem item = new LayerItem();
                    item.setId(i);
                    item.setHidden(!layerVisible);
                    drawingView.g0(i, 0, !layerVisible);
                    drawingView.setBackgroundFromDrawable(bitmap);
                    drawingView.e0(i, alphaValue);
                    item.setBitmap(drawingView.Q(i));
                    // Puts the item at i while no layer has been skipped; after a low-memory skip
                    // the list is shorter than i, so items are appended: if layer 2 is skipped,
                    // layer 3 lands at position 2.
                    if (layers.size() >= i)
                        layers.add(i, item);
                    else
                        layers.add(item);
                    controller.selectedPosition = i;
                } else {
                    memoryLow = true;
                }
            }
        }
        handler.post(this::finishRestore);
    }
    private void unhideLayer(int currentFrame, DrawingView drawingView, RelativeLayout relativeLayout, DialogInterface dialog, int id) {
        //change layer state and completely unhide it
        if (layers.size() > currentFrame) {
            LayerItem item = (LayerItem) layers.get(currentFrame);
            // Flips the item's flag rather than setting it; the bounds check skips this when that
            // layer was not restored, while G0, listener removal and the row refresh still run.
            item.setHidden(!item.isHidden());
        }
        drawingView.G0(currentFrame);
        // Removing the listener stops later touches from reopening this dialog.
        relativeLayout.setOnTouchListener(null);
        controller.notifyItemChanged(currentFrame);
        dialog.cancel();
    }
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }
    private boolean onLayerTouch(int currentFrame, DrawingView drawingView, RelativeLayout relativeLayout, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder((Context) contextRef.get(), R.style.CustomAlertDialog);
            builder.setMessage("Current Layer is Hidden")
                    .setCancelable(true)
                    .setPositiveButton("UNHIDE LAYER", (dialog, id) -> unhideLayer(currentFrame, drawingView, relativeLayout, dialog, id))
                    .setNegativeButton("CLOSE", LayerRestorer::dismissDialog);
            // The window is made non-focusable before show() so the immersive flags take hold
            // before the dialog can take focus; clearing the flag afterwards gives the dialog
            // normal focus again.
            AlertDialog alert = builder.create();
            //Making the dialog window not focusable while it is shown
            alert.getWindow().
                    setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            //Applying the immersive system UI flags
            alert.getWindow().getDecorView().setSystemUiVisibility(LayerRestorer.hideFlags);
            //Showing the alert
            alert.show();
            //Removing the flag from the dialog window
            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // Consumes every event, including moves and ups, so no touch passes through the layout
        // while the listener is set.
        return true;
    }
    private void updateViews() {
        DrawingView drawingView = (DrawingView) viewRef.get();
        RelativeLayout relativeLayout = (RelativeLayout) layoutRef.get();
        RecyclerView recyclerView = (RecyclerView) recyclerRef.get();
        if (drawingView != null) {
            //draw at current frame
            drawingView.setCurrentFrame(selectedLayer);
            controller.selectedPosition = selectedLayer;
            if (!drawingView.Z(controller.selectedPosition)) {
                //intercept touches while the current layer is hidden
                relativeLayout.bringToFront();
                // Copied to a local so the listener keeps this layer even if selectedPosition
                // changes later.
                int currentFrame = controller.selectedPosition;
                relativeLayout.setOnTouchListener((View v, MotionEvent event) -> onLayerTouch(currentFrame, drawingView, relativeLayout, v, event));
            }
            if (memoryLow)
                //memory is low alert
                Toast.makeText((Context) contextRef.get(), "Not enough memory available to Load all Frames!", Toast.LENGTH_LONG).show();
            drawingView.c0();
            recyclerView.scrollToPosition(controller.selectedPosition);
            controller.notifyDataSetChanged();
        }
        View placeholder = (View) progressRef.get();
        // Hidden whether or not the drawing view survived.
        if (placeholder != null)
            placeholder.setVisibility(View.GONE);
    }
    private void showLoading() {
        View placeholder = (View) progressRef.get();
        if (placeholder != null) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.bringToFront();
        }
    }
    public void startRestore() {
        showLoading();
        Handler handler = new Handler(Looper.getMainLooper());
        // The layer list and the drawing view belong to the main thread.
        handler.post(() -> restoreLayers(handler));
    }
}
