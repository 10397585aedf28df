/*
 * Hosts two tab fragments in a ViewPager and keeps the pager and the bottom navigation in sync in
 * both directions. onCreate builds the adapter once per fragment instance. onCreateView attaches
 * it, starts on page 0 and installs two listeners: a navigation tap sets the page and the toolbar
 * title, and a page swipe checks the matching navigation item and sets the title. At view creation
 * it also sends a no-data broadcast or shows a prompt dialog when the helper reports a single row.
 */
package com.valbetor.busschedule;

import android.content.Intent;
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

/**
 * Hosts the download and delete tabs in a ViewPager and keeps the bottom navigation, pager page
 * and toolbar title in step.
 */
public class MainPagerFragment extends Fragment {
    /**
     * Tag for the debug log of page changes.
     */
    String logTag = "Fragment_DB";

    ViewPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * The navigation item that the last page change checked. It is null until the first page
     * change, when item 0 is taken to be the checked one.
     */
    MenuItem lastSelectedItem;
    BottomNavigationView bottomNav;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child fragment manager is used because the pages are nested inside this fragment.
        // Building the adapter in onCreate keeps the same page fragments when only the view is
        // recreated.
        this.pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(new SavedItemsFragment(), this.getString(StringIds.tabSaved));
        pagerAdapter.addFragment(new AllItemsFragment(), this.getString(StringIds.tabAll));
        // Tells the adapter that both pages are in place before any pager reads its count.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the two navigation ids to pages 0 and 1 and sets the matching title. Returning true
     * lets the item show as selected, and any other id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    boolean retValue = false;
                    try {
                        if (item.getItemId() == ViewIds.navSaved) {
                            viewPager.setCurrentItem(0);
                            ((MainActivity) MainPagerFragment.this.getActivity()).toolbar.setTitle(StringIds.titleSaved);
                            retValue = true;
                        } else if (item.getItemId() == ViewIds.navAll) {
                            viewPager.setCurrentItem(1);
                            ((MainActivity) MainPagerFragment.this.getActivity()).toolbar.setTitle(StringIds.titleAll);
                            retValue = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // A return inside finally means the listener returns false, and the
                        // exception is not rethrown, when the cast or a call throws before
                        // retValue is set.
                        return retValue;
                    }
                }
            };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only called because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(MenuIds.mainMenu, menu);
        MenuItem item = menu.findItem(ViewIds.optionalAction);
        // The optional action item is made visible explicitly on this screen.
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View retval;
        try {
            retval = inflater.inflate(LayoutIds.mainPager, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            retval =  getView();
            return retval;
        }
        try {
            setHasOptionsMenu(true);
            viewPager = (ViewPager) retval.findViewById(ViewIds.viewPager);
            viewPager.setAdapter(pagerAdapter);
            // The page listener is not attached yet, so the title for the first page is set by
            // hand on the next line.
            viewPager.setCurrentItem(0);
            ((MainActivity) this.getActivity()).toolbar.setTitle(StringIds.titleSaved);

            bottomNav = (BottomNavigationView) retval.findViewById(ViewIds.bottomNav);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int i) {
                    // Unchecks the previously checked item. On the first swipe, item 0 is
                    // unchecked, because that is the page shown at start.
                    if (lastSelectedItem != null) {
                        lastSelectedItem.setChecked(false);
                    } else {
                        bottomNav.getMenu().getItem(0).setChecked(false);
                    }

                    Log.d(logTag, "onPageSelected: " + i);
                    // Assumes the menu items are in page order. For example, a first swipe to page
                    // 1 unchecks item 0, checks item 1, stores item 1, and sets the "all" title.
                    bottomNav.getMenu().getItem(i).setChecked(true);
                    lastSelectedItem = bottomNav.getMenu().getItem(i);
                    ((MainActivity) MainPagerFragment.this.getActivity()).toolbar.setTitle(i == 0 ? StringIds.titleSaved : StringIds.titleAll);

                }

                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            bottomNav.setOnNavigationItemSelectedListener(navigationListener);
            // Runs on every view creation. With a single row, a missing data directory gives a
            // no-data broadcast; otherwise a message dialog asks the prompt with an extra button.
            if (AppState.dbHelper.hasSingleRow()) {
                if (AppState.dataDir == null) {
                    Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                    intent.putExtra("message", getString(StringIds.noDataMessage));
                    this.getContext().sendBroadcast(intent);
                } else {
                    // popup window
                    MessageDialog mbox = new MessageDialog();
                    mbox.showWithExtraButton(getFragmentManager(), this.getString(StringIds.promptMessage), true);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }
}
