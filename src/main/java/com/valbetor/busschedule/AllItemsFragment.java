/*
 * Shows a searchable, checkable list of databases and lets the user delete the checked ones. When
 * AppState.dataStorage has a database, onCreateView backs the list with a StopCursorAdapter and
 * waits for a one-second pause in typing before it refilters. The action button either broadcasts
 * a no-data message or opens DeleteDialogFragment with the checked ids. Between onStart and
 * onStop, a receiver listens for the settings-changed broadcast, clears the checks and requeries
 * the adapter, so the list follows changes made elsewhere.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the installed city databases with checkboxes; the button offers to delete the checked ones.
 */
public class AllItemsFragment extends Fragment {
    /**
     * Stays null unless onCreateView finds a database, so the receiver and the click handler both
     * test it before use.
     */
    StopCursorAdapter adapter = null;
    /**
     * A new instance is made on each onStart and unregistered in onStop, so broadcasts arrive only
     * while the fragment is started.
     */
    AllItemsFragment.SettingsChangedReceiver receiver;

    /**
     * Declared as an inner class so it can reach the fragment's adapter field directly.
     */
    class SettingsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No adapter exists when no database was found at view creation.
            if (adapter == null) return;
            // Clearing before the requery means no id that was checked before the change is still
            // checked afterwards.
            adapter.selectedIds.clear();
            adapter.requery();
            // Redraws the rows with the fresh cursor data and the cleared checks.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If inflation throws, getView() supplies whatever view the fragment already holds,
        // possibly null, and it is returned without any wiring.
        View retval = null;
        try {
            retval = inflater.inflate(LayoutIds.itemList, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            retval = this.getView();
            return retval;
        }
        // Any exception while wiring the view is printed, and the partly wired view is still
        // returned.
        try {

            if (AppState.dataStorage.getDatabase() != null) {

                ListView lv = (ListView) retval.findViewById(ViewIds.listView);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Only marks the row view as selected; the adapter's checked ids are not
                        // touched here.
                        view.setSelected(true);
                    }
                });

                adapter = new StopCursorAdapter(this.getActivity());
                lv.setAdapter(adapter);

                // Bound to the thread running onCreateView, so the timer's background callbacks
                // post their adapter work back to that thread.
                final Handler handler = new Handler();
                TextView header = (TextView) retval.findViewById(ViewIds.headerText);
                header.setText(StringIds.allItemsHeader);
                EditText searchBox = (EditText) retval.findViewById(ViewIds.searchBox);
                searchBox.addTextChangedListener(new TextWatcher() {
                    // Each edit cancels the pending timer and starts a new one, because a
                    // cancelled Timer cannot schedule again. If "abc" is typed with 300 ms between
                    // keys, the filter runs once, 1000 ms after the "c".
                    private Timer timer=new Timer();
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
                                                // Reads the box at run time rather than the captured
                                                // Editable, and lowercases it before filtering, so
                                                // "Main" filters as "main".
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

            // Button text and handler are set even without a database; clicks then find no adapter
            // and do nothing.
            Button btn = (Button) retval.findViewById(ViewIds.actionButton);
            btn.setText(StringIds.allItemsButton);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Without a data directory, the click only broadcasts the no-data message
                        // on the events action, and nothing is deleted.
                        if (AppState.dataDir == null) {
                            Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                            intent.putExtra("message", getString(StringIds.noDataMessage));
                            getContext().sendBroadcast(intent);

                        } else if (adapter != null) {

                            // Taken only after the null check above, because there is no adapter
                            // when the view was built without a database.
                            ArrayList<Long> selectedIds = adapter.getSelectedIds();
                            // The dialog opens only when at least one database is checked; with none,
                            // the click does nothing.
                            if (selectedIds.size() > 0) {
                                DeleteDialogFragment newFragment = new DeleteDialogFragment();
                                // The dialog gets the checked ids and an empty tag, and it is
                                // shown on the activity's fragment manager.
                                newFragment.showWithIds(getActivity().getSupportFragmentManager(), "", selectedIds);

                                // After the dialog is shown, the top back-stack entry of this
                                // fragment's manager is popped if one exists; popBackStack is
                                // asynchronous, so the pop happens after this handler returns.
                                FragmentManager fm = getFragmentManager();
                                if (fm.getBackStackEntryCount() > 0) {
                                    fm.popBackStack();
                                }
                            }

                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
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
        super.onStart(); // Always call the superclass method first
        // A fresh receiver each time pairs with the unregister in onStop, so the same instance is
        // never registered twice.
        receiver = new AllItemsFragment.SettingsChangedReceiver();
        IntentFilter filter = new IntentFilter("com.valbetor.busschedule.SETTINGSCHANGED_EVENT");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop(); // Always call the superclass method first
        // Unregisters the instance that onStart registered; the fragment gets no settings
        // broadcasts while it is stopped.
        getActivity().unregisterReceiver(receiver);
    }
}
