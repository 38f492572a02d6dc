/*
 * Captures the drawing view's current state as an animation frame on a background thread and
 * reports back on the main thread. save shows the progress view and runs saveProject on a
 * single-thread executor. saveProject writes the frame bitmap into the shared SharedState.images
 * list and the app's private "Draw" directory, writes per-layer bitmaps into a "Draw3D" folder
 * named by frame number, and stores settings in the "myfirst" preferences. It then posts onSaved
 * through a main-looper Handler, which refreshes the gallery list, hides the progress view, shows
 * a toast and can return to MainActivity.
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

import com.raed.drawingview.DrawingView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import gallery.SharedState;

import model.AnimalImage;

public class ExportTask {
    /**
     * Every use calls get() again and may receive null once the screen has been collected, so each
     * caller checks or relies on a live reference.
     */
    private final WeakReference contextRef,layoutRef,viewRef,progressRef;
    Bitmap bitmap=null;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Unboxed by the if-tests in saveProject, so it must be non-null.
     */
    Boolean replaceFrame;
    /**
     * saveProject increments frameNumber in the append and new-frame branches, so the stored
     * number is one above the value passed in.
     */
    int position,frameNumber,penType,color,brushSize,imagePosition,opacity,selectedLayer;
    Boolean appendFrame,openMainAfter;
    String projectName;

    public ExportTask(Context context, DrawingView view, RelativeLayout layout, Boolean replaceFrame,
                      int position, int frameNumber, int penType, int color, int brushSize, int imagePosition, int selectedLayer,
                      Boolean appendFrame, Boolean openMainAfter, int opacity, String projectName,
                      View progressView) {
        contextRef=new WeakReference<>(context);
        viewRef=new WeakReference<>(view);
        layoutRef=new WeakReference<>(layout);
        progressRef=new WeakReference<>(progressView);
        this.replaceFrame=replaceFrame;
        this.position=position;
        this.frameNumber=frameNumber;
        this.penType=penType;
        this.color=color;
        this.brushSize=brushSize;
        this.imagePosition=imagePosition;
        this.selectedLayer=selectedLayer;
        this.appendFrame=appendFrame;
        this.openMainAfter=openMainAfter;
        this.opacity=opacity;
        this.projectName=projectName;
    }

    /**
     * Runs on the main thread, because saveProject reaches it only through handler.post.
     */
    private void onSaved() {
        showSaved();
    }

    // This method is intended for heavy task (bitmap saving)
    private void saveProject(Handler handler) {
        // Runs on the executor thread; once the screen has been collected there is nothing to save.
        Context context=(Context)contextRef.get();
        if(context==null) return;
        // The editor collects every key below and is committed once, by apply at the end.
        prefs = context.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        editor = prefs.edit();
        final DrawingView v=(DrawingView)viewRef.get();
        if(v!=null) {
            bitmap=v.O(1.0f,v.getWidth()/10,v.getHeight()/10,1000);
            // Three cases: replace an existing frame at a 1-based position, overwrite the last
            // frame, or add a new one.
            if (replaceFrame) {
                // position is 1-based, so position 3 updates list index 2; position 0 or a
                // position beyond the list size skips the update.
                int index = position - 1;
                if (SharedState.images != null && SharedState.images.size() > index && index >= 0) {
                    AnimalImage myAnimalImage = SharedState.images.get(index);
                    myAnimalImage.setBitmap(bitmap);
                    // frameNumber is not incremented here, so "apps"+frameNumber overwrites the
                    // existing frame file.
                    myAnimalImage.setNumber("" + frameNumber);
                    myAnimalImage.setName(projectName);
                    // This is the same directory ImageSaver resolves for folder "Draw", so the URI
                    // points at the file saved just below.
                    File directory = ((Context)contextRef.get()).getDir("Draw", Context.MODE_PRIVATE);
                    myAnimalImage.setUri(Uri.fromFile(new File(directory, "apps" + frameNumber)));
                    new ImageSaver((Context)contextRef.get())
                            .setFileName("apps" + frameNumber)
                            .setFolderName("Draw")
                            .save(bitmap);
                }
            } else if (appendFrame) {
                if (SharedState.images != null) {
                    // Appending overwrites the last list item instead of adding one; an empty list
                    // skips the whole update.
                    int index = SharedState.images.size() - 1;
                    if (index >= 0) {
                        AnimalImage myAnimalImage = SharedState.images.get(index);
                        myAnimalImage.setBitmap(bitmap);
                        // For example, frameNumber 4 becomes 5 and the image is stored as "apps5".
                        frameNumber++;
                        myAnimalImage.setNumber("" + frameNumber);
                        myAnimalImage.setName(projectName);
                        File directory = ((Context)contextRef.get()).getDir("Draw", Context.MODE_PRIVATE);
                        myAnimalImage.setUri(Uri.fromFile(new File(directory, "apps" + frameNumber)));
                        new ImageSaver((Context)contextRef.get())
                                .setFileName("apps" + frameNumber)
                                .setFolderName("Draw")
                                .save(bitmap);
                    }
                }
            } else {
                // A new frame takes the next number: frameNumber 4 gives "apps5" and a new list
                // entry.
                frameNumber++;
                AnimalImage myAnimalImage = new AnimalImage();
                myAnimalImage.setBitmap(bitmap);
                myAnimalImage.setNumber("" + frameNumber);
                myAnimalImage.setName(projectName);
                File directory = ((Context)contextRef.get()).getDir("Draw", Context.MODE_PRIVATE);
                myAnimalImage.setUri(Uri.fromFile(new File(directory, "apps" + frameNumber)));
                new ImageSaver((Context)contextRef.get())
                        .setFileName("apps" + frameNumber)
                        .setFolderName("Draw")
                        .save(bitmap);
                if (SharedState.images != null) {
                    SharedState.images.add(myAnimalImage);
                } else {
                    // The shared list is created on first use, so the first saved frame becomes
                    // index 0.
                    SharedState.images = new ArrayList<>();
                    SharedState.images.add(myAnimalImage);
                }
                // Only this branch updates "number", the counter the next new frame will build on.
                editor.putInt("number", frameNumber);
            }
            // Layer keys put "_" between layer index and frame number, so layer 1 of frame 12
            // ("layers_alpha1_12") and layer 11 of frame 2 ("layers_alpha11_2") stay apart.
            editor.putInt("frames_size"+frameNumber, v.getFrameSize());
            // Each layer is saved separately: with frameNumber 5, layer 2 is written as "myImage2"
            // in folder "Draw3D5".
            for (int i=0;i<v.getFrameSize();i++) {
                int alp=v.b0(i);
                editor.putInt("layers_alpha"+i+"_"+frameNumber, alp);
                boolean bol= v.Z(i);
                editor.putBoolean("layers_state"+i+"_"+frameNumber, bol);
                editor.putInt("layers_number"+i+"_"+frameNumber, i);
                new ImageSaver((Context)contextRef.get())
                        .setFileName("myImage"+i)
                        .setFolderName("Draw3D"+frameNumber).
                        save(v.P(i));
            }
                // Tool settings are keyed by frame number, so each frame keeps its own pen, color,
                // brush, image position and opacity.
                editor.putInt("selected_layer"+frameNumber, selectedLayer);
                editor.putInt("radio_pens"+frameNumber, penType);
                editor.putInt("color"+frameNumber, color);
                editor.putInt("brush_size"+frameNumber, brushSize);
                editor.putInt("image_position"+frameNumber, imagePosition);
                editor.putInt("opacity"+frameNumber, opacity);

                // Rewrites the whole list index: with three images, keys namee0 to namee2 and
                // numberr0 to numberr2 are written and "sizee" becomes 3; an empty list writes no
                // entries.
                if (SharedState.images != null) {
                    for (int i = 0;i<SharedState.images.size();i++) {
                        AnimalImage myAnimalImage = SharedState.images.get(i);
                        String name= myAnimalImage.getName();
                        String number=myAnimalImage.getNumber();
                        editor.putString("namee"+i, name);
                        editor.putString("numberr"+i, number);
                        editor.putInt("sizee", SharedState.images.size());
                    }
                }
        }
        // Also runs when the view has been collected, in which case only an empty edit is applied.
        editor.apply();
        // Control returns to the main thread here, since the UI work in onSaved must not run on
        // the executor thread.
        handler.post(this::onSaved);
    }

    private void showSaved() {
        // The gallery adapter is refreshed because saveProject may have added or changed entries
        // in the shared list.
        if(SharedState.recyclerView!=null && SharedState.recyclerView.getAdapter()!=null) SharedState.recyclerView.getAdapter().notifyDataSetChanged();
        View view=(View)progressRef.get();
        if(view!=null)view.setVisibility(View.GONE);
        Context context=(Context)contextRef.get();
        if(context==null) return;
        if (openMainAfter) {
               Toast.makeText(context, "Project successfully saved", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, MainActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought
            // forward and the activities above it are finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Project successfully saved", Toast.LENGTH_LONG).show();
        }
    }

    private void showProgress() {
        View view=(View)progressRef.get();
        if(view!=null){
            view.setVisibility(View.VISIBLE);
            // bringToFront draws the progress view above its siblings while the save runs.
            view.bringToFront();
        }
    }

    public void save() {
        showProgress();
        // A new single-thread executor per call, shut down once its save has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A handler bound to the main looper lets the background save post its result to the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(()-> saveProject(handler));
        // shutdown lets the queued save finish but accepts no further tasks.
        executor.shutdown();
    }

}
