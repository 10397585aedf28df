/*
 * Shows a list from TextListAdapter with a search box above it. Each text change restarts a
 * one-second Timer, whose task posts the filter update through a Handler made on the thread that
 * ran onCreateView. Tapping a row stores its id in AppState.currentVersion, resets
 * AppState.apiService when the id changed, and pops this fragment off the back stack. The options
 * menu inflates optionsMenu and reveals one of its items.
 */
package com.valbetor.busschedule;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

/** Provides a filterable list view */
public class StopListFragment extends Fragment {

    TextListAdapter adapter;
    // The search delay timer of the current view; cancelled when the view is destroyed.
    Timer timer;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(MenuIds.optionsMenu, menu);
        // The item is forced visible after inflation, whatever the menu resource sets for it.
        menu.findItem(ViewIds.optionsMenuItem).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.stopListLayout, container, false);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);

        ListView listView = (ListView) view.findViewById(ViewIds.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long id) {

                arg1.setSelected(true);
                // Picking the row that is already current skips the reset and only closes the
                // list.
                if (AppState.currentVersion != adapter.getItemId(pos)) {
                    AppState.currentVersion = adapter.getItemId(pos);
                    AppState.apiService.resetToDefaults();
                }
                getFragmentManager().popBackStackImmediate();
            }
        });

        // The adapter is assigned before any row can be tapped, so the click listener above can
        // read it.
        adapter = new TextListAdapter(getActivity(),
                LayoutIds.textListItemLayout);
        listView.setAdapter(adapter);

        final Handler handler = new Handler();
        final EditText searchBox = (EditText) view.findViewById(ViewIds.searchBox);
        timer = new Timer();
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A cancelled Timer cannot schedule again, so a new one is made each time. Each
                // keystroke pushes the update back, so the filter runs only once input has paused
                // for 1000 ms.
                timer.cancel();
                // Set timer so that keyboard input does not trigger update instantly
                timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Run update in timer scheduler, update UI from thread post
                        handler.post(new Runnable() {
                            public void run() {
                                // Reads the box's current text rather than the Editable captured
                                // earlier, and lowercases it before handing it to the adapter.
                                String filterText = searchBox.getText().toString();
                                adapter.setFilter(filterText.toLowerCase());
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, 1000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending delayed filter task once the view is gone.
        timer.cancel();
    }
}
