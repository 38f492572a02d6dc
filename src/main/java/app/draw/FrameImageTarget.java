/*
 * Loads one frame image with Glide and hands the result to the shared DrawingView and layer list.
 * onResourceReady passes the bitmap to setFrameBitmap, which calls the drawing view at once and
 * then, through a worker thread, posts applyBitmap back to the caller's looper to put a 64x96
 * thumbnail on the matching LayerItem. onLoadFailed schedules up to three delayed reloads through
 * retryLoad before giving up. The success path and the final-failure path both hide the progress
 * placeholder once frames.size() equals drawingView.h0(), so whichever frame meets that test
 * finishes the load.
 */
package app.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import apps.one.studio.draw.animals.activity.SlideshowDialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.raed.drawingview.DrawingView;

import gallery.LayerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import model.AnimalImage;
import model.LayerItem;

/**
 * Glide target for one frame image; index is the position of that frame in frames and of its layer
 * in layers, so both lists must keep the same order while loads are pending.
 */
class FrameImageTarget extends CustomTarget{
    /**
     * Weak, so a pending load or retry does not keep the Activity alive; each use checks for null
     * and for a finishing or destroyed Activity.
     */
    private final WeakReference contextRef;
    private final WeakReference placeholderRef;
    private final int index;
    DrawingView drawingView;
    ArrayList frames;
    ArrayList layers;
    LayerAdapter controller;

    public FrameImageTarget(Context context, int index, DrawingView drawingView, ArrayList frames, ArrayList layers, LayerAdapter c,WeakReference progressRef) {
        this.contextRef = new WeakReference<>(context);
        this.index = index;
        this.drawingView = drawingView;
        this.frames = frames;
        this.layers = layers;
        this.controller = c;
        this.placeholderRef = progressRef;
    }

    /**
     * Loads into this same target, so a retried success or failure comes back through the same
     * callbacks and uses the retry counter kept on the frame's AnimalImage.
     */
    private void retryLoad(Context context) {
        Context ctx = (Context) contextRef.get();
        if (ctx != null && ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                Glide.with(context)
                        .asBitmap()
                        .load(((AnimalImage) frames.get(index)).getUrl())
                        .dontAnimate()
                        .into(this);
            }
        }
    }
    private void applyBitmap(Bitmap bitmap) {
        drawingView.a();
        // Scaled copy for the layer list row, while the full bitmap has already gone to the
        // drawing view in setFrameBitmap; any source size becomes 64 wide by 96 high, ignoring
        // aspect ratio.
        Bitmap lowResBitmap = Bitmap.createScaledBitmap(bitmap, 64, 96, true);

        // Guards against layers having been cleared or rebuilt shorter while the load was in
        // flight.
        if (layers.size() > index && index >= 0) {
            LayerItem lm = (LayerItem) layers.get(index);
            lm.setBitmap(lowResBitmap);
        }
        // Only a load that finds frames.size() equal to drawingView.h0() selects the frame,
        // scrolls the static layerRecycler to it and hides the placeholder; other loads just set
        // their thumbnail.
        if (frames.size() == drawingView.h0()){
            drawingView.setCurrentFrame(drawingView.h0());
            controller.selectedPosition = drawingView.h0();
            SlideshowDialogFragment.layerRecycler.scrollToPosition(controller.selectedPosition);
            controller.notifyDataSetChanged();
            View placeholder = (View) placeholderRef.get();
            if (placeholder != null) placeholder.setVisibility(View.GONE);
        }
    }

    private void postBitmap(Handler handler, Bitmap bitmap) {
        try {
            handler.post(() -> applyBitmap(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onStart() {

    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        Log.d("Glide", "image Failed : " + index);
        Context ctx = (Context) contextRef.get();
        if (ctx != null && ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                // The retry count is stored on the AnimalImage rather than on this target, so
                // every load of that frame shares it; a count of 3 or more, or an index past the
                // end of frames, goes to the permanent-failure branch.
                if (frames != null && index < frames.size() && ((AnimalImage) frames.get(index)).getRetryCount() < 3) {
                    ((AnimalImage) frames.get(index)).incrementRetry();
                    Log.e("Glide", "Retrying... attempt: " + ((AnimalImage) frames.get(index)).getRetryCount());
                    // exponential delay
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> retryLoad(ctx),
                            (long) Math.pow(2, ((AnimalImage) frames.get(index)).getRetryCount()) * 1000 // 2s, 4s, 8s
                    );
                } else {
                    Log.e("Glide", "Image failed permanently after retries: " + index);
                    if (drawingView != null) {
                        drawingView.a();

                        if (frames.size() == drawingView.h0()) {
                            View placeholder = (View) placeholderRef.get();
                            if (placeholder != null) placeholder.setVisibility(View.GONE);
                        }
                    }
                }
                // Returns so that the invalid-context log below is reached only when the context
                // is gone or the Activity is finishing or destroyed.
                return;
            }
        }
            Log.e("Glide", "Context is invalid, stopping retry.");

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        Log.e("Glide", "image Started : " + index);
    }

    @Override
    public void onResourceReady(Object resource, Transition transition) {
        setFrameBitmap((Bitmap) resource, transition);

    }
    @Override
    public void onLoadCleared(Drawable placeholder) {
        Log.e("Glide", "image cleared : " + index);
    }

    @Override
    public void onDestroy() {

    }

    public void setFrameBitmap(Bitmap bitmap, Transition transition){
        if (drawingView != null) {
            drawingView.x0(bitmap, index);
            drawingView.V(index);
            // new Handler() binds to the Looper of the thread Glide calls back on, so applyBitmap
            // runs back on that thread once the worker posts it, a message later than the drawing
            // view calls above.
            Handler handler = new Handler();
            new Thread(() -> postBitmap(handler, bitmap)).start();
        }
    }
}
