/*
 * Exports the drawing as a PNG with a random UUID name into the shared pictures collection on a
 * background thread and reports the result on the main thread. save shows the progress view and
 * runs saveBitmap on a single-thread executor. saveBitmap records in saved whether compression
 * succeeded and posts onSaved through a main-looper Handler, which hides the progress view and
 * shows a toast. On Android 10 (API Q) and above the image goes through a MediaStore insert; below
 * that it is written directly to the public Pictures directory and announced to the media scanner.
 */
package app.draw;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.raed.drawingview.DrawingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SaveTask {
    private final WeakReference contextRef,viewRef,progressRef;
    /**
     * Starts false and becomes true only when a compress call reports success; showSuccess reads
     * it to choose the toast text.
     */
    private boolean saved;

    public SaveTask(Context context, DrawingView view, View progressView) {
        contextRef=new WeakReference<>(context);
        viewRef=new WeakReference<>(view);
        progressRef=new WeakReference<>(progressView);
    }

    private void onSaved() {
        showSuccess();
    }

    private void saveBitmap(Handler handle) {
        DrawingView v=(DrawingView)viewRef.get();
        if(v!=null){
            Bitmap bitmap=v.M();
            Context context=(Context)contextRef.get();
            // Android 10 and above save through MediaStore rather than a direct file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = ((Context)contextRef.get()).getContentResolver();
                ContentValues contentValues = new ContentValues();
                // A random UUID name keeps repeated exports from colliding with earlier files.
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, UUID.randomUUID()+".png");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // insert may return null; then fos stays null, nothing is written and the toast
                // says so.
                Uri imageUri = (((Context)contextRef.get()).getContentResolver()).insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                OutputStream fos = null;
                if (imageUri != null) {
                    try {
                        fos = resolver.openOutputStream(imageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // compress returns false when encoding or writing fails, and that result becomes
                // the saved flag.
                if (bitmap != null && fos != null) {
                    saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                if(fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // Returns false when the folder already exists; the result is not needed because
                // file creation below reports its own failure.
                directory.mkdirs();
                File file =new File(directory,UUID.randomUUID() + ".png");
                try {
                    // An existing file is reused; otherwise createNewFile must succeed or the save
                    // fails.
                    if(file.exists() || file.createNewFile()){
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            // On this path a null bitmap throws here; the exception is caught
                            // below, and the toast tells that nothing was saved.
                            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            // Flushes before try-with-resources closes the stream.
                            outputStream.flush();
                        }
                    }else{
                        throw new Exception("Not able to create "+file.getPath());
                    }
                } catch(Exception e) {
                    saved = false;
                    e.printStackTrace();
                }
                MediaScannerConnection.scanFile(context,
                        new String[]{},
                        new String[]{"image/png"},
                        null);
                // The scan broadcast asks the system to index the new file so it shows up in
                // galleries.
                context.sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
                );
            }
        }
        // Posted whether or not any write succeeded; the toast tells which.
        handle.post(this::onSaved);
    }

    private void showSuccess() {
        View view=(View)progressRef.get();
        if(view!=null)view.setVisibility(View.GONE);
        Context context=(Context)contextRef.get();
        // The message depends only on saved, so any failure on either path produces "Could not
        // save".
        if(context!=null) Toast.makeText(context, saved ? "Successfully saved in: Images" : "Could not save", Toast.LENGTH_LONG).show();
    }

    private void showProgress() {
        View view=(View)progressRef.get();
        if(view!=null){
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
        }
    }

    public void save() {
        showProgress();
        // As in ExportTask, each call creates its own executor and shuts it down after queuing the
        // save.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(()-> saveBitmap(handler));
        executor.shutdown();
    }

}
