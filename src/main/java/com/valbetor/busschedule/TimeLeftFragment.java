/*
 * Shows the departure countdown for the selected bus and stop, together with route details, two
 * search boxes, a direction spinner and a weather banner. It reads shared static state from
 * AppState: selectedBusId, selectedStopId, departureTime, minuteOfDay, direction and
 * apiService.shortView. Two receivers are registered in onStart and removed in onStop. A
 * NEWTIME_EVENT rebuilds the panels through refreshView and then the countdown, while a
 * TIMELEFT_EVENT recomputes the countdown and refreshes the banner. The search boxes and shortcut
 * icons send "showflight" on a com.valbetor.busschedule.EVENTS broadcast. A toggle icon switches a
 * compact mode that is saved through setShortView and restored in onStart.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.weather2.WeatherView;

import java.util.Timer;
import java.util.TimerTask;

public class TimeLeftFragment extends Fragment {
    TextView statusText;

    TextView timeText;
    TextView minutesText;

    /**
     * Set VISIBLE when a stop is selected, and INVISIBLE rather than GONE in showNoTime, so it
     * keeps its space.
     */
    LinearLayout countdownLayout;

    /**
     * Shown and bound to AppState.selectedStopId by refreshView, and hidden by showNoTime.
     */
    TripDetailsHolder tripDetails;

    TextView destinationText;

    TextView flightText;

    LinearLayout routeLayout;
    LinearLayout flightInfoLayout;
    LinearLayout extraLayout;
    LinearLayout actionsLayout;
    /**
     * Shown in place of the detail panels when no bus is selected or when the user collapses the
     * view.
     */
    LinearLayout emptyStateLayout;

    Button expandButton;

    ImageView toggleIcon;

    LinearLayout bottomLayout;

    WeatherView banner;

    Spinner spinner;
    SpinnerOptionAdapter spinnerAdapter;
    View timerPanel;
    NewTimeReceiver newTimeReceiver;
    TimeLeftReceiver timeLeftReceiver;
    String logTag = "Fragment_TimeLeft";
    /**
     * While true, spinner selections do not change AppState.direction; onStart clears it.
     */
    boolean suppressSelection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        try {
            rootView = inflater.inflate(LayoutIds.timeLeft, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            rootView = getView();
            return rootView;
        }

        try {

            spinner = rootView.findViewById(ViewIds.spinner);

            timerPanel = rootView.findViewById(ViewIds.timerPanel);

            statusText = rootView.findViewById(ViewIds.statusText);
            // Shows the loading text until refreshView sets it again.
            statusText.setText(StringIds.loadingText);
            timeText = rootView.findViewById(ViewIds.timeText);

            minutesText = rootView.findViewById(ViewIds.minutesText);

            countdownLayout = rootView.findViewById(ViewIds.countdownLayout);

            destinationText = rootView.findViewById(ViewIds.destinationText);

            flightText = rootView.findViewById(ViewIds.flightText);

            bottomLayout = rootView.findViewById(ViewIds.bottomLayout);

            LinearLayout headerLayout = rootView.findViewById(ViewIds.headerLayout);

            TextView headerText = rootView.findViewById(ViewIds.headerText);

            routeLayout = rootView.findViewById(ViewIds.routeLayout);

            flightInfoLayout = rootView.findViewById(ViewIds.flightInfoLayout);

            extraLayout = rootView.findViewById(ViewIds.extraLayout);

            actionsLayout = rootView.findViewById(ViewIds.actionsLayout);

            emptyStateLayout = rootView.findViewById(ViewIds.emptyStateLayout);

            ImageView hideImage = rootView.findViewById(ViewIds.collapseButton);
            hideImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    routeLayout.setVisibility(View.GONE);
                    flightInfoLayout.setVisibility(View.GONE);

                    // In compact mode extraLayout is already hidden, so the collapse button leaves
                    // it alone.
                    if (!AppState.apiService.shortView)
                        extraLayout.setVisibility(View.GONE);

                    actionsLayout.setVisibility(View.GONE);

                    emptyStateLayout.setVisibility(View.VISIBLE);
                }
            });

            expandButton = rootView.findViewById(ViewIds.expandButton);
            expandButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    routeLayout.setVisibility(View.VISIBLE);
                    flightInfoLayout.setVisibility(View.VISIBLE);

                    // In compact mode extraLayout stays hidden when expanding, which keeps the
                    // compact layout intact.
                    if (!AppState.apiService.shortView)
                        extraLayout.setVisibility(View.VISIBLE);

                    actionsLayout.setVisibility(View.VISIBLE);

                    emptyStateLayout.setVisibility(View.GONE);
                }
            });

            toggleIcon = rootView.findViewById(ViewIds.toggleIcon);

            toggleIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // The visibility of statusText serves as the compact-mode flag for this
                    // toggle; the choice is also saved through setShortView so onStart can
                    // restore it.
                    if (statusText.getVisibility() != View.GONE) {

                        statusText.setVisibility(View.GONE);

                        // The timer panel and bottom bar are toggled only when a stop is selected;
                        // with no stop, showNoTime has already hidden timerPanel.
                        if (AppState.selectedStopId != -1) {
                            timerPanel.setVisibility(View.GONE);
                            bottomLayout.setVisibility(View.GONE);
                        }

                        routeLayout.setVisibility(View.GONE);

                        extraLayout.setVisibility(View.GONE);


                        toggleIcon.setImageResource(DrawableRes.collapsedIcon);

                        // Saving the choice lets onStart and refreshView apply compact mode the
                        // next time the view is shown.
                        AppState.apiService.setShortView(true);

                    } else {
                        statusText.setVisibility(View.VISIBLE);

                        if (AppState.selectedStopId != -1) {
                            timerPanel.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.VISIBLE);
                        }

                        routeLayout.setVisibility(View.VISIBLE);

                        extraLayout.setVisibility(View.VISIBLE);

                        toggleIcon.setImageResource(DrawableRes.expandedIcon);

                        AppState.apiService.setShortView(false);

                    }
                }
            });

            // Both shortcut icons share this listener, which broadcasts an empty "showflight"
            // value.
            View.OnClickListener goToFlightTab = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                    intent.putExtra("showflight", "");
                    getActivity().sendBroadcast(intent);
                }
            };

            ImageView goToFlightImage = rootView.findViewById(ViewIds.firstShortcut);
            goToFlightImage.setOnClickListener(goToFlightTab);

            ImageView goToFlightImage2 = rootView.findViewById(ViewIds.secondShortcut);
            goToFlightImage2.setOnClickListener(goToFlightTab);

            // Created in onCreateView, so it posts to the UI thread; the Timer task runs on a
            // background thread and must not touch views directly.
            final Handler handler = new Handler();

            final EditText goToFlightEdit = rootView.findViewById(ViewIds.firstSearch);

            // The search text is sent one second after the last edit
            goToFlightEdit.addTextChangedListener(new TextWatcher() {
                private Timer timer;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {

                    // An empty box schedules nothing; this also covers the setText("") below,
                    // which fires afterTextChanged again with empty text.
                    if (!goToFlightEdit.getText().toString().isEmpty()) {

                        // Cancelling the pending timer restarts the one-second wait on every edit;
                        // for example, keys typed at 0 s and 0.5 s lead to a single send at 1.5 s.
                        if (timer != null) timer.cancel();

                        timer = new Timer();


                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.v(logTag, "afterTextChanged");

                                        // The text is read when the delay ends, not when the edit
                                        // happened, so it holds everything typed up to then.
                                        String searchText = goToFlightEdit.getText().toString();

                                        goToFlightEdit.setText("");

                                        // The search is kept in AppState.pendingSearch and is also
                                        // sent in the intent.
                                        AppState.pendingSearch = searchText;

                                        Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                                        intent.putExtra("showflight", searchText);
                                        // getActivity() is null if the fragment was detached
                                        // during the one-second delay; nothing is sent then.
                                        if (getActivity() != null)
                                            getActivity().sendBroadcast(intent);

                                        // Cancelling ends this Timer's background thread now that
                                        // its single task has run.
                                        timer.cancel();
                                    }
                                });
                            }
                        }, 1000);


                    }
                }
            });

            final EditText goToFlightEdit2 = rootView.findViewById(ViewIds.secondSearch);

            // Behaves the same as the first search box, with its own timer.
            goToFlightEdit2.addTextChangedListener(new TextWatcher() {
                private Timer timer;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {

                    if (!goToFlightEdit2.getText().toString().isEmpty()) {

                        if (timer != null) timer.cancel();

                        timer = new Timer();


                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.v(logTag, "afterTextChanged");

                                        String searchText = goToFlightEdit2.getText().toString();

                                        goToFlightEdit2.setText("");

                                        AppState.pendingSearch = searchText;

                                        Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                                        intent.putExtra("showflight", searchText);
                                        if (getActivity() != null)
                                            getActivity().sendBroadcast(intent);

                                        timer.cancel();
                                    }
                                });
                            }
                        }, 1000);

                    }
                }
            });

            Button openDialogButton = rootView.findViewById(ViewIds.helpButton);
            openDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new HelperImageDialog().showHelper(getFragmentManager(), "", true);
                }
            });


            // The spinner gets an adapter and a listener only when the database is open; otherwise
            // spinnerAdapter stays null.
            if (AppState.dataStorage.isDatabaseOpen()) {

                spinner = rootView.findViewById(ViewIds.spinner);
                spinnerAdapter = new SpinnerOptionAdapter(getActivity());
                spinner.setAdapter(spinnerAdapter);
                spinnerAdapter.populate(spinner);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (suppressSelection)
                            return;

                        // The adapter item's value, not its position, becomes the direction.
                        AppState.direction = ((SpinnerOptionAdapter) spinner.getAdapter()).getItem(position).id;

                        AppState.timeService.searchNewTime();

                        return;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        return;
                    }
                });
            }

            // The holder finds its own child views in rootView, so the layout must contain them.
            tripDetails = new TripDetailsHolder();

            tripDetails.findViews(rootView);


        } catch (Exception e) {
            e.printStackTrace();
        }

        // This setup has its own try block, so the header, banner and actions click still run if
        // the block above throws.
        try {
            TextView headerTitle = rootView.findViewById(ViewIds.headerTitle);
            headerTitle.setText(this.getString(StringIds.headerFormat, this.getString(StringIds.appName)));

            // The banner is refreshed here once and again on every TIMELEFT_EVENT.
            banner = new WeatherView(getActivity());
            banner.bindViews(rootView);
            banner.refresh();

            LinearLayout goToTimeTab=rootView.findViewById(ViewIds.actionsLayout);


            goToTimeTab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showFragment(ViewIds.timeTab);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    /**
     * Rebuilds the panels from AppState. With a bus selected it shows the route texts and, if a
     * stop is also selected, the departure time and trip details; without a bus, only the empty
     * state is shown.
     */
    private void refreshView() {
        try {
            if (AppState.selectedBusId != -1) {

                expandButton.setVisibility(View.VISIBLE);

                // Compact mode keeps the panels that the toggle hid hidden.
                routeLayout.setVisibility(AppState.apiService.shortView ? View.GONE : View.VISIBLE);
                flightInfoLayout.setVisibility(View.VISIBLE);

                extraLayout.setVisibility(AppState.apiService.shortView ? View.GONE : View.VISIBLE);

                actionsLayout.setVisibility(View.VISIBLE);

                emptyStateLayout.setVisibility(View.GONE);

                // Loads the route for the selected bus to supply its code and color.
                ScheduleStorage.RouteRecord route = AppState.dataStorage.loadRouteRecord(AppState.selectedBusId);

                String currentRoute = AppState.cityName;

                // With the != check the code also tests the length, so an empty code keeps
                // AppState.cityName.
                if (route.code != "" && route.code.length() != 0)
                    currentRoute = route.code;

                // Direction 0 puts the route code in destinationText and the color in flightText;
                // the other direction swaps them.
                if (AppState.direction == 0) {
                    destinationText.setText(currentRoute);
                    flightText.setText(route.color);
                } else {
                    destinationText.setText(route.color);
                    flightText.setText(currentRoute);
                }

                // A selectedStopId of -1 means there is no departure to show, so the no-time state
                // is used.
                if (AppState.selectedStopId != -1) {

                    Log.v(logTag, "RefreshTime");

                    // departureTime holds minutes since midnight; for example, 605 becomes
                    // "10:05".
                    Integer currentHour = AppState.departureTime / 60;
                    Integer currentMinute = AppState.departureTime % 60;
                    // The %02d format pads both parts to two digits, so 9 hours and 5 minutes
                    // appear as "09:05".
                    timeText.setText(String.format("%02d:%02d", currentHour, currentMinute));

                    // The status text goes back to the loading text on every refresh.
                    statusText.setText(StringIds.loadingText);

                    // In compact mode the timer panel stays hidden even when a departure is shown.
                    timerPanel.setVisibility(AppState.apiService.shortView ? View.GONE : View.VISIBLE);
                    tripDetails.show();
                    tripDetails.bind(getActivity(), AppState.selectedStopId);

                    countdownLayout.setVisibility(View.VISIBLE);

                } else
                    showNoTime();
            } else {
                expandButton.setVisibility(View.GONE);

                routeLayout.setVisibility(View.GONE);
                flightInfoLayout.setVisibility(View.GONE);

                extraLayout.setVisibility(View.GONE);

                actionsLayout.setVisibility(View.GONE);

                emptyStateLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the minutes left until departureTime, counting from AppState.minuteOfDay. If that
     * count has already reached or passed it, the text is cleared.
     */
    private void updateRemainingTime() {
        try {
            // With no stop selected the countdown text is left unchanged.
            if (AppState.selectedStopId != -1) {

                Log.v(logTag, "Обновление оставшегося времени");

                // The comparison is strict, so a departure in the current minute clears the text
                // instead of showing zero.
                if (AppState.minuteOfDay < AppState.departureTime) {

                    // For example, departureTime 605 and minuteOfDay 530 give 75 minutes, which
                    // splits into remainHours 1 and remainMinutes 15.
                    long remainMinutes = AppState.departureTime - AppState.minuteOfDay;

                    long remainHours = remainMinutes / 60;
                    remainMinutes = remainMinutes % 60;

                    String countdownString = "";

                    // Hours are shown only when at least one is left; for example, 9 minutes uses
                    // only the minutes format and is shown as "09" followed by its unit suffix.
                    if (remainHours != 0) {

                        // %2d pads the hours to width 2 with a space, and %02d pads the minutes
                        // with a zero.
                        countdownString = String.format("%2dч %02dмин", remainHours, remainMinutes);
                    } else {
                        countdownString = String.format("%02dмин", remainMinutes);
                    }

                    if (countdownString != "") {
                        minutesText.setText(countdownString);
                    } else
                        minutesText.setText("");
                } else {
                    minutesText.setText("");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNoTime() {
        try {

            timeText.setText(StringIds.noTimeText);
            // INVISIBLE keeps the countdown's space in the layout, so the screen does not shift
            // when a time later appears.
            countdownLayout.setVisibility(View.INVISIBLE);
            timerPanel.setVisibility(View.GONE);
            tripDetails.hide();

            // The publish check needs a bus id above 0 and an open database; the database check
            // runs first, so hasPublishedRoute is only called when it is open. When the check
            // passes, the no-time text is replaced.
            if (AppState.selectedBusId > 0 && AppState.dataStorage.isDatabaseOpen() && AppState.dataStorage.hasPublishedRoute(AppState.selectedBusId)) {
                timeText.setText(StringIds.routePublishedText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Spinner selections change AppState.direction only from this point on.
        suppressSelection = false;
        // New receivers are created and registered on each start, and onStop unregisters exactly
        // these two.
        this.timeLeftReceiver = new TimeLeftReceiver();

        IntentFilter timeLeftFilter = new IntentFilter("com.valbetor.busschedule.TIMELEFT_EVENT");

        getActivity().registerReceiver(this.timeLeftReceiver, timeLeftFilter);
        this.newTimeReceiver = new NewTimeReceiver();
        IntentFilter newTimeFilter = new IntentFilter("com.valbetor.busschedule.NEWTIME_EVENT");
        getActivity().registerReceiver(this.newTimeReceiver, newTimeFilter);

        // The countdown is computed before refreshView runs, using the current AppState values.
        updateRemainingTime();
        refreshView();

        // refreshView keeps compact mode's panels hidden; this also hides the status text and
        // the bottom bar and shows the collapsed icon.
        if (AppState.apiService.shortView) {
            routeLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);

            timerPanel.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);

            extraLayout.setVisibility(View.GONE);


            toggleIcon.setImageResource(DrawableRes.collapsedIcon);

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // These unregister the two receivers registered in onStart, keeping the registrations
        // paired across start and stop.
        getActivity().unregisterReceiver(this.timeLeftReceiver);
        getActivity().unregisterReceiver(this.newTimeReceiver);
    }

    class NewTimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(logTag, "Выбрано новое время");

            // The panels and departure time are rebuilt first, and then the countdown is
            // recomputed against the new departureTime.
            refreshView();
            updateRemainingTime();
        }
    }


    class TimeLeftReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Recomputes the countdown from the current AppState.minuteOfDay and refreshes the
            // weather banner.
            updateRemainingTime();

            banner.refresh();
        }
    }

}
