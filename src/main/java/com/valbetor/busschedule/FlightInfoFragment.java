/*
 * Shows one route as two tabs in a ViewPager driven by a bottom navigation bar: movement info on
 * page 0 and flight times on page 1. The route id comes from the fragment arguments under "id" and
 * is passed in one Bundle to both child fragments; without arguments it stays -1. The page change
 * listener keeps the bar's checked item in step with swipes, and navListener moves the pager when
 * a bar item is tapped, so each control drives the other.
 */
package com.valbetor.busschedule;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class FlightInfoFragment extends Fragment {

    String logTag = "Fragment_Flight_Info";
    /**
     * -1 means no route was given; in that case it is passed on to the children unchanged.
     */
    long routeId = -1;

    ViewPager viewPager;
    ViewPagerAdapter pagerAdapter;
    BottomNavigationView bottomNav;
    /**
     * Bar item checked by the last page change; null until the first change.
     */
    MenuItem selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate with the child fragment manager, so it lives as long as the fragment
        // rather than its view.
        pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentFlightInfo, container, false);

        try {
            // Извлечение ID из аргументов вызова
            if (getArguments() != null) {
                routeId = getArguments().getLong("id");
                Log.v(logTag,"Просмотр информации о маршруте по ID:" + routeId);
            }

            try {
                // Заполнение группы вкладок фрагментами
                Bundle args = new Bundle();
                args.putLong("id", routeId);

                // Both children are built on every view creation, but after the first time the
                // check below discards them.
                Fragment first = new MovementInfoFragment();
                first.setArguments(args);
                Fragment second = new FlightTimeListFragment();
                second.setArguments(args);

                // The adapter outlives the view, so the tabs are added only once.
                if (pagerAdapter.getCount() == 0) {
                    pagerAdapter.addFragment(first, getString(StringIds.movementInfoTitle));
                    pagerAdapter.addFragment(second, getString(StringIds.flightTimesTitle));
                }
                pagerAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Выбор исходной страницы
            viewPager = view.findViewById(ViewIds.viewPager);
            bottomNav = (BottomNavigationView) view.findViewById(ViewIds.bottomNavigation);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);
            // Page 0 and the movement info item are set together because the listeners below treat
            // the page index and the bar position as the same number.
            bottomNav.setSelectedItemId(ViewIds.navMovementInfo);

            // Реакция на переключение страницы группы
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Before the first change no item is remembered, so bar item 0 is unchecked
                    // instead.
                    if (selectedItem != null)
                        selectedItem.setChecked(false);
                    else
                        bottomNav.getMenu().getItem(0).setChecked(false);

                    Log.d(logTag, "onPageSelected: " + position);
                    // The page position is used as the menu item index, so the bar's item order
                    // must match the tab order.
                    bottomNav.getMenu().getItem(position).setChecked(true);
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
            // Returning true lets the bar mark the tapped item as selected. Any other id returns
            // false and leaves the bar unchanged.
            if (item.getItemId() == ViewIds.navMovementInfo) {
                viewPager.setCurrentItem(0);
                return true;
            }
            else if (item.getItemId() == ViewIds.navFlightTimes) {
                viewPager.setCurrentItem(1);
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
