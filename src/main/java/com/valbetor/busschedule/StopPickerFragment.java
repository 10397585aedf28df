/*
 * Lets the user pick a stop from a searchable list and then leaves the screen. Tapping a row
 * stores the row's id as AppState.stationId and pops the back stack at once; AppState.apiService
 * is reset only when the id actually changes. Search text is applied one second after typing
 * pauses, through a timer held in a field, so onDestroyView can cancel a pending filter.
 */
package com.valbetor.busschedule;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class StopPickerFragment extends Fragment {
    /**
     * Created in onCreateView after the click listener; the listener reads the field at click
     * time, so it sees this adapter.
     */
    SearchableTextAdapter adapter;
    // The search delay timer of the current view; cancelled when the view is destroyed.
    Timer timer;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called because onCreateView calls setHasOptionsMenu(true), and it shows the optional
        // action item.
        inflater.inflate(MenuIds.mainMenu, menu);
        MenuItem item = menu.findItem(ViewIds.optionalAction);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.stopPicker, container, false);
        setHasOptionsMenu(true);

        ListView lv = (ListView) view.findViewById(ViewIds.listView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                clickedView.setSelected(true);
                // Picking the stop that is already current keeps the service settings; a different
                // id replaces stationId and resets the service to defaults.
                if (AppState.stationId != adapter.getItemId(position)) {
                    AppState.stationId = adapter.getItemId(position);
                    AppState.apiService.resetToDefaults();
                }
                // The pop runs synchronously, so the previous screen is already back when the
                // click returns.
                getFragmentManager().popBackStackImmediate();
            }
        });

        adapter = new SearchableTextAdapter(getActivity(), LayoutIds.stopPickerItem);
        lv.setAdapter(adapter);

            final Handler handler = new Handler();
            EditText searchBox = (EditText) view.findViewById(ViewIds.searchBox);
            // Kept in a field rather than inside the watcher, so onDestroyView can reach whichever
            // timer the latest edit created.
            timer = new Timer();
            searchBox.addTextChangedListener(new TextWatcher() {
                private final long DELAY = 1000; // milliseconds
                @Override
                public void afterTextChanged(final Editable s) {
                    // A cancelled Timer cannot schedule again, so each edit cancels the old one
                    // and makes a new one; three quick keystrokes lead to one filter run.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the box when the timer fires and lowercases
                                            // the text before filtering.
                                            String q = searchBox.getText().toString();
                                            adapter.setFilter(q.toLowerCase());
                                            adapter.notifyDataSetChanged();

                                        }
                                    });

                                }
                            },
                            DELAY
                    );
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any filter still pending, so no adapter update is posted for a destroyed view.
        timer.cancel();
    }
}
