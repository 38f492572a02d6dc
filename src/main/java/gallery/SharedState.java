package gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.draw.ImageSaver;

import apps.one.studio.draw.animals.R;
import apps.one.studio.draw.animals.activity.DrawActivity;
import apps.one.studio.draw.animals.activity.SlideshowDialogFragment;

import java.io.File;
import java.util.ArrayList;

import model.AnimalImage;

/**
 * The Saved Projects tab. Holds the one list of saved projects that the savers add to and rewrite
 * the "myfirst" keys from, and the view that shows it.
 */
public class SharedState extends Fragment {
    /**
     * Static so that the savers and this tab share one list. load() clears it before refilling, so
     * calling it twice never doubles the rows.
     */
    public static ArrayList<AnimalImage> images = new ArrayList<>();
    /**
     * Set while the tab's view exists and cleared in onDestroyView, so code reading it from
     * outside must allow for null.
     */
    public static RecyclerView recyclerView;

    /**
     * Reads the saved list back from "sizee", "namee"+i and "numberr"+i with each thumbnail
     * "apps"+number; must run before any save, which rewrites those keys from the list.
     */
    public static void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myfirst", Context.MODE_PRIVATE);
        images.clear();
        // The count is read again on every pass. With no "sizee" key the loop runs zero times and
        // the list stays empty.
        for (int i = 0; i < prefs.getInt("sizee", 0); i++) {
            String number = prefs.getString("numberr" + i, null);
            AnimalImage image = new AnimalImage();
            image.setName(prefs.getString("namee" + i, null));
            image.setNumber(number);
            // The uri and the bitmap below both name the file "apps"+number in the private "Draw"
            // folder.
            image.setUri(Uri.fromFile(new File(context.getDir("Draw", Context.MODE_PRIVATE), "apps" + number)));
            image.setBitmap(new ImageSaver(context).setFolderName("Draw").setFileName("apps" + number).load());
            images.add(image);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_main, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        SavedAdapter adapter = new SavedAdapter(getContext(), images);
        // A row opens the project in the screen that saved it: only Draw's saver writes the
        // resolution keys.
        adapter.setSettingsClickListener(new SavedAdapter.OnSettingsClickListener() {
            @Override
            public void onSettingsClick(int position) {
                AnimalImage image = images.get(position);
                // parseInt throws on a slot number that is null or not an integer string.
                int number = Integer.parseInt(image.getNumber());
                Intent intent;
                // Only a project saved from Draw has "resolution_width"+number. Every other
                // project opens in the slideshow screen.
                if (requireContext().getSharedPreferences("myfirst", Context.MODE_PRIVATE).contains("resolution_width" + number)) {
                    intent = new Intent(getContext(), DrawActivity.class);
                    intent.putExtra("Project_name_input", image.getName());
                } else {
                    intent = new Intent(getContext(), SlideshowDialogFragment.class);
                    intent.putExtra("projectName", image.getName());
                }
                intent.putExtra("boolean", true);
                intent.putExtra("project_Number", number);
                // Sent 1-based: row 0 goes out as position 1.
                intent.putExtra("position", position + 1);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the static reference so the destroyed view is not kept alive. onCreateView sets it
        // again.
        recyclerView = null;
    }
}
