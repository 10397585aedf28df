/*
 * Loads the forecast for WeatherFragment on a background thread, preferring the JSON cached in
 * AppState.apiService.lastWeatherWeekJson. It fetches from WeatherApi when the device is online
 * and the cache is missing, unreadable, dropped because daysBetween gives more than 3, or at least
 * 180 minutes old. Each step that touches views is posted to the fragment's handler, so the screen
 * changes in order: the loading state first, then either the list or the error text. A successful
 * fetch replaces the cache and saves settings, and running is cleared in finally so that
 * loadWeather can start a new load.
 */
package com.valbetor.busschedule;

import android.util.Log;
import android.view.View;

import java.util.Date;

import org.json.JSONObject;

import app.weather2.WeatherApi;

class WeatherLoader extends WeatherFragment.WeatherThread {
    final WeatherFragment fragment;
    JSONObject weatherJson;

    WeatherLoader(WeatherFragment f) {
        // WeatherThread is an inner class of WeatherFragment, so its constructor needs the
        // enclosing fragment, supplied through f.super().
        f.super();
        this.fragment = f;
    }

    @Override
    public void run() {
        try {
            // В начале работы
            synchronized (fragment.loadThread) {
                running = true;
            }
            // The first posted task switches the screen to the loading state before any work
            // begins.
            fragment.handler.post(new Runnable() {
                public void run() {
                    fragment.forecastList.setVisibility(View.GONE);
                    fragment.loadingLayout.setVisibility(View.VISIBLE);
                    fragment.progressBar.setVisibility(View.VISIBLE);
                    fragment.errorView.setVisibility(View.GONE);
                }
            });

            // ================ Чтение настроечной погоды ================
            int diffMinutes = 0;
            // diffMinutes stays 0 when there is no cache, so only a missing weatherJson can then
            // trigger a fetch.
            if (!AppState.apiService.lastWeatherWeekJson.isEmpty()) {
                try {
                    Log.v(fragment.logTag, "Загружаем погоду из настроек");
                    weatherJson = WeatherApi.parseWeather(AppState.apiService.lastWeatherWeekJson);

                    // localdate is taken as a millisecond timestamp by the Date constructor.
                    fragment.lastUpdate = new Date(weatherJson.getLong("localdate"));
                    diffMinutes = AppUtils.minutesBetween(new Date(), fragment.lastUpdate);
                    Log.v(fragment.logTag, "Минут с момента обновления погоды:" + diffMinutes);

                    int diffDays = AppUtils.daysBetween(new Date(), new Date(weatherJson.getLong("localdate")));
                    // Beyond 3 days the cache is emptied and saved, and weatherJson is dropped so
                    // that the fetch below becomes the only source.
                    if (diffDays > 3) {
                        Log.v(fragment.logTag, "Прошло дней с момента обновления=" + diffDays);
                        // Погода старая - запускаем загрузку из Интернета
                        Log.v(fragment.logTag, "Погода устарела по времени");
                        AppState.apiService.lastWeatherWeekJson = "";
                        AppState.apiService.saveSettings();
                        weatherJson = null;
                    }
                } catch (Exception ex) {
                    Log.e(fragment.logTag, "Вывод погоды из настроек вызвал ошибки");
                    // A parse failure shows the error state right away and clears the cache; if a
                    // fetch later succeeds, its posted task replaces the error with the list.
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fragment.forecastList.setVisibility(View.VISIBLE);
                                fragment.loadingLayout.setVisibility(View.GONE);
                                fragment.progressBar.setVisibility(View.GONE);
                                fragment.errorView.setVisibility(View.VISIBLE);
                                fragment.errorView.setText(StringIds.weather_not_loaded);
                                Log.w(fragment.logTag, fragment.errorView.getContext().getString(StringIds.weather_not_loaded));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    ex.printStackTrace();
                    weatherJson = null;
                    AppState.apiService.lastWeatherWeekJson = "";
                    AppState.apiService.saveSettings();
                }
            }
            // ============================================================

            // Погода в настроечном кеше устарела или ее там нет
            if ((weatherJson == null || diffMinutes >= 180) && AppUtils.isOnline()) {
                // With minutesBetween giving 200, a cached forecast is fetched again when online,
                // and offline the cached one is still shown; a null result from fetchForecast
                // leaves weatherJson as it was.
                Log.v(fragment.logTag, "Загружаем погоду из Интернета на 5 дней");
                JSONObject json = WeatherApi.fetchForecast(AppState.clientId);
                if (json != null) {
                    weatherJson = json;
                    Log.v(fragment.logTag, weatherJson.toString());
                    fragment.lastUpdate = new Date(weatherJson.getLong("localdate"));
                    // Сохраняем в настройках
                    AppState.apiService.lastWeatherWeekJson = weatherJson.toString();
                    AppState.apiService.saveSettings();
                }
            }

            // Null here means nothing was cached, or the cache was dropped, and no fetch
            // succeeded.
            if (weatherJson == null) {
                // Если Интернета нет или настроечной погоды - возвращаем
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.forecastList.setVisibility(View.VISIBLE);
                        fragment.loadingLayout.setVisibility(View.GONE);
                        fragment.progressBar.setVisibility(View.GONE);
                        fragment.errorView.setVisibility(View.VISIBLE);
                        fragment.errorView.setText(StringIds.weather_not_loaded);
                        Log.w(fragment.logTag, fragment.errorView.getContext().getString(StringIds.weather_not_loaded));
                    }
                });

            } else {
                // Выводим на экран
                fragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.loadingLayout.setVisibility(View.GONE);
                        fragment.progressBar.setVisibility(View.GONE);
                        fragment.errorView.setVisibility(View.GONE);
                        Log.v(fragment.logTag, "Выводим погоду");
                        try {
                            // weatherJson is read only when this task runs on the handler's
                            // thread; a bad list array is only printed, and the list is still made
                            // visible.
                            fragment.adapter.loadForecast(weatherJson.getJSONArray("list"));
                            fragment.adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        fragment.forecastList.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception ex) {
            // Any other failure is only logged, and the screen keeps whatever state was last
            // posted, possibly the loading state.
            Log.e(fragment.logTag, "Ошибки вывода погоды");
            ex.printStackTrace();
        } finally {
            // В конце работы
            synchronized (fragment.loadThread) {
                // Cleared in finally so that a failed load does not block later calls to
                // loadWeather.
                running = false;
            }
        }

    }
}
