package com.valbetor.busschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        for (int i = 0; i < 200 && (activity.loading || activity.loadingView == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherStartShowsToolbarAndMainTabsOnTimerPage() throws Exception {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(StringIds.mainTitle), toolbar.getTitle().toString());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.mainTabsFragment);
        BottomNavigationView nav = activity.findViewById(ViewIds.bottomNavigation);
        assertEquals(ViewIds.navTimer, nav.getSelectedItemId());
        assertEquals(1, activity.mainTabsFragment.viewPager.getCurrentItem());
    }
}
