package app.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fluent helper that writes or reads one PNG, by default "images/image.png" in app-private
 * storage.
 */
public class ImageSaver {

    private String fileName = "image.png";
    private String folderName = "images";

    /**
     * Never set to true here, so files always go to the app-private directory from getDir.
     */
    private boolean useExternal;

    private Context context;

    public ImageSaver (Context context) {
        this.context = context;
    }

    /**
     * Resolve a file
     *
     * @return The resolved file {@link File}
     */
    private File resolveFile () {
        File directory;
        if (useExternal) {
            // get the pictures directory
            directory = getPicturesFolder(folderName);
        } else {
            // get the directory for the app
            directory = context.getDir(folderName, Context.MODE_PRIVATE);
        }
        // Create directory if needed
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e("ImageSaver", "Error creating directory " + directory);
        }
        return new File(directory, fileName);
    }

    /**
     * Save a {@link Bitmap}
     *
     * @param bitmapImage to be saved
     */
    public void save (Bitmap bitmapImage) {
        // Every error is swallowed and only printed, so callers cannot tell whether the file was
        // written.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(resolveFile());
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                   fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File getPicturesFolder(String folderName){
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
    }

    /**
     * Load a {@link Bitmap}
     *
     * @return The loaded <code>Bitmap</code>
     */
    public Bitmap load () {
        FileInputStream inputStream = null;
        Bitmap b;
        try {
            inputStream = new FileInputStream(resolveFile());
            b = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            b = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    /**
     * Folder name of the image
     *
     * @return should return the current instance to be used
     */
    public ImageSaver setFolderName (String folderName) {
        this.folderName = folderName;
        return this;
    }
    /**
     * File name of the image
     *
     * @return should return the current instance to be used
     */
    public ImageSaver setFileName (String fileName) {
        this.fileName = fileName;
        return this;
    }
}
