/*
 * Robolectric tests of TimeService's countdown, notification, alarms and widgets, each driven by
 * its real trigger: clock broadcasts, fired alarms, widget creation and activity lifecycle. setUp
 * resets process state, starts an update server fed from a stub-data folder plus probe and weather
 * stubs, and points the preferences at them with flight 1 and auto updates off. clock() shifts the
 * default zone so local time reads a chosen hh:mm now, and send() broadcasts an action then drains
 * the main looper. Assertions read AppState, view texts, posted notifications, scheduled alarms
 * and started intents. A shadow override makes provider-wide widget updates reach every widget
 * that ShadowAppWidgetManager created.
 */
package com.valbetor.busschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.media.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import androidx.core.content.ContextCompat;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.*;
import java.util.stream.Collectors;

import stubserver.*;

/** Countdown, notification, alarm and widgets of TimeService, from their real triggers (route 1, link "there"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountdownWidgetsTest.ProviderUpdates.class)
public class CountdownWidgetsTest {

    /** As on a device, updateAppWidget(provider, views) reaches every widget of the provider. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload with every id registered for the provider, so
            // getViewFor shows views from provider-wide updates.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can undo the zone that clock() replaces.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private UpdateServer updates;
    private ProbeListener probe;
    private WeatherServer weather;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.newProcess();
        (updates = new UpdateServer(new File("target/stub-data"))).start(0);
        (probe = new ProbeListener()).start(0);
        (weather = new WeatherServer()).start(0);
        // Committed before any activity or widget starts, so TimeService and the settings read
        // these addresses.
        prefs().putString("BaseUrl", updates.getBaseUrl())
                .putString("ProbeHost", probe.getHost()).putInt("ProbePort", probe.getPort())
                .putString("WeatherUrl", weather.baseUrl()).putString("WeatherKey", "local")
                .putLong("FlightId", 1).putBoolean("AutoUpdatesEnable", false).commit();
    }

    @After
    public void tearDown() {
        // clock() changes the JVM-wide default zone, so it must be restored for later tests.
        TimeZone.setDefault(zone);
        updates.stop(); probe.stop(); weather.stop();
    }

    /**
     * Returns an editor; every caller must commit for the value to land.
     */
    private SharedPreferences.Editor prefs() { return PreferenceManager.getDefaultSharedPreferences(app).edit(); }

    /** Local time becomes hh:mm:00 now, through the default zone's offset. */
    private static void clock(int hh, int mm) {
        long day = 86_400_000L;
        // Target milliseconds into the day minus the milliseconds elapsed since UTC midnight, so
        // local seconds read exactly 0. No weekday is chosen.
        long offset = (hh * 60 + mm) * 60_000L - System.currentTimeMillis() % day;
        // Keeps the offset within (−12 h, +12 h]. Example: UTC 22:00 with clock(7, 40) gives
        // −14h20m, which becomes +9h40m, so local time reads 07:40.
        offset = offset > day / 2 ? offset - day : offset <= -day / 2 ? offset + day : offset;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Draining the looper makes the receivers run before the test asserts.
        idle();
    }

    private String left(int minutes) {
        // Expected second status line. %02d pads, so left(5) ends in " 05мин".
        return app.getString(R.string.next_time_message) + String.format(" %02dмин", minutes);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

    private List<ShadowAlarmManager.ScheduledAlarm> departureAlarms() {
        // the midnight alarm is a broadcast; the departure alarm opens AlarmActivity
        return alarms().getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).isActivityIntent())
                .collect(Collectors.toList());
    }

    private ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app)); }

    private NotificationManager nm() { return app.getSystemService(NotificationManager.class); }

    private List<Notification> notifications() { return shadowOf(nm()).getAllNotifications(); }

    /**
     * Takes the next started-activity intent off Robolectric's queue and checks which class it
     * opens.
     */
    private Intent startedActivity(String cls) {
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(cls, open.getComponent().getClassName());
        return open;
    }

    @Test
    public void minuteTickCountsDownMovesOnAndTimeChangeRepicks() throws Exception {
        clock(7, 40);
        MainActivity activity = MainActivityTest.start();
        // At 07:40 the next trip is 480, which is 08:00.
        assertEquals(480, AppState.departureTime);
        clock(7, 41);
        send(Intent.ACTION_TIME_TICK);
        // 461 = 7 × 60 + 41, stored by the tick; 08:00 is then 19 minutes away.
        assertEquals(461, AppState.minuteOfDay);
        assertEquals("08:00", AppState.timeService.line1);
        assertEquals(left(19), AppState.timeService.line2);
        // TIMELEFT_EVENT reached the timer tab
        assertEquals("19мин", text(activity.getWindow().getDecorView(), ViewIds.minutesText));
        clock(8, 0);
        send(Intent.ACTION_TIME_TICK);
        // At 08:00 the 08:00 trip counts as gone, so 08:30 with 30 minutes left is picked.
        assertEquals("08:30", AppState.timeService.line1);
        assertEquals(left(30), AppState.timeService.line2);
        clock(10, 5);
        // A time change jumps straight to 10:05, and the search picks 630 (10:30), 25 minutes
        // away.
        send(Intent.ACTION_TIME_CHANGED);
        assertEquals(630, AppState.departureTime);
        assertEquals(left(25), AppState.timeService.line2);
    }

    @Test
    public void notificationIsPostedAtLeadTimeWithSound() throws Exception {
        clock(7, 54);
        MainActivityTest.start();
        // At 07:54 the 08:00 trip is still six minutes out, past the lead time.
        assertTrue(notifications().isEmpty());
        clock(7, 55);                           // 08:00 minus the 5-minute lead
        send(Intent.ACTION_TIME_TICK);
        assertEquals(1, notifications().size());
        assertEquals("cb_channel_01", notifications().get(0).getChannelId());
        // With sound left on, the channel carries a sound.
        assertNotNull(nm().getNotificationChannel("cb_channel_01").getSound());
    }

    @Test
    public void notificationOnlyOncePerDepartureAndSilentWithSoundOff() throws Exception {
        prefs().putBoolean("notify_sound", false).commit();
        clock(7, 54);
        MainActivityTest.start();
        clock(7, 55);
        send(Intent.ACTION_TIME_TICK);
        assertEquals(1, notifications().size());
        // With notify_sound off, both the notification and its channel have no sound.
        assertNull(notifications().get(0).sound);
        assertNull(nm().getNotificationChannel("cb_channel_01").getSound());
        // Clears the record so the checks below see only newly posted notifications.
        nm().cancelAll();
        send(Intent.ACTION_TIME_TICK);          // same departure again
        clock(8, 1);
        send(Intent.ACTION_TIME_TICK);          // 08:30 picked, not yet due
        // Neither the repeated 07:55 tick nor 08:01 (08:30 still 29 minutes away) posts anything.
        assertTrue(notifications().isEmpty());
        clock(8, 25);
        send(Intent.ACTION_TIME_TICK);          // 08:30 due
        // 08:25 is 08:30 minus the 5-minute lead, so one notification is posted for the new trip.
        assertEquals(1, notifications().size());
    }

    @Test
    public void alarmOpensAlarmScreenUntilSlidOffAndSettingsCancelIt() throws Exception {
        prefs().putBoolean("AlarmClock", true).commit();
        clock(7, 40);
        // Taken after clock(), which shifts only the zone and leaves system time as is.
        long now = System.currentTimeMillis();
        MainActivity activity = MainActivityTest.start();
        assertEquals(1, departureAlarms().size());
        // 08:00 minus the 5-minute lead is 15 minutes after 07:40, with 60 s of tolerance.
        assertEquals(now + 15 * 60_000L, departureAlarms().get(0).triggerAtTime, 60_000);  // 07:55
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        CheckBox alarmBox = activity.findViewById(R.id.settingChkAutoTime);
        // Unticking the alarm setting must cancel the departure alarm; ticking it again must
        // schedule it anew.
        alarmBox.performClick();
        idle();
        assertTrue(departureAlarms().isEmpty());
        alarmBox.performClick();
        idle();
        assertEquals(1, departureAlarms().size());

        // a device with an alarm sound and the alarm volume up
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Raises the alarm stream so the alarm screen can play its sound.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Firing the alarm must start AlarmActivity, which is then built from that exact intent.
        alarms().fireAlarm(departureAlarms().get(0));
        Intent started = startedActivity(AlarmActivity.class.getName());
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        View root = alarm.getWindow().getDecorView();
        // The numero sign followed by route 1.
        assertEquals("\u21161", text(root, ViewIds.routeNumberText));
        // 07:40 to 08:00 is 20 minutes.
        assertEquals("20мин", text(root, ViewIds.timeLeftText));
        // The player is a private field, so reflection reads it to check playback.
        java.lang.reflect.Field playerField = AlarmActivity.class.getDeclaredField("mediaPlayer");
        playerField.setAccessible(true);
        MediaPlayer player = (MediaPlayer) playerField.get(alarm);
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        SeekBar bar = root.findViewById(ViewIds.alarmSeekBar);
        long t = SystemClock.uptimeMillis();
        // Drags the seek bar from its left edge to its right edge at mid-height: down at x 0, then
        // move and up at x equal to the width.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}})
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1] * bar.getWidth(), bar.getHeight() / 2, 0));
        assertFalse(player.isPlaying());
        // A full slide must stop the sound and close the alarm screen.
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void noAlarmWhenDepartureCloserThanLeadTimeShowsMessage() throws Exception {
        prefs().putBoolean("AlarmClock", true).commit();
        clock(7, 57);
        MainActivity activity = MainActivityTest.start();
        // At 07:57 the 08:00 trip is 3 minutes away, under the 5-minute lead, so no alarm can be
        // set.
        assertEquals(480, AppState.departureTime);
        assertTrue(departureAlarms().isEmpty());
        String message = app.getString(R.string.skip_time_alarm) + " 03мин";
        // The dialog is tagged with its own text, so the tag carries the padded minutes " 03мин".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(message) instanceof MessageDialog);
    }

    @Test
    public void widgets4x1And4x2ShowNextDepartureAndOpenTimerTab() {
        clock(7, 40);
        ShadowAppWidgetManager widgets = widgets();
        // Creating each widget runs its provider's update with no activity started.
        for (int id : new int[]{widgets.createWidget(Widget.Widget4x1.class, R.layout.widget_4x1),
                widgets.createWidget(Widget.Widget4x2.class, R.layout.widget_4x2)}) {
            View view = widgets.getViewFor(id);
            assertEquals("08:00", text(view, R.id.Status));
            assertEquals(left(20), text(view, R.id.Status2));
            assertEquals("Автовокзал — мкр. Северный", text(view, R.id.FlightName));
            // Clicking the widget fires its pending intent, which opens MainActivity on tab 1.
            view.findViewById(R.id.spinner).performClick();
            assertEquals(1, startedActivity(MainActivity.class.getName()).getIntExtra("MAIN_TAB", -1));
        }
    }

    @Test
    public void timetableWidgetListsTheDayMarksChosenTimeAndSwitchesDirection() {
        prefs().putInt("TimeToIndexId", 600).commit();    // chosen time 10:00
        clock(7, 40);
        ShadowAppWidgetManager widgets = widgets();
        int id = widgets.createWidget(Widget.Widget4x2_Timetable.class, R.layout.widget_4x2_timetable);
        View view = widgets.getViewFor(id);
        // The header first shows the city name; a click switches direction and shows the route
        // code instead.
        assertEquals(AppState.cityName, text(view, R.id.Spinner4x2));
        view.findViewById(R.id.Spinner4x2).performClick();
        idle();
        view = widgets.getViewFor(id);
        assertEquals("1", text(view, R.id.Spinner4x2));   // the way back: route code
        // Robolectric binds no RemoteViewsAdapter: the list shows the app factory's rows as a host would.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WigetListService.class)
                .onGetViewFactory(new Intent().putExtra("DEPARTURE", 1));
        // Rows load on onDataSetChanged, as a host would call first; direction 1 has 36 trips.
        rows.onDataSetChanged();
        assertEquals(36, rows.getCount());
        ListView list = view.findViewById(R.id.listView1);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.getCount(); }
            public Object getItem(int p) { return null; }
            public long getItemId(int p) { return p; }
            public View getView(int p, View old, ViewGroup parent) {   // a row in its host frame
                FrameLayout host = new FrameLayout(app);
                RemoteViews row = rows.getViewAt(p);
                // Marks the row as a child of a collection widget, as a host does when applying
                // list rows.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                host.addView(row.apply(app, host));
                return host;
            }
        });
        // An exact 2400 × 2400 measure and layout makes the ListView create child views for its
        // first rows, indexed from 0.
        int size = View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 2400, 2400);
        int grey = ContextCompat.getColor(app, ColorRes.pastText);
        TextView first = list.getChildAt(0).findViewById(ViewIds.departureTime);
        assertEquals("06:00", first.getText().toString());
        // 06:00 is before 07:40, so it shows in the past-trip colour.
        assertEquals(grey, first.getCurrentTextColor());
        // Row 8 is the chosen 10:00; it is not greyed, its marker is visible, and row 9's marker
        // is hidden.
        View chosen = list.getChildAt(8);
        assertEquals("10:00", text(chosen, ViewIds.departureTime));
        assertNotEquals(grey, ((TextView) chosen.findViewById(ViewIds.departureTime)).getCurrentTextColor());
        assertEquals(View.VISIBLE, chosen.findViewById(ViewIds.currentMarker).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(9).findViewById(ViewIds.currentMarker).getVisibility());
        // A row click opens MainActivity on tab 0.
        list.performItemClick(chosen, 8, 8);
        idle();
        assertEquals(0, startedActivity(MainActivity.class.getName()).getIntExtra("MAIN_TAB", -1));
    }

    @Test
    public void dayWithNoTripsLeftShowsNoTripsUntilMidnightAlarmPicksTheFirst() {
        clock(23, 40);
        ShadowAppWidgetManager widgets = widgets();
        int id = widgets.createWidget(Widget.Widget4x1.class, R.layout.widget_4x1);
        // At 23:40 no trip is left, so the departure is −1.
        assertEquals(-1, AppState.departureTime);
        send(Intent.ACTION_TIME_TICK);
        assertEquals("Нет рейсов", text(widgets.getViewFor(id), R.id.Status));
        clock(0, 5);
        // The first scheduled alarm is the midnight broadcast, checked by its action.
        ShadowAlarmManager.ScheduledAlarm midnight = alarms().getScheduledAlarms().get(0);
        assertEquals("com.valbetor.busschedule.ALARMCLOCK_EVENT", shadowOf(midnight.operation).getSavedIntent().getAction());
        alarms().fireAlarm(midnight);
        idle();
        // Firing it after 00:05 searches again and picks the day's first trip.
        assertEquals("05:30", text(widgets.getViewFor(id), R.id.Status));
    }

    @Test
    public void dateChangeAfterTheMidnightTickSearchesAndTheMidnightAlarmComesBackNextNight() {
        clock(23, 40);
        widgets().createWidget(Widget.Widget4x1.class, R.layout.widget_4x1);
        ShadowAlarmManager.ScheduledAlarm midnight = alarms().getScheduledAlarms().get(0);
        // The midnight alarm is inexact, with a half-hour window.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, midnight.getWindowLengthMs());
        clock(0, 0);
        send(Intent.ACTION_TIME_TICK);          // the tick stores 00:00 before the date change
        send(Intent.ACTION_DATE_CHANGED);
        // The date change must search again even though the tick already stored 00:00; 330 is
        // 05:30.
        assertEquals(330, AppState.departureTime);
        alarms().fireAlarm(midnight);
        idle();
        // Firing the midnight alarm schedules it again one day later, within 60 s.
        assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                alarms().getScheduledAlarms().get(0).triggerAtTime, 60_000);
    }

    @Test
    public void timerShowsTheTripRuleFlagWhenTheRouteHasARuleToo() throws Exception {
        prefs().putLong("FlightId", 4).commit();        // link 7 has the daily rule
        clock(8, 0);
        MainActivity activity = MainActivityTest.start();
        // Adds rule row 4 to table m and points trip 164 at it through column d.
        AppState.dataStorage.getDatabase().execSQL("INSERT INTO m VALUES (4, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0)");
        AppState.dataStorage.getDatabase().execSQL("UPDATE o SET d = 4 WHERE a = 164");   // 08:10
        // The data changed after start, so the search runs again and the main looper is drained.
        AppState.timeService.searchNewTime();
        idle();
        assertEquals(164, AppState.selectedStopId);
        // The timer shows the trip rule's flag text.
        assertEquals(app.getString(StringIds.flag_i), text(activity.getWindow().getDecorView(), ViewIds.trip_details_flags_text));
    }

    @Test
    public void compactTimerStaysCompactWhenTheNextDepartureIsPicked() throws Exception {
        prefs().putBoolean("ShortView", true).commit();
        clock(7, 59);
        View root = MainActivityTest.start().getWindow().getDecorView();
        clock(8, 0);
        send(Intent.ACTION_TIME_TICK);          // 08:00 left, 08:30 picked
        // The tick at 08:00 picks 08:30 (510) while the compact view is set.
        assertEquals(510, AppState.departureTime);
        for (int id : new int[]{ViewIds.statusText, ViewIds.routeLayout, ViewIds.extraLayout, ViewIds.timerPanel})
            assertEquals(View.GONE, root.findViewById(id).getVisibility());
    }

    @Test
    public void searchTypedJustBeforeTheAppClosesDoesNotCrashIt() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Polls at most 10 s until loading has finished, as CoreTest.launch does.
        for (int i = 0; i < 500 && !(AppState.timeService.initialized && !main.get().loading); i++) Thread.sleep(20);
        idle();
        ((EditText) main.get().findViewById(ViewIds.firstSearch)).setText("1");
        ((EditText) main.get().findViewById(ViewIds.secondSearch)).setText("5");
        // The activity is destroyed straight after the search fields change.
        main.pause().stop().destroy();
        Thread.sleep(1500);                     // past the one-second delay of both fields
        idle();
        // Once the delayed search has run, the test checks that no broadcast with a "showflight"
        // extra was sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> i.hasExtra("showflight")));
    }

    @Test
    public void alarmWakeLockIsFreeAfterTheScreenWentOffAndOnAndTheAlarmClosed() {
        org.robolectric.android.controller.ActivityController<AlarmActivity> alarm =
                Robolectric.buildActivity(AlarmActivity.class).setup();
        // Pausing, stopping, then starting and resuming again stands for the screen going off and
        // on.
        alarm.pause().stop().start().resume();          // the screen goes off and on
        alarm.pause().stop().destroy();
        // After the activity is destroyed, the latest wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
