/*
 * Shared launch and looper helpers, plus Robolectric tests of the drawer, toolbar menu, Back
 * handling and the timer, timetable and route info tabs of the main screen. launch resets static
 * state via MainActivityTest.newProcess, starts an UpdateServer, ProbeListener and WeatherServer
 * on free ports and writes their addresses and flight 1 into the default preferences with
 * automatic updates off. Only then does it start MainActivity, so the app reads these settings at
 * start. ScreensListsTest imports these statics, and close must follow every launch to free the
 * servers.
 */
package com.valbetor.busschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.*;
import com.google.android.material.navigation.NavigationView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.*;

/** Drawer, toolbar, Back and the three main tabs, from the launcher start (FlightId=1). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Static so the static close() can stop whatever launch() started; only one set is held at a
     * time.
     */
    static UpdateServer updates; static ProbeListener probe; static WeatherServer weather;
    MainActivity a;

    /** A new process, StartApp's stand-ins and settings, then MainActivityTest.start(). */
    static MainActivity launch() throws Exception {
        MainActivityTest.newProcess();
        // Port 0 lets the system pick a free port; the chosen addresses are written to preferences
        // below.
        updates = new UpdateServer(new File("target/stub-data")); updates.start(0);
        probe = new ProbeListener(); probe.start(0);
        weather = new WeatherServer(); weather.start(0);
        // The preferences are committed before start(), which only fills keys that are missing, so
        // these values are the ones the app sees.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BaseUrl", updates.getBaseUrl()).putString("ProbeHost", probe.getHost())
                .putInt("ProbePort", probe.getPort()).putString("WeatherUrl", weather.baseUrl())
                .putString("WeatherKey", "local").putInt("WeatherCityId", 524901).putLong("FlightId", 1)
                .putBoolean("AutoUpdatesEnable", false).commit();
        return MainActivityTest.start();
    }

    static void close() { updates.stop(); probe.stop(); weather.stop(); }

    /**
     * Runs every task already due on the main looper; Robolectric's paused looper does not run
     * posted work by itself.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Polls up to 200 times with 20 ms sleeps, about 4 seconds, idling between checks. It returns
     * silently on timeout and leaves the caller's assertion to fail; the last idle runs work
     * posted by the final change.
     */
    static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        idle();
    }

    /**
     * Fires the navigation menu item as a tap would, without opening or animating the drawer.
     */
    static void drawer(MainActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Returns the first fragment of the type among the manager's own fragments, or null; children
     * of those fragments are not searched.
     */
    static <T> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    FragmentManager fm() { return a.getSupportFragmentManager(); }
    FragmentManager main() { return a.mainTabsFragment.getChildFragmentManager(); }
    Fragment content() { return fm().findFragmentById(R.id.main_content); }

    /**
     * Passes a fake menu item with that id straight to the options handler, as the toolbar would,
     * then drains the looper.
     */
    void menu(int id) { a.onOptionsItemSelected(new RoboMenuItem(id)); idle(); }

    @Before public void setUp() throws Exception { a = launch(); }
    @After public void tearDown() { close(); }

    @Test
    public void drawerOpensEachSection() {
        // ids and types are paired by index: each drawer item must put the fragment type at the
        // same position into main_content.
        int[] ids = {R.id.nav_flights, R.id.nav_search, R.id.nav_settings, R.id.nav_weather, R.id.nav_main};
        Class<?>[] types = {FlightTabsFragment.class, SearchFragment.class, SettingsFragment.class,
                WeatherFragment.class, MainTabsFragment.class};
        for (int i = 0; i < ids.length; i++) { drawer(a, ids[i]); assertTrue(types[i].isInstance(content())); }
    }

    @Test
    public void exitNoClosesDialogYesFinishes() {
        // No comes first: the dialog closes and the activity keeps running. Yes then closes it and
        // finishes the activity, which is why it must be last.
        int[] buttons = {ViewIds.confirmNo, ViewIds.confirmYes};
        for (int b : buttons) {
            drawer(a, R.id.nav_exit);
            fragment(fm(), ConfirmDialog.class).getView().findViewById(b).performClick();
            idle();
            assertNull(fragment(fm(), ConfirmDialog.class));
            assertEquals(b == ViewIds.confirmYes, a.isFinishing());
        }
    }

    @Test
    public void toolbarMenuBackInfoHome() {
        // action_menu swaps the content to the pager fragment and action_back brings the main tabs
        // back.
        menu(R.id.action_menu);
        assertTrue(content() instanceof MainPagerFragment);
        menu(R.id.action_back);
        assertTrue(content() instanceof MainTabsFragment);
        menu(R.id.action_info);
        assertTrue(fragment(fm(), RetryDialogFragment.class).getDialog().isShowing());
        drawer(a, R.id.nav_search);
        drawer(a, R.id.nav_settings);
        // With search and settings stacked on top, Home must pop back to the single first entry
        // holding the main tabs.
        menu(R.id.action_home);
        assertEquals(1, fm().getBackStackEntryCount());
        assertTrue(content() instanceof MainTabsFragment);
    }

    @Test
    public void shareOffersScreenshotAsImage() {
        menu(R.id.action_share);
        // Share starts a chooser whose EXTRA_INTENT is the send intent; its stream comes from the
        // app's provider authority, and the screenshot in the cache folder must not be empty.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valbetor.busschedule.provider", uri.getAuthority());
        assertTrue(new File(a.getCacheDir(), "screenshot.png").length() > 0);
    }

    @Test
    public void backClosesDrawerPopsToFirstEntryOrGoesHome() {
        // With nothing stacked, Back sends a home intent instead of popping.
        a.onBackPressed();
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        drawer(a, R.id.nav_search);
        drawer(a, R.id.nav_settings);
        DrawerLayout d = a.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, but Back closes it with one, so the loop advances
        // the clock by 100 ms and calls computeScroll to move it, for up to 20 steps.
        d.openDrawer(Gravity.START, false);
        a.onBackPressed();
        for (int i = 0; i < 20 && d.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            d.computeScroll();
        }
        assertFalse(d.isDrawerOpen(Gravity.START));
        // Closing the drawer consumes that Back: all three entries remain. The next Back pops to
        // the first entry and sends no home intent.
        assertEquals(3, fm().getBackStackEntryCount());
        a.onBackPressed();
        idle();
        assertEquals(1, fm().getBackStackEntryCount());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    TimeLeftFragment timer() { return fragment(main(), TimeLeftFragment.class); }

    @Test
    public void timerShowsRouteTimeMinutesLeftAndTripDetails() {
        TimeLeftFragment t = timer();
        // departureTime counts minutes from midnight, so for example 485 gives 485 / 60 = 8 and
        // 485 % 60 = 5, shown as 08:05.
        assertEquals(String.format("%02d:%02d", AppState.departureTime / 60, AppState.departureTime % 60),
                t.timeText.getText().toString());
        assertTrue(t.minutesText.getText().toString().endsWith("мин"));
        assertEquals(AppState.dataStorage.loadRouteRecord(1).code, t.destinationText.getText().toString());
        assertEquals(View.VISIBLE, t.getView().findViewById(ViewIds.trip_details).getVisibility());
    }

    @Test
    public void timerSpinnerChangesDirection() {
        TimeLeftFragment t = timer();
        // Picks the position not currently selected so the listener runs; its item's id must reach
        // AppState.direction.
        int pos = t.spinner.getSelectedItemPosition() == 0 ? 1 : 0;
        t.spinner.setSelection(pos);
        idle();
        assertEquals(t.spinnerAdapter.getItem(pos).id, AppState.direction);
    }

    @Test
    public void timerCompactToggleCollapseExpand() {
        TimeLeftFragment t = timer();
        // The first click hides the status line and sets shortView; the second click restores
        // both.
        t.toggleIcon.performClick();
        assertTrue(t.statusText.getVisibility() == View.GONE && AppState.apiService.shortView);
        t.toggleIcon.performClick();
        assertTrue(t.statusText.getVisibility() == View.VISIBLE && !AppState.apiService.shortView);
        // Collapse hides the route and shows the empty state; the expand button swaps them back.
        t.getView().findViewById(ViewIds.collapseButton).performClick();
        assertTrue(t.routeLayout.getVisibility() == View.GONE && t.emptyStateLayout.getVisibility() == View.VISIBLE);
        t.expandButton.performClick();
        assertTrue(t.routeLayout.getVisibility() == View.VISIBLE && t.emptyStateLayout.getVisibility() == View.GONE);
    }

    @Test
    public void timerShortcutsAndSearchFieldsOpenFlights() throws Exception {
        // Shortcuts are clicked and search fields get text; each must open the flight tabs, with
        // "10" in the list search box for a field and an empty box for a shortcut.
        int[] ids = {ViewIds.firstShortcut, ViewIds.secondShortcut, ViewIds.firstSearch, ViewIds.secondSearch};
        for (int id : ids) {
            // Every round returns to the main tabs first, because the previous round left the
            // flights on screen.
            drawer(a, R.id.nav_main);
            View v = timer().getView().findViewById(id);
            if (v instanceof TextView) ((TextView) v).setText("10"); else v.performClick();
            // The switch to flights happens later, so it is polled.
            waitFor(() -> content() instanceof FlightTabsFragment);
            FlightListFragment list = fragment(a.flightsFragment.getChildFragmentManager(), FlightListFragment.class);
            assertEquals(v instanceof TextView ? "10" : "", list.searchBox.getText().toString());
        }
    }

    @Test
    public void helpDialogPagesAndClosesAtEitherEnd() {
        // Round 0 pages back from index 1 twice, passing the first page; round 1 pages forward
        // seven more times. The dialog must be gone either way.
        for (int end = 0; end < 2; end++) {
            timer().getView().findViewById(ViewIds.helpButton).performClick();
            idle();
            HelperImageDialog h = fragment(main(), HelperImageDialog.class);
            View next = h.getView().findViewById(ViewIds.helperNext), prev = h.getView().findViewById(ViewIds.helperPrevious);
            next.performClick();
            assertEquals(1, h.imageIndex);
            assertNotNull(h.imageView.getDrawable());
            for (int i = 0; i < (end == 0 ? 2 : 7); i++) (end == 0 ? prev : next).performClick();
            idle();
            assertFalse(h.isAdded());
        }
    }

    FlightTimeListFragment timetable() {
        a.mainTabsFragment.bottomNav.setSelectedItemId(ViewIds.navFlightTimes);
        idle();
        return fragment(main(), FlightTimeListFragment.class);
    }

    @Test
    public void timetableRowHeaderPicksTimeWithToast() {
        // Row 1's header carries its index as tag; one click selects it and shows a toast, a
        // second click clears the selection to -1.
        View header = timetable().flightList.getChildAt(1).findViewById(ViewIds.rowLayout);
        header.performClick();
        idle();
        assertEquals((int) header.getTag(), AppState.selectedIndex);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        header.performClick();
        assertEquals(-1, AppState.selectedIndex);
    }

    @Test
    public void timetableSpinnerSwitchesDirection() {
        FlightTimeListFragment f = timetable();
        int pos = f.spinner.getSelectedItemPosition() == 0 ? 1 : 0;
        f.spinner.setSelection(pos);
        idle();
        // The list adapter must take the chosen direction and still show rows for it.
        assertEquals(f.spinnerAdapter.getItem(pos).id, f.listAdapter.direction);
        assertTrue(f.flightList.getCount() > 0);
    }

    @Test
    public void routeInfoTabShowsSelectedRoute() {
        a.mainTabsFragment.bottomNav.setSelectedItemId(ViewIds.navMovementInfo);
        idle();
        View v = fragment(main(), MovementInfoFragment.class).getView();
        assertEquals(AppState.cityName, ((TextView) v.findViewById(ViewIds.titleText)).getText().toString());
        // The route info tab titles itself with the city name and shows a duration of 35 minutes
        // for the started route.
        assertEquals("35мин", ((TextView) v.findViewById(ViewIds.durationText)).getText().toString());
    }
}
