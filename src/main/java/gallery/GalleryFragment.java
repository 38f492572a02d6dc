/*
 * Shows the animal gallery as a grid. It parses the bundled animals_main.json asset into
 * AnimalImage items and hands that same list to a ThumbnailAdapter. Taps arrive through a
 * RecyclerTouchListener and store a one-based clickedPosition. When an interstitial ad is loaded
 * and the user is not ad-free, the ad is shown first, and its callbacks later read the stored
 * position to open the slideshow. Otherwise the slideshow opens at once. After an ad is dismissed
 * or fails to show, the next ad is requested.
 */
package gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.FullScreenContentCallback;
import ads.AdFreePreferenceUtil;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;

import apps.one.studio.draw.animals.R;
import apps.one.studio.draw.animals.activity.MainActivity;
import apps.one.studio.draw.animals.activity.SlideshowDialogFragment;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import model.AnimalImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends Fragment {
    RecyclerView recyclerView;

    /**
     * Shared with the adapter, so the items that loadItemsFromJson appends here are the ones the
     * grid shows.
     */
    private ArrayList items;
    private ThumbnailAdapter adapter;
    View rootView;
    /**
     * One-based index of the last tapped cell. It is written on tap and read later by the ad
     * callbacks, so it must still be valid when the ad closes.
     */
    int clickedPosition;
    /**
     * Holds a loaded ad that is ready to show. It is null while none is loaded, and again once an
     * ad has been shown.
     */
    private InterstitialAd interstitialAd;
    private String logTag = "mytag";

    /**
     * Appends one AnimalImage per element of the top-level "all" array, reading url.large,
     * timestamp and name from each element. The items list is not cleared first. A missing key
     * throws JSONException, which ends the loop at that element while the elements already added
     * stay, so a bad third entry leaves two items.
     */
    private void loadItemsFromJson() {

        try {
            // readAnimalsJson returns null when the asset cannot be read, and then the list stays
            // empty.
            if (readAnimalsJson() != null) {
                JSONObject jsonObjectMainMenu = new JSONObject(readAnimalsJson());
                JSONArray jsonArrayProjects = jsonObjectMainMenu.getJSONArray("all");


                for (int i = 0; i < jsonArrayProjects.length(); i++) {

                    JSONObject jObj = jsonArrayProjects.getJSONObject(i);

                    AnimalImage subMenuRowItem = new AnimalImage();


                    subMenuRowItem.setLargeUrl(jObj.getJSONObject("url").getString("large"));

                    subMenuRowItem.setTimestamp(jObj.getString("timestamp"));

                    subMenuRowItem.setName(jObj.getString("name"));



                    items.add(subMenuRowItem);


                }

            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

   /**
    * Requests an interstitial ad asynchronously. Only a loaded ad is stored and given the
    * callbacks that clear the field, request the next ad and open the slideshow for
    * clickedPosition. It needs an attached fragment because of requireContext.
    */
   public void loadInterstitialAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(requireContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {


                        GalleryFragment.this.interstitialAd = interstitialAd;
                        GalleryFragment.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the field before reloading means a tap made before the
                                // next ad arrives goes straight to the slideshow.
                                GalleryFragment.this.interstitialAd = null;
                                loadInterstitialAd();


                                // clickedPosition is one-based, so subtracting one gives the list
                                // index of the tapped cell.
                                AnimalImage selectedAnimal = (AnimalImage) items.get(clickedPosition-1);





                                Bundle bundle = new Bundle();
                                bundle.putString("projectName", selectedAnimal.getName());
                                bundle.putInt("position", clickedPosition);

                                Intent intent = new Intent(MainActivity.currentActivity, SlideshowDialogFragment.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // A failed show still opens the slideshow, so the tap is not lost.
                                GalleryFragment.this.interstitialAd = null;
                                loadInterstitialAd();

                                AnimalImage selectedAnimal = (AnimalImage) items.get(clickedPosition-1);



                                Bundle bundle = new Bundle();
                                bundle.putString("projectName", selectedAnimal.getName());
                                bundle.putInt("position", clickedPosition);

                                Intent intent = new Intent(MainActivity.currentActivity, SlideshowDialogFragment.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Nulling the field once the ad is on screen stops a second tap
                                // from showing the same ad. The ad object keeps its callback for
                                // the later dismiss.
                                GalleryFragment.this.interstitialAd = null;
                            }
                        });
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // With no ad loaded, taps open the slideshow directly, and while the user
                        // is not ad-free each tap requests a new ad.
                        interstitialAd = null;
                    }
                });


    }


      /**
       * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. On
       * IOException it prints the trace and returns null. getActivity() must be non-null, so this
       * works only while the fragment is attached.
       */
      public String readAnimalsJson()  {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open(
                    "animals_main.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_main, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // Ad-free users never request an ad, so interstitialAd stays null for them.
        if(!AdFreePreferenceUtil.isAdFree())
            loadInterstitialAd();

        // The list is created before the adapter so that both refer to the same instance.
        items = new ArrayList();

        adapter = new ThumbnailAdapter(getContext(), items);

        // The column count comes from a resource integer, so it can differ by screen
        // configuration.
        int column = getResources().getInteger(R.integer.gallery_columns);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), column);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);


        recyclerView.addOnItemTouchListener(new ThumbnailAdapter.RecyclerTouchListener(getContext(), recyclerView, new ThumbnailAdapter.ThumbnailClickListener() {
            @Override
            public void onItemClick(View view, int position) {



                // Stored one-based: tapping the first cell (position 0) gives clickedPosition 1.
                // That 1 is sent as the "position" extra, while items.get(0) supplies the name.
                clickedPosition = position+1;
                // The ad-free check is repeated here because the preference may change after an ad
                // was loaded.
                if (interstitialAd != null && !AdFreePreferenceUtil.isAdFree()) {
                    interstitialAd.show(requireActivity());
                } else {

                    if(!AdFreePreferenceUtil.isAdFree()) {
                        loadInterstitialAd();
                    }


                        AnimalImage selectedAnimal = (AnimalImage) items.get(clickedPosition-1);



                        Bundle bundle = new Bundle();
                        bundle.putString("projectName", selectedAnimal.getName());
                        bundle.putInt("position", clickedPosition);

                        Intent intent = new Intent(MainActivity.currentActivity, SlideshowDialogFragment.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                }



            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // Filling the list after setAdapter but before the view is returned still shows the items,
        // because the adapter reads the shared list when the RecyclerView first lays out.
        loadItemsFromJson();


        return rootView;

    }

}
