/*
 * Feeds a ViewPager2 from a list of already created Fragment objects: the page count is the list
 * size, and page i is the element at i cast to Fragment.
 */
package gallery;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class GalleryPagerAdapter extends FragmentStateAdapter {

    private final ArrayList items;

    public GalleryPagerAdapter(FragmentActivity activity, ArrayList items) {
        super(activity);
        this.items = items;
    }

    @Override
    public Fragment createFragment(int i) {
        return (Fragment) items.get(i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
