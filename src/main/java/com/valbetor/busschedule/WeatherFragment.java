/*
 * Shows a weather forecast as a vertical list, with a loading area that doubles as an error
 * message. onCreateView wires the views and the adapter and then calls loadWeather, which starts a
 * WeatherLoader unless one is still running. The loader runs on its own thread, reads and writes
 * this fragment's fields and posts every view change back through handler.
 */
package com.valbetor.busschedule;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import app.weather.ForecastAdapter;

public class WeatherFragment extends Fragment {
    LinearLayout loadingLayout;
    TextView errorView;
    ProgressBar progressBar;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built it; the loader
     * makes all its view changes through it.
     */
    Handler handler = new Handler();
    ForecastAdapter adapter;
    RecyclerView forecastList;
    WeatherThread loadThread;
    String logTag = "Fragment_Weather";
    /**
     * Set by the loader from the forecast's localdate value.
     */
    Date lastUpdate;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_weather, container, false);
        try {
            // Меню
            setHasOptionsMenu(true);

            // Заголовок окна
            TextView titleView = rootView.findViewById(ViewIds.title_text);
            titleView.setText(getString(StringIds.title_format, getString(StringIds.weather_title)));

            loadingLayout = rootView.findViewById(ViewIds.loading_layout);
            progressBar = rootView.findViewById(ViewIds.loading_progress);
            errorView = rootView.findViewById(ViewIds.loading_message);

            adapter = new ForecastAdapter(getContext());
            LinearLayoutManager lm = new LinearLayoutManager(getContext());
            lm.setOrientation(LinearLayoutManager.VERTICAL);

            forecastList = rootView.findViewById(ViewIds.forecast_list);
            forecastList.setAdapter(adapter);
            forecastList.setLayoutManager(lm);
            // Loading starts only after the adapter and list exist, since the loader's posted
            // tasks use them.
            loadWeather();
        } catch (Exception ex) {
            // Any failure while wiring the views is only printed, and the root view is still
            // returned.
            ex.printStackTrace();
        }
        return rootView;
    }

    // Загрузка погоды из настроек или с сервера
    public void loadWeather() {
        // Guards against parallel loads: running is set before the thread starts.
        if (loadThread != null && loadThread.running) return;

        loadThread = new WeatherLoader(this);
        loadThread.running = true;
        // Фоновая загрузка
        loadThread.start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.weather_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * An inner class, so each instance is tied to a fragment; running is volatile so a thread
     * other than the loader sees its final false without locking.
     */
    class WeatherThread extends Thread {
        public volatile boolean running;
    }
}
