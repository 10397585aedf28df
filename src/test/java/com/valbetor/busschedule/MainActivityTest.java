package com.valbetor.busschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static state and data folder as a new install has them: Robolectric keeps statics and the
     * external files between tests, while each test gets a new application.
     */
    static void newProcess() {
        // The old data folder is taken from AppState.dataDir before the reset below clears it, so
        // the folder from the previous test is the one emptied. A null entry is skipped.
        for (File dir : new File[] {AppState.dataDir == null ? null : new File(AppState.dataDir),
                new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "busschedule")}) {
            File[] files = dir == null ? null : dir.listFiles();
            // listFiles returns null when the folder does not exist yet, as on the first test, so
            // a missing folder is passed over.
            if (files != null) for (File f : files) f.delete();
        }
        // With null, the next TimeZone.getDefault reads the system zone again, which undoes any
        // zone a test set.
        TimeZone.setDefault(null);
        AppState.timeService = new TimeService();
        AppState.apiService = null;
        AppState.dbHelper = null;
        AppState.dataStorage = null;
        AppState.mainActivity = null;
        AppState.updateLoader = null;
        AppState.dataDir = null;
        // -1 means no stop and no departure are chosen yet, as after a fresh install.
        AppState.selectedStopId = AppState.departureTime = -1;
        AppState.initialized = false;
    }

    @Before
    public void setUp() {
        newProcess();
    }

    /** Starts the app the way the launcher does; servers nobody set up are looked for on a closed loopback port. */
    static MainActivity start() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        // Each key is written only when it is absent, so the servers that launch() committed
        // earlier are kept.
        if (!prefs.contains("ProbeHost")) editor.putString("ProbeHost", "127.0.0.1").putInt("ProbePort", 9);
        if (!prefs.contains("BaseUrl")) editor.putString("BaseUrl", "http://127.0.0.1:9/");
        if (!prefs.contains("WeatherUrl")) editor.putString("WeatherUrl", "http://127.0.0.1:9/");
        // commit writes synchronously, so the values are in place before setup() creates the
        // activity and reads them.
        editor.commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // The start thread finishes loading before the views it posted are built, as it does when
        // loading is quick; the main looper runs them afterwards.
        for (int i = 0; i < 500 && !(AppState.timeService.initialized && !activity.loading); i++)
            Thread.sleep(20);
        // The wait above gives up after 500 × 20 ms = 10 s and the test goes on. Idling then runs
        // the views the start thread posted.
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
        // Page 1 of the main pager is the timer page, which matches navTimer.
        assertEquals(1, activity.mainTabsFragment.viewPager.getCurrentItem());
    }
}
