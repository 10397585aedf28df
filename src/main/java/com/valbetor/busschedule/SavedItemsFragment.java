/*
 * Shows a searchable, checkable list of databases and starts an update for the chosen ones. When
 * AppState.dbHelper has a database, onCreateView backs the list with a CheckListAdapter and
 * refilters after a one-second pause in typing. The action button fills
 * AppState.updateLoader.updateNames with the checked ids and then the helper's bound ids, and then
 * starts a foreground update. Between onStart and onStop, a receiver clears the checks and
 * requeries on the settings-changed broadcast.
 */
package com.valbetor.busschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the city databases with checkboxes, installed ones ticked; the button queues the checked
 * ids plus all installed ids for update.
 */
public class SavedItemsFragment extends Fragment {
    /**
     * Null unless a database existed at view creation; the receiver and the button both test it.
     */
    CheckListAdapter adapter;
    SavedItemsFragment.SettingsChangedReceiver receiver;

    /**
     * An inner class, so onReceive works on the fragment's current adapter field.
     */
    class SettingsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No adapter exists when no database was found at view creation.
            if (adapter == null) return;
            // Clearing first means no checks from before the settings change survive the requery.
            adapter.selectedIds.clear();
            adapter.requery();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retval = null;
        try {
            retval = inflater.inflate(LayoutIds.itemList, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            retval = this.getView();
            return retval;
        }
        try {

            // This list is built only when the helper exists with an open database; otherwise the
            // list stays empty and the button does nothing past the data-directory check.
            if (AppState.dbHelper.getDatabase() != null) {

                ListView lv = (ListView) retval.findViewById(ViewIds.listView);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        view.setSelected(true);
                    }
                });

                adapter = new CheckListAdapter(this.getActivity());
                lv.setAdapter(adapter);

                // Runs the filter on the thread that created the view, since the Timer fires on
                // its own background thread.
                final Handler handler = new Handler();
                EditText searchBox = (EditText) retval.findViewById(ViewIds.searchBox);
                searchBox.addTextChangedListener(new TextWatcher() {
                    // Debounce timer: each edit cancels the pending run and schedules a new one
                    // 1000 ms later, so only the last pause triggers filtering.
                    private Timer timer = new Timer();
                    private final long DELAY = 1000; // milliseconds
                    @Override
                    public void afterTextChanged(final Editable s) {
                        timer.cancel();
                        timer = new Timer();
                        timer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The box text is read when the timer fires, not
                                                // taken from the Editable, and it is lowercased
                                                // before it goes to the adapter.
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

            }

            // No text is set on this button, so the layout's own text is shown.
            Button addbtn = (Button) retval.findViewById(ViewIds.actionButton);
            addbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a data directory, only the no-data message is broadcast, and no
                    // update starts.
                    if (AppState.dataDir == null) {
                        Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                        intent.putExtra("message", getString(StringIds.noDataMessage));
                        getContext().sendBroadcast(intent);

                    } else if (adapter != null) {
                        // adapter is null when no database was found; then nothing is checked.
                        if (adapter.getSelectedIds().size() > 0) {
                            // Cleared first, so names from an earlier update don't carry into this
                            // one.
                            AppState.updateLoader.updateNames.clear();
                            ArrayList<Long> selected = adapter.getSelectedIds();
                            if (selected.size() > 0) {
                                for (int i = 0; i<selected.size(); i++) {
                                    // Each long id becomes its decimal string, so 42 becomes "42".
                                    AppState.updateLoader.updateNames.add(String.valueOf(selected.get(i)));
                                }
                            }
                            // Bound ids are appended after the checked ones. With 3 and 7 checked
                            // and bound ids "5" and "7", the list is "3", "7", "5", "7" unless the
                            // collection type drops repeats.
                            AppState.updateLoader.updateNames.addAll(AppState.dbHelper.getBoundIds());
                            // Started only after the name list is complete, and only when at least
                            // one row was checked.
                            AppState.updateLoader.startForegroundUpdate();
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    @Override
    public void onStart() {
        // Registration happens here and is undone in onStop, so each start and stop pair registers
        // one receiver.
        super.onStart(); // Always call the superclass method first
        receiver = new SavedItemsFragment.SettingsChangedReceiver();
        IntentFilter filter = new IntentFilter("com.valbetor.busschedule.SETTINGSCHANGED_EVENT");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop(); // Always call the superclass method first
        getActivity().unregisterReceiver(receiver);
    }
}
