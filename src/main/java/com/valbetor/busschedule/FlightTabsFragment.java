/*
 * Hosts a two-page ViewPager, with the flight list as page 0 and the filter as page 1, and keeps a
 * bottom navigation bar in step with it in both directions. onCreate builds the pager adapter and
 * its two child fragments once. onCreateView inflates the layout, sets the host activity's toolbar
 * title and drawer selection, and wires both listeners. Tapping the list tab refreshes the filter
 * and requeries the list before it is shown. Swiping the pager moves the checked bottom item.
 */
package com.valbetor.busschedule;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class FlightTabsFragment extends Fragment {
    /**
     * Created once in onCreate and attached to each newly inflated pager in onCreateView.
     */
    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;
    BottomNavigationView bottomNav;
    /**
     * The bottom item last checked by onPageSelected. It is null until the first page change.
     */
    MenuItem selectedItem;

    /**
     * Returning true marks the tap as handled so the item shows as selected. Any other id returns
     * false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            if (item.getItemId() == ViewIds.nav_flight_list) {
                viewPager.setCurrentItem(0);
                Log.v("Fragment_Flight", "Настройки сохранены 0");
                // Both casts rely on onCreate adding the list fragment first and the filter
                // fragment second.
                FlightListFragment flightList = (FlightListFragment) pagerAdapter.getItem(0);
                if (flightList != null) {
                    if (flightList.adapter != null) {
                        FilterFragment filter = (FilterFragment) pagerAdapter.getItem(1);
                        // The filter is refreshed first, then the list adapter requeries and
                        // redraws. This runs only once the list page has its adapter.
                        filter.refreshData();
                        flightList.adapter.requery();
                        flightList.adapter.notifyDataSetChanged();
                        Log.v("Fragment_Flight", "notifyDataSetChanged ");
                    }
                }
                return true;
            } else if (item.getItemId() == ViewIds.nav_flight_filter) {
                viewPager.setCurrentItem(1);
                return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(new FlightListFragment(), getString(StringIds.tab_flight_list));
        pagerAdapter.addFragment(new FilterFragment(), getString(StringIds.tab_filter));
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(MenuIds.menu_flight_tabs, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_flight_tabs, container, false);
        // Any exception during wiring, such as a host that is not MainActivity, is printed, and
        // the inflated view is still returned, possibly without listeners.
        try {
            MainActivity activity = (MainActivity) getActivity();
            activity.toolbar.setTitle(StringIds.title_flights);
            activity.navigationView.setCheckedItem(ViewIds.nav_flights);
            viewPager = view.findViewById(ViewIds.flight_view_pager);
            bottomNav = view.findViewById(ViewIds.flight_bottom_navigation);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    // Unchecks the previous item. Before the first change it falls back to item 0,
                    // which matches the initial page. The page position is used as the menu index,
                    // so the menu order must match the page order.
                    if (selectedItem != null) {
                        selectedItem.setChecked(false);
                    } else {
                        bottomNav.getMenu().getItem(0).setChecked(false);
                    }
                    Log.d("Fragment_Flight", "onPageSelected: " + i);
                    bottomNav.getMenu().getItem(i).setChecked(true);
                    selectedItem = bottomNav.getMenu().getItem(i);
                }

                @Override
                public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            bottomNav.setOnNavigationItemSelectedListener(navListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
