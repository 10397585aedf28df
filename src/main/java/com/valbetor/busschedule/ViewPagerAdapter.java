/*
 * Supplies a ViewPager with pages held in two parallel lists, one of fragments and one of titles,
 * filled in step by addFragment. Count, titles and items are all read by the same index, so a
 * position outside the lists throws.
 */
package com.valbetor.busschedule;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    String tag = "ViewPagerAdapter";
    /**
     * Index i here always pairs with index i in titles, because addFragment appends to both.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    /**
     * Pages added after the adapter is attached need notifyDataSetChanged, as MainPagerFragment
     * calls after its two additions.
     */
    public void addFragment(Fragment fragment, String title) {
        Log.v(tag, "addFragment: " + title);
        fragments.add(fragment);
        titles.add(title);
    }
}
