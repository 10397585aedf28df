/*
 * Robolectric tests for the flight list, its filter tab, the city and station pickers, stop
 * search, settings and two cursor adapters. Each test starts from ScreensTest.launch, which resets
 * static state, starts local update, probe and weather servers and launches MainActivity; tearDown
 * stops those servers. Screens are reached through the drawer helper and then driven by text,
 * spinner selections and clicks. idle or waitFor drain the main looper before each assertion reads
 * list counts, AppState fields or the preferences the app wrote.
 */
package com.valbetor.busschedule;

import static com.valbetor.busschedule.ScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Flights, filter, stop search and settings, reached through the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensListsTest {
    /**
     * Activity launched for the current test; setUp replaces it, so no view survives from one test
     * to the next.
     */
    MainActivity a;
    /**
     * Flights fragment captured by routes(); filter() and listed() read it, so routes() must have
     * run first.
     */
    FlightTabsFragment t;

    FragmentManager fm() { return a.getSupportFragmentManager(); }

    /**
     * launch() clears AppState and the data folder before starting, so every test begins from the
     * launcher start on flight 1.
     */
    @Before public void setUp() throws Exception { a = launch(); }
    @After public void tearDown() { close(); }

    /**
     * Opens the flights section through the drawer and returns its route list, storing the
     * fragment in t as a side effect.
     */
    ListView routes() {
        drawer(a, R.id.nav_flights);
        t = (FlightTabsFragment) a.flightsFragment;
        return t.getView().findViewById(ViewIds.flightList);
    }

    /**
     * Setting the text starts a filter that finishes later, so the count is polled by waitFor (up
     * to 200 rounds of 20 ms) before the assertion, which reports the last count seen if it never
     * arrives.
     */
    static void type(View box, String text, ListView lv, int expected) throws Exception {
        ((TextView) box).setText(text);
        waitFor(() -> lv.getCount() == expected);
        assertEquals(expected, lv.getCount());
    }

    @Test
    public void flightSearchFiltersRoutesAndEmptyResult() throws Exception {
        ListView lv = routes();
        // With no search text the test data gives four routes.
        assertEquals(4, lv.getCount());
        View box = t.getView().findViewById(ViewIds.searchEdit);
        // The search "10" leaves a single route, and that row's id is 4.
        type(box, "10", lv, 1);
        assertEquals(4, lv.getItemIdAtPosition(0));
        // A search matching nothing must empty the list rather than keep the previous result.
        type(box, "999", lv, 0);
    }

    @Test
    public void tappingRouteSelectsItAndShowsItsCountdown() {
        ListView lv = routes();
        // performItemClick on the shadow reaches the list's item click listener the way a tap
        // would.
        shadowOf(lv).performItemClick(2);
        idle();
        // The tapped row's id must become the selected bus id that the timer tab reads.
        assertEquals(lv.getItemIdAtPosition(2), AppState.selectedBusId);
        TimeLeftFragment timer = fragment(a.mainTabsFragment.getChildFragmentManager(), TimeLeftFragment.class);
        assertTrue(timer.isVisible());
        // The timer's destination line shows the code of the route record loaded for the selected
        // id.
        assertEquals(AppState.dataStorage.loadRouteRecord(AppState.selectedBusId).code, timer.destinationText.getText().toString());
    }

    @Test
    public void rowIconOpensFlightInfoAndBackPopsOnlyIt() {
        ListView lv = routes();
        // The end_stop icon inside a row opens flight info instead of selecting the row.
        lv.getChildAt(0).findViewById(R.id.end_stop).performClick();
        idle();
        FragmentManager fm = fm();
        // entries is the back stack size after opening, so entries - 1 is the size before it; the
        // newest entry must be named FInfo.
        int entries = fm.getBackStackEntryCount();
        assertEquals("FInfo", fm.getBackStackEntryAt(entries - 1).getName());
        FlightInfoFragment info = (FlightInfoFragment) fm.findFragmentById(R.id.flight_info_frame);
        assertEquals(lv.getItemIdAtPosition(0), info.routeId);
        // Flight info opens on its movement info tab; switching its bottom nav to flight times
        // must fill a non-empty timetable.
        assertTrue(fragment(info.getChildFragmentManager(), MovementInfoFragment.class).isVisible());
        info.bottomNav.setSelectedItemId(ViewIds.navFlightTimes);
        idle();
        assertTrue(fragment(info.getChildFragmentManager(), FlightTimeListFragment.class).flightList.getCount() > 0);
        // One Back pops only the FInfo entry: the info frame empties and the same flights fragment
        // instance is still in main_content.
        a.onBackPressed();
        idle();
        assertEquals(entries - 1, fm.getBackStackEntryCount());
        assertNull(fm.findFragmentById(R.id.flight_info_frame));
        assertSame(t, fm.findFragmentById(R.id.main_content));
    }

    /**
     * Opens flights and switches the flight tabs to the filter page, returning the filter
     * fragment.
     */
    FilterFragment filter() {
        routes();
        t.bottomNav.setSelectedItemId(ViewIds.nav_flight_filter);
        idle();
        return fragment(t.getChildFragmentManager(), FilterFragment.class);
    }

    /**
     * Switches back to the list page and returns its row count, which reflects whatever filter is
     * set at that moment.
     */
    int listed() {
        t.bottomNav.setSelectedItemId(ViewIds.nav_flight_list);
        idle();
        return ((ListView) t.getView().findViewById(ViewIds.flightList)).getCount();
    }

    @Test
    public void filterSpinnersNarrowRoutesUntilNoneIsLeft() {
        FilterFragment f = filter();
        assertEquals(View.GONE, f.cityPanel.getVisibility()); // one city: no city spinner
        // Period position 2 on its own leaves one route.
        f.periodSpinner.setSelection(2);
        idle();
        assertEquals(1, listed());
        // The period is reset first, so the two rows come from the route choice alone.
        f.periodSpinner.setSelection(0);
        f.routeSpinner.setSelection(f.routeAdapter.positionForId(1));
        idle();
        assertEquals(2, listed());
        // Direction id 2 on top of route 1 leaves no rows at all.
        f.directionSpinner.setSelection(f.directionAdapter.positionForId(2));
        idle();
        assertEquals(0, listed());
        // Picks whichever position is not selected, so the selection really changes and the
        // listener runs; the chosen item's id must reach AppState.direction.
        int pos = f.filterSpinner.getSelectedItemPosition() == 0 ? 1 : 0;
        f.filterSpinner.setSelection(pos);
        idle();
        assertEquals(f.filterAdapter.getItem(pos).id, AppState.direction);
    }

    @Test
    public void cityListAndStationPickerReturnTheirChoiceToFilter() throws Exception {
        FilterFragment f = filter();
        // The edit button opens the city list and the new-flight button the station picker; each
        // appears in fragmentContainer and must leave it once a row is chosen.
        int[] buttons = {ViewIds.editButton, ViewIds.newFlightButton};
        for (int b : buttons) {
            f.getView().findViewById(b).performClick();
            idle();
            View picker = fm().findFragmentById(ViewIds.fragmentContainer).getView();
            ListView lv = picker.findViewById(ViewIds.listView);
            // The city list keeps one row with an empty search; the station picker is narrowed to
            // one row by its search text.
            type(picker.findViewById(ViewIds.searchBox), b == ViewIds.editButton ? "" : "вокзал", lv, 1);
            shadowOf(lv).performItemClick(0);
            idle();
            assertNull(fm().findFragmentById(ViewIds.fragmentContainer));
        }
        // The two picks set city version 1 and station 1, after which the list holds three routes.
        assertEquals(1, AppState.currentVersion);
        assertEquals(1, AppState.stationId);
        assertEquals(3, listed());
    }

    @Test
    public void stopSearchFiltersAndPhoneOpensDialer() throws Exception {
        drawer(a, R.id.nav_search);
        ListView lv = ((SearchFragment) a.searchFragment).listView;
        View box = a.searchFragment.getView().findViewById(R.id.editTextFilter);
        // The partial word leaves one stop, whose first phone field is then tapped.
        type(box, "больн", lv, 1);
        TextView phone = lv.getChildAt(0).findViewById(ViewIds.phone1);
        phone.performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the shown number behind tel:, with its dashes removed.
        assertEquals("tel:" + phone.getText().toString().replaceAll("-", ""), dial.getData().toString());
        type(box, "zzz", lv, 0);
    }

    @Test
    public void settingsChangesReachAppSettingsAndState() {
        drawer(a, R.id.nav_settings);
        View v = a.settingsFragment.getView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        CheckBox alarm = v.findViewById(R.id.settingChkAutoTime), auto = v.findViewById(R.id.autoUpdatesChk);
        // The assertions below run without idling the looper, so the preference and the AppState
        // field must be written inside the checkbox listener itself.
        alarm.setChecked(!alarm.isChecked());
        assertTrue(AppState.alarmEnabled == alarm.isChecked() && prefs.getBoolean("AlarmClock", false) == alarm.isChecked());
        CheckBox notify = v.findViewById(R.id.settingNotChk), sound = v.findViewById(R.id.settingNotSoundChk);
        // Sound is switched on while notifications are on; turning notifications off must then
        // clear both apiService flags and disable the sound box.
        notify.setChecked(true);
        sound.setChecked(true);
        assertTrue(prefs.getBoolean("notify_sound", false));
        notify.setChecked(false);
        assertFalse(AppState.apiService.notificationEnabled || AppState.apiService.notifySound || sound.isEnabled());
        auto.setChecked(!auto.isChecked());
        // The default passed to getBoolean is the opposite of the box state, so the assertion
        // fails if the key was never written.
        assertEquals(auto.isChecked(), prefs.getBoolean("AutoUpdatesEnable", !auto.isChecked()));
        ((Spinner) v.findViewById(R.id.selectCycles)).setSelection(2);
        // Position 2 of the cycles spinner gives a lead of 15 minutes, which must reach both
        // AppState.leadMinutes and the TimeInterval preference.
        idle();
        assertTrue(AppState.leadMinutes == 15 && prefs.getInt("TimeInterval", 0) == 15);
        assertEquals("01-12-2026", ((TextView) v.findViewById(R.id.textSelSearchInfo)).getText().toString());
    }

    @Test
    public void settingsBackupLoadAndColour() {
        drawer(a, R.id.nav_settings);
        View v = a.settingsFragment.getView();
        // notifySound is set on the live apiService; backup must copy that in-memory value into
        // the notify_sound preference.
        AppState.apiService.notifySound = true;
        v.findViewById(R.id.buttonBackup).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("notify_sound", false));
        // Load must put a LoadingFragment into the activity's fragment manager.
        v.findViewById(R.id.buttonLoad).performClick();
        idle();
        assertNotNull(fragment(fm(), LoadingFragment.class));
        v.findViewById(R.id.buttonSelectColor).performClick();
        idle();
        // The colour dialog's custom view is walked down through first children to the innermost
        // group, the row of swatches, and its second swatch is tapped.
        ViewGroup row = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        while (row.getChildAt(0) instanceof ViewGroup) row = (ViewGroup) row.getChildAt(0);
        View swatch = row.getChildAt(1);
        swatch.performClick();
        idle();
        // Each swatch's content description is its colour string, so Color.parseColor gives the
        // colour the toolbar must take; the status bar keeps colorPrimaryDark.
        assertEquals(Color.parseColor(swatch.getContentDescription().toString()),
                ((ColorDrawable) a.findViewById(R.id.main_toolbar).getBackground()).getColor());
        assertEquals(a.getColor(R.color.colorPrimaryDark), a.getWindow().getStatusBarColor());
    }

    @Test
    public void flightInfoKeepsTwoTabsWhenItsViewIsRecreated() {
        routes().getChildAt(0).findViewById(R.id.end_stop).performClick();
        idle();
        Fragment info = fm().findFragmentById(R.id.flight_info_frame);
        // Detach and attach rebuild the fragment's view but keep the instance; the pager must
        // still report exactly two pages afterwards.
        fm().beginTransaction().detach(info).commitNow();
        fm().beginTransaction().attach(info).commitNow();
        assertEquals(2, ((FlightInfoFragment) info).viewPager.getAdapter().getCount());
    }

    @Test
    public void recycledRowsClearStopNumberAndShowPricesAgain() {
        // The adapters are driven directly with MatrixCursor rows, and one row view is rebound for
        // every row, as a recycled list row would be.
        RecordCursorAdapter records = new RecordCursorAdapter(a);
        View row = records.newView(0, a, null);
        MatrixCursor c = new MatrixCursor(new String[] {"a", "c", "f", "h", "i", "e"});
        c.addRow(new Object[] {1, 1, "", "5", "", "7"});
        // The second row's sixth column is empty; after binding it the stopNumber text must be
        // empty, not the 7 left from the first row.
        c.addRow(new Object[] {2, 1, "", "6", "", ""});
        c.addRow(new Object[] {3, 1, "", "8", "", null});
        for (int i = 0; c.moveToNext(); i++) {
            records.bindView(i, row, a, c);
            if (i == 1) assertEquals("", ((TextView) row.findViewById(R.id.stopNumber)).getText().toString());
        }
        // After the loop the end_stop tag holds the first column of the last bound row, 3L.
        assertEquals(3L, row.findViewById(R.id.end_stop).getTag());
        StopListAdapter stops = new StopListAdapter(a);
        View stop = stops.newView(0, a, null);
        MatrixCursor s = new MatrixCursor(new String[] {"c", "d", "e", "f", "g", "h", "i", "j"});
        // The first stop has only zero price values and the second a 10; after both bindings the
        // prices layout must be visible again.
        s.addRow(new Object[] {"A", "", "0", "0", "0", "0", "0", "0"});
        s.addRow(new Object[] {"B", "", "10", "0", "0", "0", "0", "0"});
        for (int i = 0; s.moveToNext(); i++) stops.bindView(i, stop, a, s);
        assertEquals(View.VISIBLE, stop.findViewById(ViewIds.prices_layout).getVisibility());
    }

    @Test
    public void pendingSearchWaitsWhileStorageIsClosed() {
        // With storage closed, opening flights must leave pendingSearch in place so it can still
        // be applied later.
        AppState.dataStorage.closeDatabase();
        AppState.pendingSearch = "10";
        drawer(a, R.id.nav_flights);
        assertEquals("10", AppState.pendingSearch);
    }

    @Test
    public void cityIsRefusedWithoutDataFolder() {
        // A second city row in table a gives the filter another city to pick.
        AppState.dbHelper.getDatabase().execSQL("INSERT INTO a VALUES(2, 'Второй', 1, Date('now'))");
        // The data folder now names a directory that does not exist, so choosing city 2 must be
        // refused and the version stay at 1.
        AppState.dataDir = new File(a.getCacheDir(), "absent").getPath();
        FilterFragment f = filter();
        f.citySpinner.setSelection(f.cityAdapter.positionForId(2));
        idle();
        assertEquals(1, AppState.currentVersion);
    }
}
