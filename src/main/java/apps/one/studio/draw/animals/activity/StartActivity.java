/*
 * Start screen for one bundled project. Using the position from the intent, it reads an asset JSON
 * file, takes the last entry of its "all" array, and shows that entry's large image with Glide.
 * The start button then opens SlideshowDialogFragment with the same position and name, but only
 * after a preview entry has been parsed. Without intent extras nothing is loaded and the button
 * has no listener.
 */
package apps.one.studio.draw.animals.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import apps.one.studio.draw.animals.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import model.AnimalImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    ImageButton startButton;
    private String logTag = "mytag";
    /**
     * Holds at most one AnimalImage, the parsed preview entry; an empty list means nothing could
     * be read.
     */
    private ArrayList projects;
    ImageView previewImage;
    String projectName;
    int projectPosition;
    /**
     * Set in onCreate; loadPreview checks it before starting Glide.
     */
    public static Activity currentActivity = null;

    /**
     * Fills projects from the asset JSON and then loads the image. A missing asset makes
     * readProjectJson return null, so parsing is skipped. A JSON error, such as an empty "all"
     * array where index -1 is requested, is printed and leaves projects empty, so nothing is
     * loaded.
     */
    private void loadPreview() {
        try {
            if (!(readProjectJson() == null)) {
                JSONObject obj = new JSONObject(readProjectJson());
                JSONArray jArray1 = obj.getJSONArray("all");
                projects.clear();
                // Only the last element of "all" is used; for an array of three entries, that is
                // index 2.
                JSONObject projectObject = jArray1.getJSONObject(jArray1 != null ? jArray1.length() - 1 : 0);
                AnimalImage animal = new AnimalImage();
                // Getting image details
                JSONObject url = projectObject.getJSONObject("url");
                String findImage = url.getString("large");
                String date = projectObject.getString("timestamp");
                String projectName = projectObject.getString("name");

                animal.setImageUrl(findImage);
                animal.setTimestamp(date);
                animal.setName(projectName);


                projects.add(animal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Nothing to preview if the JSON was missing or unreadable, since projects is then empty.
        if (projects.isEmpty()) {
            return;
        }
        AnimalImage animalImage = (AnimalImage) projects.get(0);
        // Glide fits the image inside the view, waits up to 30 seconds, and shows the warning
        // drawable on failure. Using the application context ties the request to the application
        // rather than to this activity.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            RequestOptions request = new RequestOptions()
                    .fitCenter()
                    .timeout(30000)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(R.drawable.warning);
            Glide.with(getApplicationContext()).load(animalImage.getImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).apply(request).into(previewImage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        projects = new ArrayList();
        currentActivity = this;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.indeterminateBar);
        startButton = (ImageButton) findViewById(R.id.start);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            projectPosition = bundle.getInt("position");
            projectName = bundle.getString("projectName");
            // Intent positions start at 0 and asset files start at 1, so position 0 reads
            // graffiti_1.json. The incremented value is also what the start button passes on.
            projectPosition++;

            previewImage = (ImageView) findViewById(R.id.image_start);

            loadPreview();

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The slideshow opens only if a preview entry was parsed.
                    if (!projects.isEmpty()) {
                        Intent intent1 = new Intent(StartActivity.this, SlideshowDialogFragment.class);
                        intent1.putExtra("position", projectPosition);
                        intent1.putExtra("projectName", projectName);
                        startActivity(intent1);
                    }

                }
            });

        }
    }

    /**
     * Returns the whole asset text decoded as UTF-8, or null when the asset cannot be opened or
     * read.
     */
    public String readProjectJson() {
        String json = null;
        try {
            InputStream is = getAssets().open("graffiti_" + projectPosition + ".json");

            // The buffer is sized by available() and filled by a single read, which depends on the
            // asset stream reporting its full length.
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
}
