package com.valbetor.busschedule;

import static com.valbetor.busschedule.UpdatesTest.until;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.text.*;
import java.util.Date;
import stubserver.*;

/** Weather on the timer tab (WeatherView) and the forecast screen (WeatherFragment) against WeatherServer. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    WeatherServer weather = new WeatherServer();
    ProbeListener probe = new ProbeListener();
    MainActivity a;

    @Before
    public void servers() throws Exception {
        MainActivityTest.newProcess();
        weather.start(0);
        probe.start(0);
        // Null leaves LastWeatherJson empty, so there is no cached weather.
        cache(null);
    }

    @After
    public void stop() {
        weather.stop();
        probe.stop();
        MainActivityTest.newProcess();
    }

    /** Points the settings at the stand-ins; a current-weather cache (12.3 ℃) stamped minutesAgo when given. */
    void cache(Integer minutesAgo) {
        // BaseUrl points at loopback port 1, used as an address with no server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("WeatherUrl", weather.baseUrl()).putString("WeatherKey", "local").putInt("WeatherCityId", 524901)
                .putString("ProbeHost", probe.getHost()).putInt("ProbePort", probe.getPort()).putString("BaseUrl", "http://127.0.0.1:1/")
                .putString("LastUpdates", new SimpleDateFormat("dd-MM-yyyy").format(new Date()))
                .putString("LastWeatherJson", minutesAgo == null ? "" : "{\"id\":1,\"dt\":1,\"weather\":[{\"id\":500,\"description\":\"дождь\"}],"
                        + "\"main\":{\"temp\":12.3,\"feels_like\":10,\"pressure\":1000,\"humidity\":80},\"wind\":{\"speed\":3,\"deg\":90},"
                        + "\"sys\":{\"sunrise\":0,\"sunset\":0},\"localdate\":" + (System.currentTimeMillis() - minutesAgo * 60000L) + "}").commit();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void timerTabShowsCurrentWeatherRefreshingCacheOlderThan30Minutes() throws Exception {
        cache(40);
        a = MainActivityTest.start();
        // Waits for the temperature to differ from the cached 12.3, that is, for a fresh answer
        // from WeatherServer.
        until(() -> shown(ViewIds.layout_loading) == View.VISIBLE && !text(ViewIds.temp).startsWith("12.3"));
        JSONObject w = new JSONObject(AppState.apiService.lastWeatherJson), main = w.getJSONObject("main");
        // The cache itself was replaced: its stamp lies within the last minute.
        assertTrue(w.getLong("localdate") > System.currentTimeMillis() - 60000);
        // %.1f uses the default locale, which the app shares in this JVM, so 12.3 may read "12,3".
        assertEquals(String.format("%.1f", main.getDouble("temp")) + " ℃", text(ViewIds.temp));
        assertEquals(a.getString(StringIds.feels_like_format, String.format("%.1f", main.getDouble("feels_like"))), text(ViewIds.feels_like));
        assertEquals(w.getJSONArray("weather").getJSONObject(0).getString("description").toUpperCase(), text(ViewIds.description));
        // getString keeps the JSON number's text, so a speed of 3 shows as "3м/с".
        assertEquals(w.getJSONObject("wind").getString("speed") + "м/с", text(ViewIds.wind));
        assertEquals(main.getInt("humidity") + "%", text(ViewIds.humidity));
        // 1000 / 1.33324 = 750.052…, which #.0# shows as 750.05.
        assertEquals(new DecimalFormat("#.0#").format(main.getDouble("pressure") / 1.33324) + "\nмм рт. ст.", text(ViewIds.pressure));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(w.getLong("localdate"))), text(ViewIds.texttime));
        assertNotNull(((ImageView) a.findViewById(ViewIds.icon)).getDrawable());
        assertEquals(View.GONE, shown(ViewIds.layout_weather));
    }

    @Test
    public void freshCacheIsShownWithoutRequest() throws Exception {
        cache(0);
        a = MainActivityTest.start();
        until(() -> text(ViewIds.temp).length() > 0);
        assertEquals(String.format("%.1f", 12.3) + " ℃", text(ViewIds.temp));
        assertEquals("ДОЖДЬ", text(ViewIds.description));
        // A cache stamped now is used as it is, and the probe gets no connection at all.
        assertEquals(0, probe.acceptedCount());
    }

    @Test
    public void cacheFromAnotherDayIsDroppedAndNotLoadedShownOffline() throws Exception {
        // 2880 minutes, two days old, with the probe stopped: the cache is dropped rather than
        // shown.
        cache(2 * 24 * 60);
        probe.stop();
        a = MainActivityTest.start();
        String notLoaded = a.getString(StringIds.weather_not_loaded);
        until(() -> notLoaded.equals(text(ViewIds.not_loaded)));
        assertEquals(notLoaded, text(ViewIds.not_loaded));
        assertEquals(View.VISIBLE, shown(ViewIds.layout_weather));
        assertEquals("", text(ViewIds.temp));
        assertEquals("", AppState.apiService.lastWeatherJson);
    }

    @Test
    public void forecastScreenShowsErrorOfflineThenFiveRows() throws Exception {
        a = MainActivityTest.start();
        int port = AppState.probePort;
        // Port 1 makes the probe fail, so the screen shows the offline error; the port is restored
        // below.
        AppState.probePort = 1;
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_weather, 0);
        until(() -> a.findViewById(ViewIds.loading_message) != null && shown(ViewIds.loading_message) == View.VISIBLE);
        assertEquals(a.getString(StringIds.title_format, a.getString(StringIds.weather_title)), text(ViewIds.title_text));
        assertEquals(a.getString(StringIds.weather_not_loaded), text(ViewIds.loading_message));
        assertEquals(View.GONE, shown(ViewIds.loading_layout));
        AppState.probePort = port;
        // Leaving and reopening the screen loads it again, now online.
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_main, 0);
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_weather, 0);
        until(() -> ((WeatherFragment) a.weatherFragment).adapter.getItemCount() == 5 && shown(ViewIds.loading_layout) == View.GONE);
        assertEquals(View.GONE, shown(ViewIds.loading_message));
        ViewGroup rows = UpdatesTest.layout(a.findViewById(ViewIds.forecast_list), 4000);
        assertEquals(5, rows.getChildCount());
        RecyclerView cells = rows.getChildAt(0).findViewById(ViewIds.hourly_list);
        assertEquals(40, cells.getAdapter().getItemCount());
        // dt is in seconds, hence × 1000 for Date.
        long dt = new JSONObject(AppState.apiService.lastWeatherWeekJson).getJSONArray("list").getJSONObject(0).getLong("dt");
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(dt * 1000)), ((TextView) cells.getChildAt(0).findViewById(ViewIds.time_text)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(ViewIds.feels_like_text).getVisibility());
    }

    @Test
    public void forecastRowsScrollTogetherAfterRebind() throws Exception {
        a = MainActivityTest.start();
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_weather, 0);
        a.getSupportFragmentManager().executePendingTransactions();
        until(() -> ((WeatherFragment) a.weatherFragment).adapter.getItemCount() == 5 && shown(ViewIds.loading_layout) == View.GONE);
        ViewGroup rows = UpdatesTest.layout(a.findViewById(ViewIds.forecast_list), 4000);
        ((WeatherFragment) a.weatherFragment).adapter.notifyDataSetChanged();
        UpdatesTest.layout(rows, 4000);
        RecyclerView first = rows.getChildAt(0).findViewById(ViewIds.hourly_list);
        // Scrolling one row must move all five to the same offset.
        first.scrollBy(100, 0);
        for (int i = 0; i < 5; i++)
            assertEquals(first.computeHorizontalScrollOffset(), ((RecyclerView) rows.getChildAt(i).findViewById(ViewIds.hourly_list)).computeHorizontalScrollOffset());
    }

    @Test
    public void backFromForecastScreenBeforeOfflineErrorShowsIt() throws Exception {
        a = MainActivityTest.start();
        AppState.probePort = 1;
        a.navigationView.getMenu().performIdentifierAction(R.id.nav_weather, 0);
        a.getSupportFragmentManager().executePendingTransactions();
        WeatherFragment f = (WeatherFragment) a.weatherFragment;
        // Back removes the screen, so its fragment is detached before the loader's error is shown.
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        // Joining the loader ensures its error has been set before the check.
        f.loadThread.join();
        // The condition is already true, so the loop runs no step and only the final idle delivers
        // posted work.
        until(() -> true);
        assertEquals(a.getString(StringIds.weather_not_loaded), f.errorView.getText().toString());
    }
}
