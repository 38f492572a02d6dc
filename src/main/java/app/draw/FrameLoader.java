/*
 * Reads a project's frame list from a bundled JSON asset, builds one layer per frame plus one
 * extra, and starts a Glide load for every frame. startLoading parses on the calling thread, shows
 * the progress view, then posts buildLayers to the main Looper; buildLayers in turn posts
 * onLayersReady, so loadImages runs only after the layer list holds an item for every frame index.
 * Each frame gets its own FrameImageTarget sharing frameList, layers and controller, and those
 * targets finish the job by setting layer thumbnails and hiding the progress view.
 */
package app.draw;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.raed.drawingview.DrawingView;

import gallery.LayerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import model.AnimalImage;
import model.LayerItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameLoader {
    private final WeakReference contextRef;
    private final WeakReference progressRef;
    private WeakReference viewRef;
    private ArrayList frameList;
    /**
     * Static, so each new FrameLoader replaces the list that every instance sees through
     * FrameLoader.layers.
     */
    public static ArrayList layers;
    private LayerAdapter controller;
    Activity activity;
    int projectId;
    boolean loaded = false;
    int currentIndex = 0;
    private ArrayList loadedLayers;
    int position = 0;
    final Set<FrameImageTarget> pendingTargets = new HashSet<>();

    public FrameLoader(Context context, DrawingView drawingView, ArrayList layers, LayerAdapter controller, int projectId, View progressView) {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(drawingView);
        this.progressRef = new WeakReference<>(progressView);
        this.layers = layers;
        this.controller = controller;
        this.projectId = projectId;
        this.frameList = new ArrayList<>();
        this.loadedLayers = new ArrayList<>();
    }

    private void onLayersReady() {
        loadImages();
    }
    private void buildLayers(Handler handler) {
        DrawingView drawingView = (DrawingView) viewRef.get();
        drawingView.I();
        layers.clear(); // Clear any existing layers
        int counter = 0;
        // Runs frameList.size()+1 times; the extra iteration adds the top layer. With 5 frames,
        // layers gets ids 1..6, all shown, as g0 below inserts them.
        for (int i = 0; i < frameList.size()+1; i++) {
            counter++;
            LayerItem item = new LayerItem();
            item.setId(counter);
            item.setBitmap(null);
            item.setHidden(false);
            drawingView.g0(i, 0, false);
            // Always true here, since layers starts empty and grows by one each pass, so each item
            // lands at index i.
            if (layers.size() >= i)
                layers.add(i, item);
            else
                layers.add(item);
            // Overwritten each pass, so it ends on the last, top layer: with 5 frames,
            // selectedPosition ends at 5.
            controller.selectedPosition = i;
        }
        // Posted rather than called, so image loading starts on a later main-loop turn, after this
        // build has returned.
        handler.post(this::onLayersReady);
    }
    private void parseFrameList() {
        try {
            String json = readAssetJson();

            // A missing or unreadable asset gives null, which leaves frameList as it was.
            if (json != null) {
                JSONObject obj = new JSONObject(json);

                JSONArray allArray = obj.getJSONArray("all");
                frameList.clear(); // avoid duplicates if called again

                for (int i = 0; i < allArray.length(); i++) {
                    JSONObject item = allArray.getJSONObject(i);

                    AnimalImage animal = new AnimalImage();


                    // Parse URL object
                    JSONObject urlObj = item.getJSONObject("url");
                    // A missing "url", "large", "timestamp" or "name" key throws JSONException,
                    // caught below, leaving frameList with only the entries parsed before it.
                    animal.setLargeUrl(urlObj.getString("large"));

                    animal.setTimestamp(item.getString("timestamp"));
                    animal.setName(item.getString("name"));

                    frameList.add(animal);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void showProgress() {
        View placeholder = (View) progressRef.get();
        if (placeholder != null) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.bringToFront();
        }
    }
    public void startLoading() {
        // Must be set before parseFrameList, because readAssetJson opens the asset through
        // activity.
        activity = (Activity) contextRef.get(); // cast it
        parseFrameList(); // parse first

        showProgress(); // Show loading placeholder
        Handler handler = new Handler(Looper.getMainLooper());

        // The layer list and the drawing view belong to the main thread.
        handler.post(() -> buildLayers(handler));
    }

    public String readAssetJson() {
        String json = null;
        try {
            // The asset name is built from projectId, so projectId 3 opens projet_animal_3.json.
            InputStream is = activity.getAssets().open("projet_animal_"+projectId+".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
    protected void loadImages() {
        DrawingView drawingView = (DrawingView) viewRef.get();

        // Uses the currentIndex field as the loop counter, so after the loop it equals
        // frameList.size().
        for (currentIndex = 0; currentIndex < frameList.size(); currentIndex++) {
            if (frameList.size() > currentIndex) {
                Log.e("Glide", "onPostExecute : " + currentIndex);

                FrameImageTarget target = new FrameImageTarget(
                        (Context) contextRef.get(), currentIndex, drawingView, frameList, layers, controller, progressRef
                );
                pendingTargets.add(target); // Keep it strongly referenced

                AnimalImage image = (AnimalImage) frameList.get(currentIndex);
                // Targets are created and kept even when the Activity is finishing; only the Glide
                // request is skipped.
                if (contextRef.get() != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    Glide.with(activity)
                            .asBitmap()
                            .load(image.getUrl())
                            .dontAnimate()
                            .into(target);
                }
            }
        }
    }
}
