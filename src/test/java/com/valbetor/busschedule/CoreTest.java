/*
 * Robolectric tests of the app core: start-up, settings persistence and backup, the rating prompt,
 * event broadcasts, day rules and the next-departure search. Before each test,
 * MainActivityTest.newProcess resets the shared state, two local stub servers start, and the
 * default preferences point at them with flight 1 selected and auto updates off. Tests set the
 * local clock by swapping the default time zone, then launch MainActivity through a kept
 * controller so they can close or restart it. Assertions read the static AppState fields,
 * preferences, shown fragments and started intents. tearDown destroys any open activity, resets
 * the process state, restores the zone and stops both servers.
 */
package com.valbetor.busschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.ProbeListener;
import stubserver.WeatherServer;

/** App core (issue 3): start-up, settings, rating prompt, app events, next-departure rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Captured before any test runs, so tearDown can put back the zone that clock() replaces.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Both stub servers start on port 0; setUp reads their host and port back into the
     * preferences.
     */
    private final ProbeListener probe = new ProbeListener();
    private final WeatherServer weather = new WeatherServer();
    private Application app;
    /**
     * Null whenever no activity is open; close() clears it so tearDown does not destroy an
     * activity twice.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears static state left by an earlier test before the preferences are written.
        MainActivityTest.newProcess();
        probe.start(0);
        weather.start(0);
        // Committed synchronously before any launch, so the settings loader reads these values.
        // FlightId 1 becomes AppState.selectedBusId 1, as the first test asserts.
        prefs().edit().putString("ProbeHost", probe.getHost()).putInt("ProbePort", probe.getPort())
                .putString("WeatherUrl", weather.baseUrl()).putString("WeatherKey", "local")
                .putInt("WeatherCityId", 524901).putBoolean("AutoUpdatesEnable", false)
                .putLong("FlightId", 1).commit();
    }

    @After
    public void tearDown() {
        // Only a test that left its activity open needs this.
        if (controller != null) controller.pause().stop().destroy();
        MainActivityTest.newProcess();
        // Undoes clock(), which changes the JVM-wide default zone.
        TimeZone.setDefault(zone);
        probe.stop();
        weather.stop();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Makes the local clock read the given weekday and minute of the day (seconds near 0). */
    static void clock(int dayOfWeek, int minuteOfDay) {
        // System time itself is never changed; only the zone offset moves local time to the
        // target.
        long now = System.currentTimeMillis();
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        t.setTimeInMillis(now);
        // The fields are set on a UTC calendar, so the wanted wall time is computed as if the zone
        // offset were zero.
        t.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        t.set(Calendar.MINUTE, minuteOfDay % 60);
        // Milliseconds are kept from now, so local seconds read 0 and the milliseconds match the
        // real clock.
        t.set(Calendar.SECOND, 0);
        while (t.get(Calendar.DAY_OF_WEEK) != dayOfWeek) t.add(Calendar.DAY_OF_MONTH, 1);
        // Offset = target − now, so local time = now + offset = target. Example: now Tue 10:00
        // UTC, clock(WEDNESDAY, 490) moves to Wed 08:10, offset +22h10m. The offset can be
        // negative when the target is earlier the same day, and fits an int since it stays under
        // about seven days.
        TimeZone.setDefault(new SimpleTimeZone((int) (t.getTimeInMillis() - now), "Test"));
    }

    /** MainActivityTest.start(), keeping the controller so the activity can be closed again. */
    MainActivity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives create, start and resume on the launcher intent.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Loading runs off the main thread. This polls at most 500 × 20 ms (10 s) until the time
        // service is initialized and the activity has stopped loading.
        for (int i = 0; i < 500 && !(AppState.timeService.initialized && !activity.loading); i++) Thread.sleep(20);
        // Runs the main-looper tasks posted while waiting, so state and views are settled before
        // assertions.
        idle(0);
        return activity;
    }

    /** Closes the activity (it saves the settings) and starts it again. */
    MainActivity restart() throws Exception {
        close();
        return launch();
    }

    void close() {
        // The activity goes through pause, stop and destroy in lifecycle order. Destroy is where
        // settings get saved, which restart() relies on.
        controller.pause().stop().destroy();
        controller = null;
    }

    static void idle(long ms) throws InterruptedException {
        // Runs the main-looper tasks that are due; the optional sleep gives background threads
        // real time. Every caller in this file passes 0.
        shadowOf(Looper.getMainLooper()).idle();
        if (ms > 0) Thread.sleep(ms);
    }

    static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        // Returns the first fragment of the type, or null, so tests can check that a dialog is
        // shown or gone.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    @Test
    public void startLoadsSettingsTimetableAndNextDeparture() throws Exception {
        clock(Calendar.WEDNESDAY, 8 * 60 + 10);
        launch();
        assertEquals(1, AppState.selectedBusId);
        assertFalse(AppState.apiService.autoUpdatesEnabled);
        // The expected city is the default base name resource, checked against both the fallback
        // version's text and AppState.cityName.
        String city = app.getString(StringIds.defaultBaseName);
        assertEquals(city, AppState.dbHelper.getTextById(AppState.fallbackVersion));
        assertEquals(city, AppState.cityName);
        assertTrue(AppState.dataStorage.isDatabaseOpen());
        // route 1 there, 08:10 -> the 08:30 trip (o.a = 7)
        assertEquals(7, AppState.selectedStopId);
        // 510 = 8 × 60 + 30, the minute of day of 08:30.
        assertEquals(510, AppState.departureTime);
        assertEquals("08:30", AppState.timeService.line1);
        // 08:10 to 08:30 is 20 minutes. line2 is passed as the message so a failure shows the
        // actual text.
        assertTrue(AppState.timeService.line2, AppState.timeService.line2.endsWith(" 20мин"));
    }

    @Test
    public void widgetBeforeAnyActivityFindsPreferencesAndData() {
        clock(Calendar.WEDNESDAY, 8 * 60 + 10);
        int[] ids = {1};
        // No activity exists here, so the widget update alone must open the data and initialize
        // the time service.
        new Widget.Widget4x1().onUpdate(app, AppWidgetManager.getInstance(app), ids);
        assertTrue(AppState.timeService.initialized);
        assertTrue(AppState.dataStorage.isDatabaseOpen());
        assertEquals(510, AppState.departureTime);
        new Widget.Widget4x1().onDeleted(app, ids);
        // Deleting the last widget id must release the time service again.
        assertTrue(AppState.timeService.isReleased());
    }

    @Test
    public void settingsSurviveRestartAndComeBackFromBackupFile() throws Exception {
        MainActivity activity = launch();
        // Opens the settings screen through the navigation menu, as a user tap would.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle(0);
        CheckBox notify = activity.findViewById(R.id.settingNotChk);
        // Notifications are on by default, since setUp does not set them.
        assertTrue(notify.isChecked());
        notify.performClick();
        idle(0);
        assertFalse(AppState.apiService.notificationEnabled);

        // Destroying the activity saves the settings, and the next launch must load the unticked
        // value.
        restart();
        assertFalse(AppState.apiService.notificationEnabled);
        assertFalse(AppState.apiService.notifySound);
        File backup = new File(AppState.dataDir, "Preferences");
        // Saving also writes a "Preferences" file into the data folder.
        assertTrue(backup.getPath(), backup.isFile());

        // Reinstall: the preferences are gone, the data folder keeps the backup.
        close();
        prefs().edit().clear().commit();
        // With no known data folder, the launch must search for storage again and find the backup
        // there.
        AppState.dataDir = null;
        launch();
        assertFalse(AppState.apiService.notificationEnabled);
        // firstStart false and bus 1 show the values came from the backup, because the preferences
        // holding FlightId were cleared.
        assertFalse(AppState.apiService.firstStart);
        assertEquals(1, AppState.selectedBusId);
    }

    @Test
    public void ratingDialogShowsOnCountedRunsAndHandlesStars() throws Exception {
        // The stored run count starts at 14, so this launch shows no prompt and the restart
        // reaches run 15.
        prefs().edit().putInt("raiting_runcount", 14).commit();
        MainActivity activity = launch();
        assertNull(find(activity, RatingDialog.class));

        activity = restart(); // run 15
        RatingDialog dialog = find(activity, RatingDialog.class);
        assertNotNull(dialog);
        // Three stars keep the dialog open with a thanks title and a visible skip button.
        dialog.ratingBar.setRating(3);
        idle(0);
        assertEquals(app.getString(StringIds.ratingThanks), dialog.titleView.getText().toString());
        assertEquals(View.VISIBLE, dialog.skipButton.getVisibility());
        dialog.skipButton.performClick();
        idle(0);
        assertNull(find(activity, RatingDialog.class));
        // Skipping leaves the prompt enabled. The default of true also passes if the key is
        // absent.
        assertTrue(prefs().getBoolean("raiting_enabled", true));

        close();
        // Run 50 is the next counted run.
        prefs().edit().putInt("raiting_runcount", 50).commit();
        activity = launch();
        dialog = find(activity, RatingDialog.class);
        // Five stars disable the prompt for good and open the store page of this package.
        dialog.ratingBar.setRating(5);
        idle(0);
        assertFalse(prefs().getBoolean("raiting_enabled", true));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertNull(find(activity, RatingDialog.class));
    }

    @Test
    public void eventsBroadcastShowsMessageAndOpensFlights() throws Exception {
        MainActivity activity = launch();
        // The app-wide EVENTS action with a "message" extra must show a MessageDialog carrying
        // that text.
        app.sendBroadcast(new Intent("com.valbetor.busschedule.EVENTS").putExtra("message", "Проверка связи"));
        idle(0);
        MessageDialog message = find(activity, MessageDialog.class);
        assertNotNull(message);
        TextView text = message.getView().findViewById(ViewIds.messageText);
        assertEquals("Проверка связи", text.getText().toString());

        // A "showflight" extra instead replaces the main content with the flight tabs.
        app.sendBroadcast(new Intent("com.valbetor.busschedule.EVENTS").putExtra("showflight", 1));
        idle(0);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(String.valueOf(content), content instanceof FlightTabsFragment);
    }

    @Test
    public void dayRulesOfTheBuiltInData() throws Exception {
        launch();
        ScheduleStorage data = AppState.dataStorage;
        // Per the assertions, rule 2 covers workdays and rule 3 covers weekends.
        ScheduleStorage.ScheduleSettings workdays = data.loadSettings(2), weekends = data.loadSettings(3);
        assertTrue(TimeService.matchesDay(Calendar.MONDAY, workdays));
        assertFalse(TimeService.matchesDay(Calendar.SATURDAY, workdays));
        assertTrue(TimeService.runsOnDay(Calendar.SUNDAY, weekends));
        assertFalse(TimeService.runsOnDay(Calendar.WEDNESDAY, weekends));
        // A missing rule id comes back flagged notFound, and matchesDay then accepts any day.
        ScheduleStorage.ScheduleSettings none = data.loadSettings(99);
        assertTrue(none.notFound);
        assertTrue(TimeService.matchesDay(Calendar.MONDAY, none));
        // A freshly created rule runs on every day.
        assertTrue(TimeService.runsOnDay(Calendar.MONDAY, data.createSettings()));
        // favourite mode: value 2 excludes the day
        ScheduleStorage.ScheduleSettings except = data.createSettings();
        except.isFavorite = true;
        except.saturday = 2;
        // In favourite mode, a day value of 2 excludes that day while the other days still match.
        assertFalse(TimeService.matchesDay(Calendar.SATURDAY, except));
        assertTrue(TimeService.matchesDay(Calendar.MONDAY, except));
        except.cancelled = true;
        // cancelled excludes even a day that would otherwise match.
        assertFalse(TimeService.matchesDay(Calendar.MONDAY, except));
    }

    @Test
    public void nextDepartureFollowsDayRulesPassedTripsAndDayEnd() throws Exception {
        clock(Calendar.SATURDAY, 23 * 60);
        launch();
        // 1410 = 23 × 60 + 30.
        assertEquals(1410, AppState.departureTime); // 23:30 runs on weekends only

        clock(Calendar.WEDNESDAY, 23 * 60);
        // The clock moved without relaunching, so searchNewTime must read the new time itself.
        AppState.timeService.searchNewTime();
        assertEquals(-1, AppState.selectedStopId); // no trips left today
        assertEquals(-1, AppState.departureTime);
        // With no trip left, both ids become −1 and the first line is empty.
        assertEquals("", AppState.timeService.line1);

        // The route is switched directly in shared state, without the settings screen.
        AppState.selectedBusId = 3; // route 12 there: 07:45 runs on workdays only
        clock(Calendar.SATURDAY, 7 * 60 + 30);
        AppState.timeService.searchNewTime();
        // On Saturday the workday-only 07:45 trip is skipped: 495 is 08:15.
        assertEquals(495, AppState.departureTime);
        clock(Calendar.MONDAY, 7 * 60 + 30);
        AppState.timeService.searchNewTime();
        // On Monday the same search picks 465, which is 07:45.
        assertEquals(465, AppState.departureTime);

        clock(Calendar.MONDAY, 7 * 60 + 46); // the 07:45 trip is past: the minute tick moves on
        // Here the minute tick, not a direct call, must notice that the chosen trip has passed and
        // move on to trip 126 at 08:15.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(0);
        assertEquals(126, AppState.selectedStopId);
        assertEquals(495, AppState.departureTime);
    }

    @Test
    public void ratingPromptCountsRunsUntilTwoHundred() throws Exception {
        launch(); // run 0 counted
        AppSettings settings = AppState.apiService;
        StringBuilder shown = new StringBuilder();
        // Each call counts one more run, so runs 1 to 199 are simulated without relaunching.
        for (int run = 1; run < 200; run++)
            if (settings.checkRatingPrompt()) shown.append(run).append(' ');
        // The prompt fires exactly on runs 15, 50, 100 and 150.
        assertEquals("15 50 100 150 ", shown.toString());
        assertFalse(prefs().getBoolean("raiting_enabled", true));
        // After the last prompt the count is reset to 0 and the prompt disabled. The −1 default
        // tells a missing key apart from 0.
        assertEquals(0, prefs().getInt("raiting_runcount", -1));
        assertFalse(settings.checkRatingPrompt());
    }

    @Test
    public void damagedBackupAndStoredDateLeaveSettingsSaving() throws Exception {
        // The backup is looked for in the app's files folder.
        AppState.dataDir = app.getFilesDir().getPath();
        // An ObjectOutputStream closed with nothing written holds only the stream header, so
        // reading an object from it fails.
        new ObjectOutputStream(new FileOutputStream(new File(AppState.dataDir, "Preferences"))).close(); // no map
        prefs().edit().putString("LastUpdates", "13.12.2026").commit();
        AppSettings settings = new AppSettings(app);
        settings.loadSettings();
        // Loading must survive the unreadable backup and the stored date string, and saving must
        // still write the current values back.
        settings.saveSettings();
        assertEquals(probe.getHost(), prefs().getString("ProbeHost", null));
    }

    @Test
    public void storageIsSearchedAgainAfterNoneWasFound() {
        AppState.apiService = new AppSettings(app);
        AppState.dataDir = null;
        // With no stored folder, findStorageDirectory must search again and set AppState.dataDir.
        new DataStorage(app).findStorageDirectory();
        assertNotNull(AppState.dataDir);
    }

    @Test
    public void countsAndVersionDateCloseTheirCursors() {
        ScheduleStorage data = new ScheduleStorage(app);
        data.openInternalDatabase();
        // Opening and closing once leaves the database file in dbDirectory for the reopen below.
        data.closeDatabase();
        List<Cursor> cursors = new ArrayList<>();
        // A cursor factory records every cursor the queries create; flags 0 opens the file
        // read-write.
        data.database = SQLiteDatabase.openDatabase(new File(data.dbDirectory, AppState.V + ".db").getPath(),
                (db, driver, table, query) -> { Cursor c = new SQLiteCursor(driver, table, query); cursors.add(c); return c; }, 0);
        data.countTallies(1, 1, 1);
        data.getVersionDate();
        data.countRouteInfos(1, 1, 1);
        data.closeDatabase();
        // Each of the three queries must create exactly one cursor and close it before returning.
        assertEquals(3, cursors.size());
        for (Cursor c : cursors) assertTrue(c.isClosed());
    }
}
