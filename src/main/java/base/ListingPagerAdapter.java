package base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the listing, each a fragment with its tab title.
 */
public class ListingPagerAdapter extends FragmentStateAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final long firstItemId = System.nanoTime();

    public ListingPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Ids start anew with each adapter, so the pages a recreate restores match none of them and
     * are dropped: the pages shown are always the fragments held here.
     */
    @Override
    public long getItemId(int position) {
        return firstItemId + position;
    }

    @Override
    public boolean containsItem(long itemId) {
        return itemId >= firstItemId && itemId < firstItemId + fragments.size();
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public String getTabTitle(int position) {
        return titles.get(position);
    }

    public void setTabTitle(int position, String title) {
        titles.set(position, title);
    }
}
