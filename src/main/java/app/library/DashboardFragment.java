/*
 * Builds a five-tab pager screen. Four pages are song lists that differ only by a mode string, and
 * the fifth is the downloads list; all are hosted as child fragments. onCreateView inflates the
 * layout, stores the host activity and the child fragment manager, and sets the action bar title.
 * It then calls setupTabs, which builds the Tab list that both the pager adapter and the
 * page-change listener read by position. Selecting a page retitles the action bar with that tab's
 * label, selecting a tab recolours its icon, and the tab text gets a bundled bold font once the
 * tabs exist.
 */
package app.library;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.Tab;

import com.belritro.musics.MainActivity;
import com.belritro.musics.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment {
    private Context context;
    private List<Tab> tabItems;
    private View rootView;
    private FragmentManager fragmentManager;
    private TabLayout tabLayout;
    /**
     * Keeps the action bar title in step with the visible page. Only onPageSelected acts: it looks
     * up the label at the same index in tabItems, so tabItems order must match the adapter's page
     * order.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            showTitle(tabItems.get(position).getLabel());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Treats the TabLayout's first child as the strip of tab views and walks each tab view's
     * children, giving every TextView it finds the bundled Battambang font in bold. It must run
     * after the tabs are created from the pager, or the strip has no children to style.
     */
    private void applyTabFont(TabLayout tabLayout) {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0, count = tabStrip.getChildCount(); i < count; i++) {
            ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
            int childCount = tabView.getChildCount();
//                    Loop for set the Tabs fonts
            for (int j = 0; j < childCount; j++) {
                View tabViewItem = tabView.getChildAt(j);
                if (tabViewItem instanceof TextView) {
                    Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
                    ((TextView) tabViewItem).setTypeface(myTypeface, Typeface.BOLD);

                }
            }
        }
    }

    private void showTitle(String title) {
        // The cast requires the host activity to be MainActivity; when there is no action bar, the
        // title is left unchanged.
        ActionBar ab = ((MainActivity) context).getSupportActionBar();

        if (ab != null) {
            ab.setTitle("" + title);

        }
    }

    private void setupTabs() {

        ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        tabLayout = rootView.findViewById(R.id.tab_layout);


        // Ids "0" to "4" choose each page's fragment in TabPagerAdapter.getItem, and list position
        // supplies each tab's label, page title and icon.
        tabItems = new ArrayList<>();
        tabItems.add(new Tab("0", getString(R.string.tab_new), R.drawable.ic_new_releases_black_24dp));
        tabItems.add(new Tab("1", getString(R.string.tab_popular), R.drawable.ic_music_population_24dp));
        tabItems.add(new Tab("2", getString(R.string.tab_most_view), R.drawable.ic_most_music_24dp));
        tabItems.add(new Tab("3", getString(R.string.tab_request), R.drawable.ic_request_24dp));
        tabItems.add(new Tab("4", getString(R.string.tab_download), R.drawable.ic_downloading_24dp));

//        Set Up View Pager items
        TabPagerAdapter adapterViewPager = new TabPagerAdapter(fragmentManager, tabItems);
        // A limit equal to the tab count keeps every page's fragment alive once it is created, so
        // switching tabs does not rebuild the lists.
        viewPager.setOffscreenPageLimit(tabItems.size());
        viewPager.setAdapter(adapterViewPager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);

//        Set up items for tab layout
        tabLayout.setupWithViewPager(viewPager);

        // Indexes 0..4 are hard-coded; adding or removing a tab needs these lines changed too, or
        // getTabAt(i) returns null for a missing index.
        tabLayout.getTabAt(0).setIcon(tabItems.get(0).getIcon());
        tabLayout.getTabAt(1).setIcon(tabItems.get(1).getIcon());
        tabLayout.getTabAt(2).setIcon(tabItems.get(2).getIcon());
        tabLayout.getTabAt(3).setIcon(tabItems.get(3).getIcon());
        tabLayout.getTabAt(4).setIcon(tabItems.get(4).getIcon());

        // Only tab 0 is tinted here, marking the starting selection. The listener below handles
        // later changes, turning the newly selected icon to the primary colour and the one left
        // behind to black.
        tabLayout.getTabAt(0).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tabLayout.getTabAt(tab.getPosition()).getIcon().setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabLayout.getTabAt(tab.getPosition()).getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
        };
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        // Called last so that the tab views created by setupWithViewPager already exist.
        applyTabFont(tabLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        setHasOptionsMenu(true);
        // The context and the child fragment manager are set before showTitle and setupTabs, which
        // both read them. The title starts as the first tab's label because page 0 is shown
        // without an onPageSelected call.
        context = getActivity();
        fragmentManager = getChildFragmentManager();
        showTitle(getString(R.string.tab_new));
        setupTabs();

        return rootView;
    }

    /**
     * Pages are created through the child fragment manager, so they live inside this fragment and
     * are recreated along with it.
     */
    private final class TabPagerAdapter extends FragmentPagerAdapter {

        private List<Tab> items;

        public TabPagerAdapter(FragmentManager fragmentManager, List<Tab> tabItems) {
            super(fragmentManager);
            items = tabItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).getLabel();
        }


        @Override
        public Fragment getItem(int position) {
            // Maps a tab id to its page: 0 gives a song list with an empty mode string, 1
            // "popular", 2 "view", 3 "request", and 4 the downloads list. Any other id gives null.
            switch (items.get(position).getIdInt()) {
                case 0:
                    return SongByFragment.newInstance("");
                case 1:
                    return SongByFragment.newInstance("popular");
                case 2:
                    return SongByFragment.newInstance("view");
                case 3:
                    return SongByFragment.newInstance("request");
                case 4:
                    return DownloadsFragment.newInstance();
            }
            return null;
        }
    }
}
