/*
 * Shows the flight records in a searchable list and makes the tapped record the current bus. The
 * list and search box are set up only when AppState.dataStorage exists and its database is open;
 * otherwise the bare layout is returned. A tap updates the shared selection in AppState, resets
 * the API service and saves the time service, then switches to the main screen. Typing in the
 * search box is debounced by a Timer and applied on the main thread through a Handler. onStart()
 * feeds in any search text left in AppState.pendingSearch.
 */
package com.valbetor.busschedule;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class FlightListFragment extends Fragment {

    /**
     * Null when storage was closed at view creation, since it is only built inside that check.
     */
    public RecordCursorAdapter adapter;
    EditText searchBox;
    /**
     * Direction in force at the last handled pick; 0 until the first tap.
     */
    int lastDirection = 0;
    // The search delay timer of the current view; cancelled when the view is destroyed.
    Timer timer;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        try {
            View view = inflater.inflate(LayoutIds.fragmentFlightList, container, false);
            // The fragment takes part in the options menu, but onCreateOptionsMenu() here adds no
            // items of its own.
            setHasOptionsMenu(true);

            try {

                if (AppState.dataStorage != null && AppState.dataStorage.isDatabaseOpen()) {
                    ListView listView = (ListView) view.findViewById(
                            ViewIds.flightList);
                    adapter = new RecordCursorAdapter(getActivity());
                    listView.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                public void onItemClick(
                                        AdapterView<?> parent, View v, int position, long id) {
                                    try {
                                        v.setSelected(true);
                                        // A new selection event is also raised when the direction
                                        // has changed since the last pick, even when the same
                                        // record is tapped again.
                                        boolean needEvent =
                                                (AppState.selectedBusId != adapter.getItemId(position))
                                                        | (lastDirection != AppState.direction);
                                        // The single | evaluates both comparisons, and either one
                                        // being true is enough. For example, tapping the same bus
                                        // after the direction changed from 0 to 1 still yields
                                        // true, so the selection is refreshed.
                                        if (needEvent) {
                                            lastDirection = AppState.direction;
                                            AppState.selectedBusId = adapter.getItemId(position);
                                            // The selected index goes back to -1 because a new bus
                                            // has been chosen.
                                            AppState.selectedIndex = -1;
                                            AppState.apiService.flightId = AppState.selectedBusId;
                                            // The service's flight id must be set before
                                            // resetToDefaults(), which saves it with the rest.
                                            AppState.apiService.resetToDefaults();
                                            Log.v("Fragment_Flight_List","Selected FlightId " + AppState.selectedBusId);
                                            // Runs last, after the new id and the service reset
                                            // are in place.
                                            AppState.timeService.save();
                                        }

                                        // Отображение информации о выбранном автобусе
                                        ((MainActivity) getActivity()).showFragment(ViewIds.navMain);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    );// Подключение слушателя нажатий

                    listView.setAdapter(adapter); // Подключение адаптера к списку


                    // Подсистема поиска

                    final Handler handler = new Handler();
                    // The Handler above is created in onCreateView on the main thread, so work
                    // posted to it may touch views.
                    searchBox = (EditText) view.findViewById(
                            ViewIds.searchEdit);
                    timer = new Timer();
                    searchBox.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            // Each change cancels the pending search and starts a fresh Timer,
                            // because a cancelled Timer cannot be scheduled again. Only the last
                            // change within the delay runs a query.
                            timer.cancel();
                            timer = new Timer();
                            // Delay in milliseconds. Typing "a" and then "b" 300 ms later runs one
                            // search, for "ab", about 1000 ms after the "b".
                            long DELAY = 1000;
                            timer.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    // A TimerTask runs on the Timer's own thread, so the filter
                                    // work is posted back to the main thread before it touches the
                                    // adapter.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The box is read when the task runs, not from s, so
                                            // the newest text is used. It is lowercased before it
                                            // reaches the adapter's LIKE match.
                                            String filterText = searchBox.getText().toString();
                                            adapter.setFilter(filterText.toLowerCase());
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }, DELAY);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when inflating or setup threw before a view was returned.
        return getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v("Fragment_Flight_List","onStart");
        // A pending search text in AppState.pendingSearch is applied once and then cleared so it is not
        // applied again on the next start.
        // searchBox is null if storage was closed when the view was created; the text then stays
        // pending.
        if (!AppState.pendingSearch.isEmpty() && searchBox != null) {
            searchBox.setText(AppState.pendingSearch);
            AppState.pendingSearch = "";
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a search still pending after the view is gone. The timer is null if the list was
        // never set up.
        if (timer != null) timer.cancel();
    }

}
