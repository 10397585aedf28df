/*
 * Builds the filter screen, where spinners choose the city (which database file is open), route,
 * direction, period and filter option, and writes each choice straight into static AppState
 * fields. onCreateView inflates the layout. Only when the database is open does it attach
 * adapters, restore each spinner from AppState and install listeners. Changing the city swaps the
 * open database and then refreshes the dependent adapters in a fixed order: routes, then companyId
 * read from the route spinner, then directions, period and filter options. Two image buttons
 * replace the fragment container with another screen and keep this one on the back stack.
 */
package com.valbetor.busschedule;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

public class FilterFragment extends Fragment {

    Spinner citySpinner;
    Spinner routeSpinner;
    Spinner directionSpinner;
    Spinner periodSpinner;
    Spinner filterSpinner;
    LinearLayout cityPanel;

    /**
     * The city listener checks this first and returns at once while it is true; it is only raised
     * around attaching the city adapter.
     */
    boolean suppressListener;

    /**
     * The city listener uses routeAdapter, directionAdapter, periodAdapter and filterAdapter, so
     * all of them must be assigned before a city change is handled; onCreateView assigns them
     * before returning the view.
     */
    TextListAdapter cityAdapter;
    CompanyAdapter routeAdapter;
    SearchableTextAdapter directionAdapter;
    StringArrayAdapter periodAdapter;
    SpinnerOptionAdapter filterAdapter;

    public FilterFragment() {
    }

    /**
     * Reloads the name for the current version and resets the API service. A failure in either
     * step is printed and swallowed, so cityName may be left unchanged.
     */
    public void refreshData()
    {
        try {
            // загрузим имя маршрута
            AppState.cityName = AppState.dbHelper.getTextById(AppState.currentVersion);
            AppState.apiService.resetToDefaults();

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns the inflated view even when the database is closed, in which case the spinners get
     * no adapters or listeners. If inflation itself throws, getView() is returned instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;
        try {
            view = inflater.inflate(LayoutIds.filterFragment, container, false);
            try {
                citySpinner = (Spinner) view.findViewById(ViewIds.citySpinner);
                routeSpinner = (Spinner) view.findViewById(ViewIds.routeSpinner);
                directionSpinner = (Spinner) view.findViewById(ViewIds.directionSpinner);
                periodSpinner = (Spinner) view.findViewById(ViewIds.periodSpinner);
                filterSpinner = (Spinner) view.findViewById(ViewIds.filterSpinner);
                cityPanel = (LinearLayout) view.findViewById(ViewIds.cityPanel);

                // Everything below needs an open database; otherwise only a log line is written.
                if (AppState.dataStorage.isDatabaseOpen()) {

                // With a single bound the city panel is hidden and no city adapter or listener is
                // created, so cityAdapter stays null in that case.
                if (AppState.dbHelper.hasSingleBound()) cityPanel.setVisibility(View.GONE);
                else
                {
                    suppressListener = true;
                    cityPanel.setVisibility(View.VISIBLE);
                    cityAdapter=new TextListAdapter(getActivity());
                    citySpinner.setAdapter(cityAdapter);
                    suppressListener = false;
                    // The stored version is turned into a position and selected without animation,
                    // so the spinner opens on the current city.
                    int index=cityAdapter.positionForId(AppState.currentVersion);
                    citySpinner.setSelection(index, false);
                    citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                            if (suppressListener ) return;
                            try {
                                // Only a different id does anything, so picking the already active
                                // city again leaves the database and state untouched.
                                if (AppState.dataStorage.isDatabaseOpen() ) {
                                    long selected = cityAdapter.getItemId(i);
                                    if (AppState.currentVersion != selected) {


                                         // подключим внешнюю БД
                                        //если она доступна
                                        if (AppState.dataDir == null || !AppState.dataStorage.pathExists(AppState.dataDir)
                                                || !AppState.dataStorage.pathExists(AppState.dataDir+"/"+selected+".db"))
                                        {

                                            // The chosen city must exist as dataDir/<id>.db, so id
                                            // 7 needs dataDir + "/7.db". If the folder or file is
                                            // missing, the error text is broadcast and the spinner
                                            // snaps back to the current city before returning,
                                            // leaving all state unchanged.
                                            Intent intent = new Intent("com.valbetor.busschedule.EVENTS");
                                            intent.putExtra("message", getString(StringIds.databaseUnavailable));
                                            getContext().sendBroadcast(intent);
                                            citySpinner.setSelection(cityAdapter.positionForId(AppState.currentVersion), false);

                                            return;
                                        }
                                         else
                                        {
                                            // сначала закроем прежнюю БД
                                            AppState.dataStorage.closeDatabase();
                                            // и подключим новую
                                            AppState.dataStorage.openExternalDatabase(selected);
                                        }

                                        // By now the old database has been closed and the new one
                                        // opened; the selections below are reset to -1 so that no
                                        // bus, stop or departure from the previous city remains
                                        // selected.
                                        Log.v("Fragment_Flight_Filter", "Выбран город: " + selected);
                                        AppState.currentVersion = selected;
                                        AppState.selectedBusId = -1;
                                        AppState.selectedStopId = -1;
                                        AppState.departureTime = -1;

                                        // отправим новый Intent
                                        Intent intent = new Intent("com.valbetor.busschedule.NEWTIME_EVENT");
                                        // The broadcast goes out after the reset, so receivers see
                                        // the cleared selections.
                                        getActivity().sendBroadcast(intent);

                                        // теперь загрузим информацию для текущего маршрута
                                        AppState.cityName = AppState.dbHelper.getTextById(AppState.currentVersion);

                                        // An empty name for the new version falls back to the name
                                        // stored for fallbackVersion.
                                        if (AppState.cityName.equals("")) {
                                            AppState.cityName = AppState.dbHelper.getTextById(AppState.fallbackVersion);
                                        }

                                        // заполним список компаний и маршрутов для текущего города
                                        routeAdapter.requery();
                                        // Order matters here: routes are requeried first,
                                        // companyId is then read from the route spinner's current
                                        // position, and only after that are directions requeried,
                                        // the same order the route listener uses.
                                        routeAdapter.notifyDataSetChanged();

                                        AppState.companyId=routeAdapter.getItemId(routeSpinner.getSelectedItemPosition());
                                        // обновим список рейсов для маршрута
                                        directionAdapter.requery();
                                        directionAdapter.notifyDataSetChanged();

                                        periodAdapter.notifyDataSetChanged();

                                        // The adapter receives the spinner itself and rebuilds the
                                        // filter options for it.
                                        filterAdapter.populate(filterSpinner);
                                    }
                                }

                            }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                        }


                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                }
                // These adapters are created whether or not the city panel is shown.
                routeAdapter=new CompanyAdapter(getActivity());
                routeSpinner.setAdapter(routeAdapter);
                directionAdapter=new SearchableTextAdapter(getActivity());
                directionSpinner.setAdapter(directionAdapter);

                periodAdapter=new StringArrayAdapter(getActivity());
                periodSpinner.setAdapter(periodAdapter);

                filterAdapter=new SpinnerOptionAdapter(getActivity());
                filterSpinner.setAdapter(filterAdapter);

                // Routes and directions are restored by looking up their stored ids, but the
                // period is restored directly by index, so filterMode doubles as a position in
                // periodSpinner.
                int routeIndex= routeAdapter.positionForId(AppState.companyId);
                    routeSpinner.setSelection(routeIndex, false);
                int directionIndex= directionAdapter.positionForId(AppState.stationId);
                    directionSpinner.setSelection(directionIndex, false);
                int periodIndex=AppState.filterMode;
                    periodSpinner.setSelection(periodIndex, false);

                // Options are filled before the listeners below are attached.
                filterAdapter.populate(filterSpinner);

                routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                        try {
                            // A refresh happens only on a real change of company, so a report of
                            // the already stored company does not requery the directions.
                            if (AppState.companyId!= routeAdapter.getItemId(i)) {
                                AppState.companyId= routeAdapter.getItemId(i);

                                // обновим список рейсов для текущего маршрута
                                directionAdapter.requery();
                                directionAdapter.notifyDataSetChanged();

                                periodAdapter.notifyDataSetChanged();
                                filterAdapter.populate(filterSpinner);
                            }
                        }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }

                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                        try
                        {
                        // Choosing a direction only stores its id; nothing is requeried.
                        AppState.stationId= directionAdapter.getItemId(i);

                        }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                        try
                        {
                            // The position itself is stored, matching how it is restored above.
                            AppState.filterMode = i;
                        }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                        try
                        {
                            SpinnerOptionAdapter ad=(SpinnerOptionAdapter) filterSpinner.getAdapter();
                            // The option's id, not its position, becomes AppState.direction.
                            AppState.direction = ad.getItem(i).id;
                        }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });


                ImageView edit = (ImageView) view.findViewById(ViewIds.editButton);
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The container is replaced with a StopListFragment; addToBackStack(null)
                        // lets Back return to this filter.
                        androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(ViewIds.fragmentContainer, new StopListFragment());

                        ft.addToBackStack(null);
                        ft.commit();

                    }
                });

                ImageView newFlight = (ImageView) view.findViewById(ViewIds.newFlightButton);
                newFlight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Same pattern as the edit button, opening a StopPickerFragment instead.
                        androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                        ft.replace(ViewIds.fragmentContainer, new StopPickerFragment());

                        ft.addToBackStack(null);
                        ft.commit();

                    }
                });
                } else {
                    Log.v("Fragment_Flight_Filter", "БД не подключена");
                }
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            // Falling back to getView() keeps the method from throwing out of the fragment
            // lifecycle.
            view = getView();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }


}
