/*
 * Shows the bus-stop search screen. It attaches a StopListAdapter to the list only when the
 * database is open, and refilters it from the search box once typing pauses. Each text change
 * cancels the pending Timer and starts a new one. After 1000 ms the timer thread posts to a
 * Handler made in onCreateView, and that Handler reads the box, lowercases the text and passes it
 * to setFilter. onCreateView also sets the host activity's toolbar title and checks the drawer's
 * search item.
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
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class SearchFragment extends Fragment {
    private String logTag = "Fragment_Taxi";
    StopListAdapter adapter;
    ListView listView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View rootView = inflater.inflate(R.layout.fragment_search, container, false);

            try {
                // Without this call, onCreateOptionsMenu is not invoked and default_menu is not
                // inflated for this fragment.
                setHasOptionsMenu(true);

                // The host has to be a MainActivity. Otherwise the cast throws, the inner catch
                // prints it, and rootView is returned without a list adapter or search listener.
                MainActivity activity = (MainActivity) getActivity();
                activity.toolbar.setTitle(R.string.busstops);
                activity.navigationView.setCheckedItem(R.id.nav_search);

                listView = (ListView) rootView.findViewById(R.id.StopFilterList);
                // When the database is closed the list gets no adapter and the search box gets no
                // listener, so typing does nothing.
                if (AppState.dataStorage.isDatabaseOpen() == true) {
                    adapter = new StopListAdapter(getActivity());
                    listView.setAdapter(adapter);

                    // The Handler is tied to the thread running onCreateView, the main thread.
                    // Timer tasks run on the Timer's own thread, so they post here rather than
                    // touching views directly.
                    Handler handler = new Handler();
                    EditText searchBox = (EditText) rootView.findViewById(R.id.editTextFilter);
                    searchBox.addTextChangedListener(new TextWatcher() {
                        // Each watcher owns one Timer at a time. A cancelled Timer cannot schedule
                        // again, which is why afterTextChanged creates a new one after cancelling.
                        private Timer timer = new Timer();

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Cancelling drops the pending refilter. For example, typing "a" then
                            // "b" within a second gives one filter run, with "ab", 1000 ms after
                            // the last key.
                            timer.cancel();
                            timer = new Timer();
                            timer.schedule(
                                    new TimerTask() {
                                        @Override
                                        public void run() {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String userFilter = searchBox.getText().toString();
                                                    // The text is lowercased before it reaches the
                                                    // adapter, so the filter is always lowercase
                                                    // whatever the user typed.
                                                    adapter.setFilter(userFilter.toLowerCase());
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    },
                                    1000 // 1000 ms delay before the timer executes the „run“ method from TimerTask
                            );
                        }
                    });
                } else {
                    Log.v(logTag, "БД не подключена");
                }
            }

            catch (Exception ex) {
                ex.printStackTrace();
            }

            return rootView;
        }
        catch (Exception ex) {
            // If inflation itself fails, the exception is printed and getView() is returned
            // instead of a new layout.
            ex.printStackTrace();
            return getView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        setUserVisibleHint(true);
    }
}
