/*
 * Main screen with three tabs in a ViewPager (flight times, timer and movement info) linked to a
 * bottom navigation bar. The tabs are added once in onCreate, so they survive view rebuilds. Each
 * new view attaches the same adapter, opens the timer page and updates the activity's toolbar
 * title and drawer selection. The page change listener checks the bar item at the page's position,
 * and navListener maps bar item ids back to page indexes, so the bar's item order must match the
 * tab order.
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

public class MainTabsFragment extends Fragment {

    String logTag = "Fragment_Main";

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    BottomNavigationView bottomNav;
    MenuItem selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the child fragment manager so the tab fragments belong to this fragment.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        if (pagerAdapter != null) {
            try {
                // Заполнение группы вкладок фрагментами
                pagerAdapter.addFragment(new FlightTimeListFragment(), getString(StringIds.flightTimesTitle));
                // The order of these calls fixes the page indexes that navListener and the page
                // change listener rely on.
                pagerAdapter.addFragment(new TimeLeftFragment(), getString(StringIds.timerTitle));
                pagerAdapter.addFragment(new MovementInfoFragment(), getString(StringIds.movementInfoTitle));
                pagerAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Заполнение меню вкладки маршрутов
        inflater.inflate(MenuIds.mainMenu, menu);
        // The main action is made visible here. The menu only appears because onCreateView calls
        // setHasOptionsMenu(true).
        MenuItem item = menu.findItem(ViewIds.mainMenuAction);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(LayoutIds.fragmentMain, container, false);

        try {
            // The cast expects the host to be MainActivity. Any failure in this setup is caught,
            // and the view is still returned.
            MainActivity mainActivity = (MainActivity) getActivity();

            mainActivity.toolbar.setTitle(StringIds.mainTitle);
            mainActivity.navigationView.setCheckedItem(ViewIds.navMain);

            // Выбор исходной страницы
            viewPager = view.findViewById(ViewIds.viewPager);
            bottomNav = (BottomNavigationView) view.findViewById(ViewIds.bottomNavigation);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(1); // 0 - список рейсов, 1 - таймер, 2 - информация о движении
            // The timer item matches page 1, set just above.
            bottomNav.setSelectedItemId(ViewIds.navTimer);

            // Реакция на переключение страницы группы
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Until the first page change selectedItem is null, so item 0 is unchecked
                    // even though the timer item was selected at start.
                    if (selectedItem != null)
                        selectedItem.setChecked(false);
                    else
                        bottomNav.getMenu().getItem(0).setChecked(false);

                    Log.d(logTag, "onPageSelected: " + position);
                    bottomNav.getMenu().getItem(position).setChecked(true);
                    // Remembered so the next change unchecks this item.
                    selectedItem = bottomNav.getMenu().getItem(position);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            // Реакция на нажатие кнопки вкладки
            bottomNav.setOnNavigationItemSelectedListener(navListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    private BottomNavigationView.OnNavigationItemSelectedListener navListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            // Returns true for the three tab items so the bar marks them selected; any other id
            // returns false.
            if (item.getItemId() == ViewIds.navFlightTimes) {
                viewPager.setCurrentItem(0);
                return true;
            }
            else if (item.getItemId() == ViewIds.navTimer) {
                viewPager.setCurrentItem(1);
                return true;
            }
            else if (item.getItemId() == ViewIds.navMovementInfo) {
                viewPager.setCurrentItem(2);
                return true;
            }
            return false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
