/*
 * Shows a flight's schedule list, which the user can re-sort through a spinner. When the fragment
 * has arguments, it reads the flight id from "id" and turns on the options menu. Without
 * arguments, it listens for NEWTIME_EVENT broadcasts and redraws the list each time one arrives.
 * The list adapter is built from flightId and sortMode. The spinner's listener updates sortMode
 * and passes it to the adapter through setDirection. If the database is closed, the view is
 * returned with no adapters attached.
 */
package com.valbetor.busschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

public class FlightTimeListFragment extends Fragment {

    ListView flightList;
    Spinner spinner;

    /**
     * Stays -1 when the fragment has no arguments, and is passed to ScheduleAdapter unchanged in
     * that case.
     */
    long flightId = -1;
    /**
     * Holds the id of the selected spinner option, starting at 0; it is passed to ScheduleAdapter
     * at creation and again on each change.
     */
    int sortMode = 0;
    ScheduleAdapter listAdapter;
    /**
     * Created only when there are no arguments, so a non-null value means a receiver is registered
     * and onDestroyView must unregister it.
     */
    FlightNewTimeReceiver newTimeReceiver;
    SpinnerOptionAdapter spinnerAdapter;
    private String logTag = "Flight TimeList";

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(MenuIds.flightMenu, menu);

        // The menu is only requested after setHasOptionsMenu(true), which happens only in the
        // arguments branch, so these two items show only for a specific flight.
        MenuItem item = menu.findItem(ViewIds.filterMenuItem);
        item.setVisible(true);
        item = menu.findItem(ViewIds.sortMenuItem);
        item.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        try {
            rootView = inflater.inflate(LayoutIds.flightTimeList, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            rootView = getView();
            return rootView;
        }

        try {

            if (getArguments() != null) {

                // Bundle.getLong returns 0 when "id" is absent, so a bundle without it gives
                // flightId 0, not -1.
                this.flightId = getArguments().getLong("id");

                Log.v(logTag, "Просмотр расписания по ID:" + this.flightId);
                this.setHasOptionsMenu(true);
            } else {
                newTimeReceiver = new FlightNewTimeReceiver();
                IntentFilter ints = new IntentFilter("com.valbetor.busschedule.NEWTIME_EVENT");

                // The receiver is registered on the activity here and unregistered in
                // onDestroyView, so the two must stay paired.
                getActivity().registerReceiver(newTimeReceiver, ints);
            }

            flightList = rootView.findViewById(ViewIds.listView);

            // With a closed database, listAdapter stays null and the spinner is left unwired,
            // which is why the receiver checks listAdapter for null.
            if (!AppState.dataStorage.isDatabaseOpen()) {
                return rootView;
            }

            listAdapter = new ScheduleAdapter(getActivity(), flightId, sortMode);

            flightList.setAdapter(listAdapter);

            spinner = rootView.findViewById(ViewIds.spinner);
            spinnerAdapter = new SpinnerOptionAdapter(getActivity());
            spinner.setAdapter(spinnerAdapter);
            spinnerAdapter.populate(spinner);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    SpinnerOptionAdapter adapter = (SpinnerOptionAdapter) spinner.getAdapter();

                    int localMode = adapter.getItem(position).id;

                    // Spinner also reports a selection when first laid out; if the chosen option's
                    // id already equals sortMode, nothing is redrawn.
                    if (localMode == sortMode)
                        return;

                    sortMode = adapter.getItem(position).id;

                    // setDirection changes the order and notifyDataSetChanged makes the ListView
                    // redraw with it; dropping the second call would leave the old order on
                    // screen.
                    listAdapter.setDirection(sortMode);
                    listAdapter.notifyDataSetChanged();

                    return;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Only the no-arguments path registered a receiver, so only then is there one to
        // unregister.
        if (newTimeReceiver != null)
            getActivity().unregisterReceiver(newTimeReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    class FlightNewTimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(logTag, "Выбрано новое время");


            // listAdapter is null when the database was closed in onCreateView.
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }
}
