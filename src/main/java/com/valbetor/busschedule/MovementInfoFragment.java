/*
 * Shows movement details through a ScheduleItemBinder, either for the bus and stop currently
 * chosen in AppState or for a fixed route passed as "id" in the arguments. Without arguments
 * routeId stays -1. In that case the fragment registers a receiver for the NEWTIME_EVENT broadcast
 * in onStart(), unregisters it in onStop(), and refreshes on each event. With a route id it binds
 * once per start and shows its own options menu.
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
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MovementInfoFragment extends Fragment {

    RefreshReceiver receiver;
    ScheduleItemBinder movementController;
    String logTag = "Fragment_MovementInfo";
    long routeId = -1;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Заполнение меню вкладки просмотра маршрутов
        inflater.inflate(MenuIds.movementInfoMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(LayoutIds.fragmentMovementInfo, container, false);
            try {
                // Извлечение ID из аргументов вызова
                if (getArguments() != null) {
                    routeId = getArguments().getLong("id");
                    Log.v(logTag,"Просмотр информации о маршруте по ID:" + routeId);
                    // The options menu is enabled only for a fixed route, so the instance without
                    // arguments adds no menu.
                    setHasOptionsMenu(true);
                }

                movementController = new ScheduleItemBinder(getActivity());
                // findViews() must run before refresh(), which binds data into these views.
                movementController.findViews(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getView();
    }

    private void refresh(){
        try {
            // Настройка отображения интерфейса
            if (routeId == -1) {
                // Live mode binds the shared selection with the flag false. Fixed mode passes -1
                // as the stop and the flag true.
                movementController.bind(AppState.selectedBusId, AppState.selectedStopId, false);
            } else {
                movementController.bind(routeId, -1, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration and unregistration test the same routeId, so each registered receiver
            // is paired with one unregister.
            if (routeId == -1) {
                receiver = new RefreshReceiver();
                IntentFilter intFilt = new IntentFilter("com.valbetor.busschedule.NEWTIME_EVENT");
                getActivity().registerReceiver(receiver, intFilt);
            }
            // Refreshes on every start, so data that changed while the fragment was stopped is
            // shown.
            refresh();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (routeId == -1) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(logTag,"Обновление вкладки маршуртов ");
            refresh();
        }
    }
}
