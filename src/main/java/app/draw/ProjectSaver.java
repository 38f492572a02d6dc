/*
 * Saves the open drawing as a project: a thumbnail entry in the shared list SharedState.images,
 * per-layer images with alpha and visibility keys, and the current tool settings, all keyed by
 * savedCount. execute shows the progress view and runs saveProject on a single-thread executor;
 * saveProject then posts onSaveDone to the main Looper, which refreshes the shared gallery
 * adapter, hides the progress view, and shows a toast, also returning to MainActivity when
 * openMain is set. LayerRestorer reads these same keys with savedCount as its projectId.
 */
package app.draw;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import apps.one.studio.draw.animals.activity.MainActivity;

import model.AnimalImage;

import com.raed.drawingview.DrawingView;

import gallery.SharedState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProjectSaver {
    private final WeakReference contextRef;
    private final WeakReference viewRef;
    private final WeakReference layoutRef;
    private final WeakReference progressRef;

    /**
     * Checked first in saveProject, so when true appendFrame is not consulted.
     */
    Boolean replaceFrame;
    int frameNumber;
    int savedCount;
    int selectedLayer;
    int penType;
    int color;
    int brushSize;
    int imagePosition;
    Boolean appendFrame;
    Boolean openMain;
    int opacity;
    String projectName;
    int resolutionWidth;
    int resolutionHeight;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Bitmap thumbnail = null;

    public ProjectSaver(Context context, DrawingView drawingView, RelativeLayout relativeLayout,
                         Boolean replaceFrame, int frameNumber, int savedCount, int penType , int color, int brushSize, int imagePosition,
                        int selectedLayer, Boolean appendFrame, Boolean openMain, int opacity, String projectName, int resolutionWidth, int resolutionHeight, View progressView) {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(drawingView);
        this.layoutRef = new WeakReference<>(relativeLayout);
        this.progressRef = new WeakReference<>(progressView);
        this.replaceFrame = replaceFrame;
        this.frameNumber = frameNumber;
        this.savedCount = savedCount;
        this.selectedLayer = selectedLayer;
        this.penType = penType;
        this.color = color;
        this.brushSize = brushSize;
        this.imagePosition = imagePosition;
        this.appendFrame = appendFrame;
        this.openMain = openMain;
        this.opacity = opacity;
        this.projectName = projectName;
        this.resolutionWidth = resolutionWidth;
        this.resolutionHeight = resolutionHeight;
    }
    private void onSaveDone() {
        finishSave();
    }
    private void saveProject(Handler handler) {
        Context context = (Context) contextRef.get();
        if (context == null) return;
        prefs = context.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        editor = prefs.edit();
        DrawingView drawingView = (DrawingView) viewRef.get();
        if (drawingView != null) {
            // Thumbnail at a tenth of the view size: a 1080x1920 view gives 108 by 192, and
            // integer division drops any remainder.
            thumbnail = drawingView.O(1.0F, drawingView.getWidth() / 10, drawingView.getHeight() / 10, 1000);
            // Three modes: replaceFrame rewrites the frameNumber-th entry and keeps savedCount;
            // appendFrame rewrites the last entry under savedCount+1; otherwise a new entry is
            // added under savedCount+1 and "number" records the new count.
            if (replaceFrame) {
                // frameNumber is 1-based, so frameNumber 3 rewrites SharedState.images.get(2); 0
                // or a number past the end skips the entry update while the layer keys below are
                // still written.
                int frameIndex = frameNumber - 1;

                if (SharedState.images != null && SharedState.images.size() > frameIndex && frameIndex >= 0) {
                    AnimalImage animalImage = (AnimalImage) SharedState.images.get(frameIndex);

                    // Update frame properties
                    animalImage.setBitmap(thumbnail);
                    animalImage.setNumber("" + savedCount);
                    animalImage.setName(projectName);
                    // getDir creates the "Draw" directory in the app's private storage if needed;
                    // the URI names the file apps plus savedCount in it, such as apps5.
                    File directory = ((Context) contextRef.get()).getDir("Draw", Context.MODE_PRIVATE);
                    File myImageFile = new File(directory, "apps" + savedCount);
                    Uri imageUri = Uri.fromFile(myImageFile);
                    animalImage.setUri(imageUri);
                    ImageSaver imageSaver = new ImageSaver((Context) contextRef.get())
                            .setFileName("apps" + savedCount)
                            .setFolderName("Draw");
                    imageSaver.save(thumbnail);
                }
            } else if (appendFrame) {
                // A null or empty list skips the entry update and leaves savedCount unraised, so
                // the layer keys below go under the unchanged savedCount.
                if (SharedState.images != null && !SharedState.images.isEmpty()) {
                    int frameIndex = SharedState.images.size() - 1;

                    AnimalImage animalImage = (AnimalImage) SharedState.images.get(frameIndex);

                    // Update frame properties
                    animalImage.setBitmap(thumbnail);
                    savedCount = savedCount + 1;
                    animalImage.setNumber("" + savedCount);
                    animalImage.setName(projectName);
                    File directory = ((Context) contextRef.get()).getDir("Draw", Context.MODE_PRIVATE);
                    File myImageFile = new File(directory, "apps" + savedCount);
                    Uri imageUri = Uri.fromFile(myImageFile);
                    animalImage.setUri(imageUri);
                    ImageSaver imageSaver = new ImageSaver((Context) contextRef.get())
                            .setFileName("apps" + savedCount)
                            .setFolderName("Draw");
                    imageSaver.save(thumbnail);
                }
            } else {
                savedCount = savedCount + 1;
                AnimalImage newFrame = new AnimalImage();
                newFrame.setBitmap(thumbnail);
                newFrame.setNumber("" + savedCount);
                newFrame.setName(projectName);
                File directory = ((Context) contextRef.get()).getDir("Draw", Context.MODE_PRIVATE);
                File myImageFile = new File(directory, "apps" + savedCount);
                Uri imageUri = Uri.fromFile(myImageFile);
                newFrame.setUri(imageUri);
                ImageSaver imageSaver = new ImageSaver((Context) contextRef.get())
                        .setFileName("apps" + savedCount)
                        .setFolderName("Draw");
                imageSaver.save(thumbnail);
                // Creates the shared list when it is still null, so the first save has a list to
                // join.
                if (SharedState.images != null){SharedState.images.add(newFrame);
                } else {
                    SharedState.images = new ArrayList<>();
                    SharedState.images.add(newFrame);
                }
                //save the saved count to shared preferences
                editor.putInt("number", savedCount);
            }
            //count number of layers to save
            editor.putInt("frames_size" + savedCount, drawingView.getFrameSize());
            // Each layer i writes layers_alpha, layers_state and layers_number keys plus an image
            // myImage i in folder Draw3D plus savedCount; with savedCount 12, layer 1's alpha goes
            // to layers_alpha1_12.
            for (int i = 0; i < drawingView.getFrameSize(); i++) {
                // "_" keeps layer 1 of id 12 and layer 11 of id 2 apart.
                editor.putInt("layers_alpha" + i + "_" + savedCount, drawingView.b0(i));
                editor.putBoolean("layers_state" + i + "_" + savedCount, drawingView.Z(i));
                // Stores the index itself.
                editor.putInt("layers_number" + i + "_" + savedCount, (i));
                ImageSaver imageSaver = new ImageSaver((Context) contextRef.get())
                        .setFileName("myImage" + i)
                        .setFolderName("Draw3D" + savedCount);
                imageSaver.save(drawingView.P(i));
            }

            //save some properties of current project to shared preferences
            editor.putInt("selected_layer" + savedCount, selectedLayer);
            // Tool settings are keyed by savedCount alone, so saving under an existing count
            // overwrites that project's values.
            editor.putInt("radio_pens" + savedCount, penType);
            editor.putInt("color" + savedCount, color);
            editor.putInt("brush_size" + savedCount, brushSize);
            editor.putInt("image_position" + savedCount, imagePosition);
            editor.putInt("opacity" + savedCount, opacity);
            editor.putInt("resolution_width" + savedCount, resolutionWidth);
            editor.putInt("resolution_hight" + savedCount, resolutionHeight);
            //save the list of saved projects
            if (SharedState.images != null) {
                // Rewrites the whole gallery list as parallel namee and numberr entries by
                // position, with sizee holding the count; three entries write namee0 to namee2.
                for (int i = 0; i < SharedState.images.size(); i++) {
                    AnimalImage image = (AnimalImage) SharedState.images.get(i);
                    String name = image.getName();
                    String number = image.getNumber();
                    editor.putString("namee" + i, name);
                    editor.putString("numberr" + i, number);
                    editor.putInt("sizee", SharedState.images.size());
                }
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a restore right after sees the new keys; it is reached even when the drawing view is
        // gone, with nothing put.
        editor.apply();
        // Posted to the main Looper because finishSave touches views and the adapter and starts an
        // Activity.
        handler.post(this::onSaveDone);
    }
    private void finishSave() {
        if (SharedState.recyclerView != null && SharedState.recyclerView.getAdapter() != null) {
            SharedState.recyclerView.getAdapter().notifyDataSetChanged();
        }
        View placeholder = (View) progressRef.get();
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }
        Context context = (Context) contextRef.get();
        // Checked only after hiding the placeholder, so the progress view is hidden even when the
        // context is gone.
        if (context == null) return;

        if (openMain) {
            Toast.makeText(context, "Project successfully saved", Toast.LENGTH_LONG).show();
            Intent i = new Intent(context, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in
            // the task instead of stacking a new one on top.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } else
            Toast.makeText(context, "Project successfully saved", Toast.LENGTH_LONG).show();
    }
    private void showSavingView() {
        View placeholder = (View) progressRef.get();
        if (placeholder != null) {
            placeholder.setVisibility(View.VISIBLE);
            placeholder.bringToFront();
        }
    }
    public void execute() {
        showSavingView();
        // A new single-thread executor per call; shutdown right after still lets the queued save
        // run, then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> saveProject(handler));
        executor.shutdown();
    }
}
